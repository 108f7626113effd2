/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a named file with
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. If the load succeeds,
 * the playlist goes to AudioService and becomes the static last playlist. An expand builds a
 * larger playlist from that last playlist and four string-array resources, and can then save it; a
 * save writes the last playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can poll it through readStatus and the is* helpers.
 * Cancel intents are caught in onStartCommand, which sets the cancelled flag and cancels the
 * active loader or expander.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio27028_PlaylistManager extends IntentService 
{
  
  /**
   * With its trailing dot removed, this prefix is also the shared-preferences file name that
   * writeStatus and readStatus use.
   */
  public static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.";
  
  // extras use a prefix without the "Radio27028" part
  private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app253562.PlaylistManager.";
  
  public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
  
  public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  
  public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
  
  public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
    "extra.DESCRIPTIONS_RES_ID";
  
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
    "extra.FILES_RES_ID";
    
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
    "extra.MAX_AGE_MILLISECS";
  
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
    "extra.PLAYLIST_ID";
  
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
    "extra.TITLES_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
    "extra.TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
    "extra.SAVE_AFTER_EXPANDING";
  
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  
  public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
  
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + 
    "broadcast.PLAYLIST_EXPANDED";
  
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + 
    "broadcast.PLAYLIST_LOADED";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + 
    "broadcast.PLAYLIST_NOT_LOADED";
  
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + 
    "broadcast.PLAYLIST_SAVED";
  
  /**
   * Key under which the latest PlaylistStatus name is stored in that preferences file.
   */
  public static final String STATUS_PREF = "STATUS";
  
  /**
   * Static, so it outlives each service instance, which stops once its queue drains. Load and
   * expand set it, and expand and save read it.
   */
  private static Playlist lastPlaylist;

  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Only
   * set, never cleared, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  
  /**
   * Mirrors the last value passed to writeStatus and is copied into the not-loaded and error
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Holds the loader for the current load, and is replaced by a new loader when saving. That is
   * why onDestroy checks status before cancelling it.
   */
  private volatile Playlist.PlaylistLoader fileHandler;
  
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  @Override public void onCreate() 
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override public void onDestroy() 
  {
    // A save also uses fileHandler, so the SAVING check keeps teardown from marking a save in
    // progress as cancelled.
    if (status != PlaylistStatus.SAVING && fileHandler != null && 
      (fileHandler.isRunning() || fileHandler.isPending())) {
      // cancel an in-progress load
      fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  public Radio27028_PlaylistManager() 
  {
    // The name passed to the superclass names the worker thread.
    super(Radio27028_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted however
   * old it is.
   */
  static Intent createLoadIntent(Context context, String filename) 
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, 
      Radio27028_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  @Override protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, files older than 86,400,000 ms are rejected as STALE.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
          TimeUnit.DAYS.toMillis(1)); // default = 1 day
        // A missing or empty filename skips loading and goes straight to ERROR_LOADING plus an
        // error broadcast.
        if (filename != null && !"".equals(filename)) {
        
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          
          // Cancellation is checked before the result, so a cancel wins even when loadPlaylist
          // returned a playlist.
          if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            // cancelled while loading or before loaded into memory
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if (playlist != null) {            
            if (playlist != null) {
              Intent playlistLoadedBroadcast = new Intent();
              playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // AudioService and the static field are updated before the broadcast goes out, so
              // receivers calling getLastPlaylist see the new playlist.
              AudioService.onPlaylistLoaded(playlist);
              Radio27028_PlaylistManager.setLastPlaylist(playlist);
              playlistLoadedBroadcast.putExtra(Radio27028_PlaylistManager.EXTRA_FILENAME, 
                filename);
              playlistLoadedBroadcast.putExtra(Radio27028_PlaylistManager.EXTRA_PLAYLIST_ID, 
                playlist.id);
              broadcastManager.sendBroadcast(playlistLoadedBroadcast);
            }
      
          } else {
            
            // The status sent here is whatever loadPlaylist wrote (STALE, NOT_FOUND or
            // ERROR_LOADING). It stays LOADING if the loader reported failure without throwing.
            Intent playlistNotLoadedBroadcast = new Intent();
            playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedBroadcast.putExtra(
              Radio27028_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
          }
          
        } else {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        
        writeStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the last loaded or expanded playlist. With none, the job
        // ends in ERROR_EXPANDING and an error broadcast with no extras.
        Playlist playlist = lastPlaylist; 
        
        if (playlist != null) {
          String playlistId = playlist.id;
          // Absent resource-id extras default to 0 and are passed as they are to getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);
          
          Playlist expandedPlaylist = null;
          // A cancel that arrives before building starts ends the job without creating an
          // expander.
          if (cancelled) {
            // cancelled before loaded into memory
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new playlist keeps the source id and title, and description, author, image URL
              // and genre are copied onto the expander before expanding.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] expandedFilenames = res.getStringArray(filesResId);
                String[] expandedTitles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descRes);
                String[] types = res.getStringArray(typesRes);
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.genre = playlist.genre;
                expandedPlaylist = expander.expand(expandedFilenames, expandedTitles, descriptions, 
                  types).build();
              }
            }
          }
          
          // Covers a cancel that onStartCommand delivered to the expander while expand was
          // running.
          if ((expander != null && expander.isCancelled())) {
            // cancelled while loading or before loaded into memory
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          if (expandedPlaylist != null) {      
            writeStatus(PlaylistStatus.EXPANDED);
            
            // AudioService gets the expanded playlist first; then it replaces the last playlist
            // and its id is broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null) {
              Intent playlistExpandedBroadcast = new Intent();
              playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              Radio27028_PlaylistManager.setLastPlaylist(expandedPlaylist);
              playlistExpandedBroadcast.putExtra(Radio27028_PlaylistManager.EXTRA_PLAYLIST_ID, 
                expandedPlaylist.id);
              broadcastManager.sendBroadcast(playlistExpandedBroadcast);
            }
            
            // Saving happens after the expanded broadcast, so status then moves on to SAVING and
            // SAVED or ERROR_SAVING.
            if (saveExpanded) {
              savePlaylist(expandedPlaylist, filename);
            }
      
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
    
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        
        writeStatus(PlaylistStatus.SAVING);
        Playlist playlist = lastPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // All validation happens in savePlaylist; a null last playlist or a missing filename ends
        // in ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
     // cancel requests are handled in onStartCommand()
      }
    }
  }
  
  /**
   * Returns null when the loader is cancelled or failed, the data is too old, or the file is
   * missing or unreadable. Each of the last three writes its own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) 
  {
    Playlist playlist = null;
    fileHandler = new Playlist.PlaylistLoader();
    if (fileHandler != null) {
      try {
        // The time is taken before load, so age is measured from when the request started, not
        // from when reading finished.
        long now = System.currentTimeMillis();
        fileHandler.load(this, filename);
        if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
          long age = now - fileHandler.timestamp;
          // Example: maxAge 86,400,000 and a timestamp 7,200,000 ms before now is accepted. A
          // timestamp after now gives a negative age and is rejected as STALE. A maxAge of 0 or
          // less accepts any age.
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            playlist = fileHandler.getPlaylist(Radio27028_PlaylistManager.this);
          } else {
            writeStatus(PlaylistStatus.STALE);
            return null;
          }
          // FRESH is written only after getPlaylist returns, so the status reflects a playlist
          // that was actually produced.
          writeStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException e) { 
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;    
  }
  
  /**
   * Success broadcasts PLAYLIST_SAVED and returns early. Every other path, including an
   * IOException, falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) 
  {
    if (playlist != null && filename != null && !"".equals(filename)) {
      writeStatus(PlaylistStatus.SAVING);
      // A new loader wrapping the playlist replaces fileHandler, while status is already SAVING so
      // onDestroy leaves it alone.
      fileHandler = new Playlist.PlaylistLoader(playlist);
      if (fileHandler != null) {
        try {
          fileHandler.save(Radio27028_PlaylistManager.this, filename);
          writeStatus(PlaylistStatus.SAVED);            
          Intent playlistSavedBroadcast = new Intent();
          playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedBroadcast.putExtra(EXTRA_FILENAME, 
            filename);
          broadcastManager.sendBroadcast(playlistSavedBroadcast);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus call from another component right after sees the
   * new value.
   */
  private void writeStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
      PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has ever been written. valueOf throws IllegalArgumentException
   * if the stored string matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper packageSource) 
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = packageSource.getSharedPreferences(
      PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_PREF)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, 
          PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect at once rather than
   * waiting behind queued jobs. The cancel intent is still passed on to the superclass and later
   * reaches onHandleIntent, which ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) 
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileHandler != null) {
        fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must treat both as
   * optional.
   */
  private void broadcastError(String filename, String playlistId) 
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);      
  }
  
  static Playlist getLastPlaylist() 
  {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist lastPlaylist) 
  {
    Radio27028_PlaylistManager.lastPlaylist = lastPlaylist;
  }

  static boolean isLoading(ContextWrapper packageSource)
  {
    PlaylistStatus status = readStatus(packageSource);
    // EXPANDING counts as loading here.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;    
  }
  
  static boolean isSaving(ContextWrapper packageSource)
  {
    PlaylistStatus status = readStatus(packageSource);
    // EXPANDING also counts as saving, because an expand can end in a save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;    
  }
  
  static boolean isExpanding(ContextWrapper packageSource)
  {
    PlaylistStatus status = readStatus(packageSource);
    return status == PlaylistStatus.EXPANDING;    
  }
  
  public static String getPackagePrefix()
  {
    return PACKAGE_PREFIX;
  }
}

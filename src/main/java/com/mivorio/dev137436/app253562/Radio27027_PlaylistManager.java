/*
 * Runs playlist jobs on an IntentService worker thread: ACTION_LOAD reads a playlist file and
 * checks its age, ACTION_EXPAND builds a fuller playlist from four string-array resources, and
 * ACTION_SAVE writes the current playlist to a file. Each outcome goes out as a local broadcast.
 * Each step's PlaylistStatus is also written to private SharedPreferences, so the static query
 * methods can read it from other components. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND left there and must
 * come after one. ACTION_CANCEL is handled in onStartCommand on the main thread, so the job fields
 * read by both threads are volatile.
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

public class Radio27027_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with getPrefix(), so receivers must match the full
     * prefixed string; the extras use their own fixed prefix.
     */
    public static final String ACTION_LOAD = getPrefix()+"action.LOAD";
    public static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
    public static final String ACTION_SAVE = getPrefix()+"action.SAVE";
    public static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int; it is used only when a LOAD intent
     * carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;     //    1 day

    private static final String PREFS_NAME = "com.mivorio.dev137436.app253562.Radio27027.PlaylistManager";

    /**
     * Holds the last value passed to setStatus; broadcasts read this field, while other components
     * read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The current expand and load/save jobs are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Radio27027_PlaylistManager() {
        super("Radio27027_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this app that
        // registered with it get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets max age 0, which loadPlaylist treats as "accept any age", so the file is used however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio27027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try {
                // Age is measured from when the load started, not when it ended.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {

                    //  Even though the loaded file "exists", it may be stale, i.e. the file
                    //      may have been saved a long time ago, so we need to check the last time
                    //      modified date to find out.
                    //
                    long lastModified = loader.timestamp;
                    long maxAgeToCheckInMillisecs = start - lastModified;
                    // Example: a start of 1,000,000 and a timestamp of 900,000 give an age of
                    // 100,000 ms, which is inside the default 86,400,000 limit, so the result is
                    // FRESH. A timestamp later than start gives a negative age, which counts as
                    // stale unless the max age is 0 or less.
                    if (maxAgeMilliSecs <= 0 ||
                            (maxAgeToCheckInMillisecs >= 0 && maxAgeToCheckInMillisecs <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file has its own status, so NOT_LOADED receivers can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves through a new loader that wraps the playlist. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader makes any cancel target this save; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e1) {e1.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Always carries the current status name, so the status must be set before this call; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; an explicit 0 or negative value turns the
                // age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            //  Send a broadcast message to let everyone know it has been loaded
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // AudioService is told before currentPlaylist changes, and the
                                // broadcast is sent only after both.
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE
                            // versus NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a prior successful LOAD or EXPAND; with no current playlist, the job ends
                // as ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // A missing id defaults to 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // keeps the flag, and the later save then ends as ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(playlistFilename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() is checked before the result is used, so a
                    // cancelled build is dropped.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later SAVE
                                // writes it.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs on this same worker thread, after the EXPANDED broadcast
                            // has gone out.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself and then reports success or error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

                return;
            }

            //  Cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job running now
     * instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Besides the flag, the existing loader is marked CANCELLED and the existing
                // expander is told to cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // super below still queues this cancel intent, and onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked CANCELLED on shutdown, except while the
        // status is SAVING.
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the static final names above can call it during class initialisation.
     */
    public static String getPrefix() {
        return "com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            statusTemp = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return statusTemp;
    }

    /**
     * Commits synchronously, so getStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", statusToSet.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status1 = getStatus(contextWrapper);

        // EXPANDING counts as loading too.
        return status1 == PlaylistStatus.LOADING || status1 == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status1 = getStatus(contextWrapper);

        // EXPANDING counts as saving too, as well as SAVING.
        return status1 == PlaylistStatus.SAVING || status1 == PlaylistStatus.EXPANDING;
    }

}

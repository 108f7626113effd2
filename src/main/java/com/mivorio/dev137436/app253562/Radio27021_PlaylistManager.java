/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the current step is kept as a PlaylistStatus
 * persisted in private SharedPreferences. LOAD reads a file through PlaylistLoader with an
 * optional age cutoff. EXPAND rebuilds the statically held playlist from four string-array
 * resources through PlaylistExpander. SAVE writes that playlist back out. CANCEL is caught on the
 * main thread in onStartCommand, and the volatile fields carry cancellation between the two
 * threads.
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

public class Radio27021_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a service instance and is reachable through getLoadedPlaylist. LOAD
     * and EXPAND replace it, while EXPAND and SAVE read it; it stays null until a load succeeds or
     * setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and the loader are each replaced by every new request, so onStartCommand and
     * onDestroy cancel whichever one was created last.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by CANCEL and never cleared, so for the rest of this service instance every queued LOAD
     * reports CANCELLED_LOADING, and every EXPAND with a loaded playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio27021_PlaylistManager() {
        super("Radio27021_PlaylistManager");
    }

    /**
     * The age limit is 0 rather than the one-day default, which turns off the staleness check in
     * loadPlaylist, so any file read without failure is accepted.
     */
    static Intent createLoadIntent(Context context, String pFilename) {
        Intent result = new Intent(context, Radio27021_PlaylistManager.class);

        result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.LOAD");
        result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", pFilename);
        result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return result;
    }
    
    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is fresh enough; otherwise it returns null and status holds the reason. A cancel or
     * failure that throws nothing leaves status at LOADING.
     */
    private Playlist loadPlaylist(String pPlaylistFilename, long pMaxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long required = System.currentTimeMillis();

                loader.load(this, pPlaylistFilename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = loader.timestamp;
                    
                    // Age of the stored playlist. Example: read at 100,000,000 ms with timestamp
                    // 10,000,000 gives 90,000,000, which exceeds one day (86,400,000) and marks it
                    // STALE.
                    required = (required - timestamp);

                    // A max age of 0 or less skips the check. A negative age, meaning the
                    // timestamp is later than now, also counts as stale.
                    if ((pMaxAgeMillisecs > 0) && ((required < 0) || (required > pMaxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Lets any component with a context query the service's progress without binding to it;
     * returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Preferences name is the action prefix minus its trailing dot and must match the name
        // used in setStatus.
        SharedPreferences sp = pContextWrapper.getSharedPreferences(
            Radio27021_PlaylistManager.getActionPrefix().substring(0, Radio27021_PlaylistManager.getActionPrefix().length() - 1),
            Context.MODE_PRIVATE
            );
        
        if ((sp != null) && sp.contains("STATUS")) {
            // Only setStatus writes this key, always with an enum name; any other value would make
            // valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager" + ".";
    }

    static void setLoadedPlaylist(Playlist pLoadedPlaylist) {
        loadedPlaylist = pLoadedPlaylist;
    }

    /**
     * Reports PLAYLIST_SAVED with the filename, or ERROR for a null playlist, a null or empty
     * filename, or an IOException. Setting SAVING here also covers the EXPAND path, and while
     * status is SAVING onDestroy leaves the loader alone.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if ((pPlaylist != null) && (pFilename != null) && !"".equals(pFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, pFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", pFilename);
                    broadcaster.sendBroadcast(result);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Status must be set first because broadcastError copies the current status
                    // into its STATUS extra.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(pFilename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences sp = getSharedPreferences(
            Radio27021_PlaylistManager.getActionPrefix().substring(0, Radio27021_PlaylistManager.getActionPrefix().length() - 1),
            MODE_PRIVATE);
 
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        
        result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(result);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * EXPANDING also counts as loading and as saving, so during an expansion isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isSaving(ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast in this class needs this; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader field may hold a save loader, so a loader is cancelled only when status is
        // not SAVING, which lets a save finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
      
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename check, so an empty or missing filename replaces it
                // with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long freshnessCutoff = intent.getLongExtra(
                    "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                    );

                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    final Playlist playlist = loadPlaylist(playlistFilename, freshnessCutoff);

                    // Cancellation outranks a result: a set flag, a cancelled loader, or a
                    // cancelled expander left from an earlier EXPAND discards any playlist that
                    // was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told, and the static field is replaced, before the
                            // broadcast, so PLAYLIST_LOADED receivers find the new playlist
                            // through getLoadedPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            loadedPlaylist = playlist;
                            result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", playlistFilename);
                            result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                    else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without an exception.
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcaster.sendBroadcast(result);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } 
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist held from an earlier LOAD or setLoadedPlaylist; if there
                // is none, it reports ERROR_EXPANDING with no playlist id.
                final Playlist pl = loadedPlaylist;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                if (pl != null) {
                    final int filesId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", 0x00000000);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", 0x00000000);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x00000000);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x00000000);

                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string;
                    // savePlaylist rejects a null filename with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        final Resources resources = getResources();
                        
                        if (resources != null) {
                            // The expander takes the loaded playlist's id, title, album, author,
                            // genre and image URL, so the expanded playlist keeps that metadata
                            // while its tracks come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.album = pl.album;
                                expander.author = pl.author;
                                expander.genre = pl.genre;
                                expander.imageUrl = pl.imageUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also replaces
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            result.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        
                        // Runs after PLAYLIST_EXPANDED is sent, so receivers get a separate
                        // PLAYLIST_SAVED or ERROR later, and status moves from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // IntentService queues intents behind the running one; catching CANCEL here on the main
        // thread lets it stop the loader or expander that is currently working.
        if ((pIntent != null)
         && "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.CANCEL".equals(pIntent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }
}

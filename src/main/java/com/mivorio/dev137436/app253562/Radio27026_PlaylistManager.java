/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name stored in private shared
 * preferences. Callers send intents whose action is the prefix plus action.LOAD, action.EXPAND,
 * action.SAVE or action.CANCEL, and onHandleIntent dispatches on that action. loadPlaylist and
 * savePlaylist do the file work through a PlaylistLoader, while expansion builds a playlist from
 * string-array resources through a PlaylistExpander. The resulting playlist goes into a static
 * field shared with the static accessors, and AudioService is told of it before the broadcast.
 * CANCEL is handled in onStartCommand on the main thread, so it can reach a request that is still
 * running.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27026_PlaylistManager extends IntentService {

    /**
     * Holds the last playlist loaded or expanded. It is static so it outlives this instance, which
     * an IntentService stops once its queue is empty, and SAVE and EXPAND both read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before either is sent; it is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress, kept so that onStartCommand and onDestroy on
     * the main thread can cancel them while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    public Radio27026_PlaylistManager() {
        super("Radio27026_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which turns off the age check in loadPlaylist, so any file that
     * reads successfully is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio27026_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Radio27026_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loader's playlist, or null when the load is cancelled, fails, is stale or
     * throws. Every outcome except a cancelled or failed load also sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageInMillisecs = now - loader.timestamp;
                    // A maximum age of 0 or less skips the check. Example: with the 86400000
                    // default and a timestamp 90000000 ms old, the age exceeds the limit and the
                    // result is STALE; a timestamp later than now gives a negative age and is also
                    // treated as stale.
                    if (maxAgeInMillisecs > 0) {
                        if ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeInMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components query progress without binding to the service, by reading what
     * setStatus last committed; the result is UNKNOWN until something has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // the preferences file is named after the action prefix without its trailing dot
        SharedPreferences sp =
                context.getSharedPreferences(Radio27026_PlaylistManager.getActionPrefix().substring(0, Radio27026_PlaylistManager.getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            // valueOf throws if the stored text is not a PlaylistStatus constant name; in this
            // class only setStatus writes the key, and it writes constant names.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared stem of every action and broadcast name handled or sent here.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns early after SAVED and a PLAYLIST_SAVED broadcast carrying the filename. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(Radio27026_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker goes on to broadcast
     * or return.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The attached status name tells receivers which step failed; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * static code even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers must register with this same LocalBroadcastManager to get the playlist
        // broadcasts.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running and not marked cancelled, whereas a pending or
        // running load or expansion is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio27026_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, the maximum age used when the intent carries no MAX_AGE
                // extra.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked first, so a playlist that did load is discarded if
                    // CANCEL arrived in the meantime.
                    if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) &&
                            (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Radio27026_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is notified before the static field is replaced and
                            // before PLAYLIST_LOADED goes out.
                            AudioService.onPlaylistLoaded(playlist);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null result without cancellation carries the status loadPlaylist left
                        // behind, for example STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Radio27026_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((Radio27026_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist; with none it fails at once
                // with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = source.id;
                    // Four resource ids supply the parallel arrays of files, titles, descriptions
                    // and track types that the expander uses; each id defaults to 0 when the extra
                    // is absent.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off. A null one does not, and if
                    // SAVE_AFTER_EXPANDING is true, savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    Resources res;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if ((source != null) && ((res = getResources()) != null)) {
                        // The expander takes the source's id and title, plus its description,
                        // image URL, author and link, before expand and build produce the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.link = source.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expand is detected here and wins over any
                    // playlist already built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Radio27026_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast and records its own SAVED or
                        // ERROR_SAVING status.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((Radio27026_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the static field holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Radio27026_PlaylistManager.currentPlaylist, filename);
            } else if ((Radio27026_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, whereas onHandleIntent
        // would see CANCEL only after the running request had finished.
        if ((intent != null) && (Radio27026_PlaylistManager.getActionPrefix() + "action.CANCEL").
                equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy's cleanup; the intent is still
            // passed on to the superclass and queued, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

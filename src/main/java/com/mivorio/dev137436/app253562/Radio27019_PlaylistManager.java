/*
 * Loads, saves and expands playlists on the IntentService worker thread, chosen by the intent's
 * action, and reports each outcome as a local broadcast. onHandleIntent dispatches to loadPlaylist
 * and savePlaylist, and every step records a PlaylistStatus through setStatus, which also writes
 * it to shared preferences so the static helpers such as getStatus can read it from other
 * components. A loaded or expanded playlist is handed to AudioService and kept in a static field
 * that SAVE and EXPAND later read. Cancellation arrives on the main thread, sets the volatile flag
 * and cancels the current loader or expander, and the worker checks for it after each long step
 * returns.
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

public class Radio27019_PlaylistManager extends IntentService {

    // The current playlist, if any.
    private static Playlist currentPlaylist = null;
    static final String KEY_PREFIX = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.";
    /**
     * Shared preferences file holding only the persisted status under KEY_STATUS.
     */
    static final String PREFS_NAME = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio27019_PlaylistManager() {
        super("Radio27019_PlaylistManager");
    }

    // Status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /**
     * Set in onCreate; all broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent the limit is 24 hours, 86,400,000 ms; createLoadIntent sends
            // 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            // A null or empty name fails at once; broadcastError adds the name only when it is
            // non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }
            // Cancellation is checked after the load returns and wins over a successful result, so
            // a playlist loaded just before a cancel is dropped.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    AudioService.onPlaylistLoaded(playlist);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader was cancelled or failed without
                // throwing.
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist itself rejects a null current playlist with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static playlist is read once so the id and metadata used below come from the
            // same object even if it is replaced meanwhile.
            Playlist playlist = null, originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = originalPlaylist.id;
            // Each resource id defaults to 0 when absent, so the caller must supply all four for
            // getStringArray to find the arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savePath = intent.getStringExtra(EXTRA_FILENAME);
            // A null path passes this test when the flag is set, and savePlaylist then reports
            // ERROR_SAVING for it.
            final boolean saveAfterExpanding =
                    !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null && (resources = getResources()) != null) {
                // Stored in the field before expanding so a cancel arriving during expand can
                // reach it.
                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                if (expander != null) {
                    String[] fileNames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The field is read once into a local so every setting below goes to the same
                    // expander.
                    Playlist.PlaylistExpander currentExpander = expander;
                    currentExpander.author = originalPlaylist.author;
                    currentExpander.description = originalPlaylist.description;
                    currentExpander.imageUrl = originalPlaylist.imageUrl;
                    currentExpander.link = originalPlaylist.link;
                    // The four arrays come from the ids in the intent; author, description, image
                    // and link are copied from the original playlist.
                    playlist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                }
            }
            // Only the expander's own cancellation is checked here; the cancelled flag was checked
            // before expanding began.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and the broadcast goes
                // out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, savePath);
                }
            } else {
                // Reached when getResources returned null or expand produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // no op, cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status. Example: with maxAgeMillis 3,600,000 and a
     * timestamp two hours old, age is 7,200,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so time spent in load does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load sets no new status, so LOADING remains.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of zero or below accepts any age; with a positive limit a timestamp
                    // later than now gives a negative age and counts as STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader wrapping the playlist; a null playlist or a null or empty name skips
     * to the ERROR_SAVING tail. The loader replaces the field, and onDestroy leaves it running
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for one worker, so a cancel handled only in onHandleIntent
        // would wait behind the load or expansion it is meant to stop; here it acts on the main
        // thread at once.
        if (intent != null && Radio27019_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, the expander through
                // cancel().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so once this returns getStatus in any component reads the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(KEY_STATUS, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static final String ACTION_EXPAND = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.mivorio.dev137436.app253562.Radio27019.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";

    static final String KEY_STATUS = "STATUS";

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio27019_PlaylistManager.ACTION_LOAD, null,
                context, Radio27019_PlaylistManager.class);
        intent.putExtra(Radio27019_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist of any age is
        // accepted.
        intent.putExtra(Radio27019_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for a stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(Radio27019_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Radio27019_PlaylistManager.KEY_STATUS)) {
                String statusString = settings.getString(Radio27019_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio27019_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;

    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio27019_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio27019_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the static playlist that later SAVE and EXPAND requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}

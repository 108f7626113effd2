/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, taking
 * one intent at a time, and sends the result of each step as a local broadcast. Each step records
 * a PlaylistStatus both in a volatile field and in shared preferences, so the static readStatus
 * and is… helpers can answer without a service instance. A successful load or expand replaces the
 * static currentPlaylist, and the expand and save actions then work on it, so they need a prior
 * load or a call to setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main
 * thread, which sets flags that the worker checks before and after its long steps.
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

public class Radio27020_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process
     * registered for these actions and the default category get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Name of the private shared preferences file that holds the persisted status under
     * SETTINGS_STATUS_KEY.
     */
    private static final String SETTINGS_PREFIX = "com.mivorio.dev137436.app253562.Radio27020." + "PlaylistManager";

    private static final String SETTINGS_STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent. Load checks it after loading, and expand checks it before any
     * work starts.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance; other components read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before onStartCommand and onHandleIntent, so every
     * broadcast path can use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file that loads without
     * failure or cancel counts as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio27020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio27020_PlaylistManager() {
        super("Radio27020_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its timestamp
     * is within maxAgeMillisecs. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load that throws nothing leaves the status as the
     * caller set it (LOADING). Example: with the 86,400,000 ms default and a file saved 90,000,000
     * ms ago, loadAge exceeds the limit and the result is STALE and null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedAt = loader.timestamp;
                    final long loadAge = now - loadedAt;
                    // loadAge >= 0 sends a timestamp later than now to the STALE branch when an
                    // age limit is set.
                    if (maxAgeMillisecs <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillisecs)) {
                        newStatus = PlaylistStatus.FRESH;
                        result = loader.getPlaylist(this);
                        setStatus(newStatus);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    }
                }
            } catch (final FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (final IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SETTINGS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(SETTINGS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the global playlist to the specified playlist.
     * @param aCurrentPlaylist The playlist to set as the global playlist.
     */
    static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise a new loader wrapping the playlist does the write, and
     * PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                } catch (final IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then persists the name with commit(), which writes synchronously
     * on this worker thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences(SETTINGS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(SETTINGS_STATUS_KEY, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status before calling this. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * @return Single shared copy of the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which changes only on the next setStatus, so they
     * report the last recorded step even when no service is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so destroying the
        // service does not flag the saving loader.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running or pending expansion is cancelled when the service is destroyed, for example
        // after stopSelf in the cancel path.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is set to LOADING before validation, so an empty filename moves it
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here, so the 24-hour default applies only to
                // intents built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist aCurrentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive on the main thread while loadPlaylist runs. Any of these
                    // flags turns the outcome into CANCELLED_LOADING, even if a playlist was
                    // loaded, and leaves currentPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Playlist cancelled as we were running, just abort here
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status attached here is whatever loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed or was
                        // cancelled without an exception.
                        if (aCurrentPlaylist == null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            // Broadcast specifying the ID of the loaded playlist
                            if (aCurrentPlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before AudioService is told and before the broadcast,
                                // so receivers of PLAYLIST_LOADED can read the new playlist
                                // through getCurrentPlaylist.
                                currentPlaylist = aCurrentPlaylist;
                                // AudioService is told before PLAYLIST_LOADED is broadcast.
                                AudioService.onPlaylistLoaded(aCurrentPlaylist);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, aCurrentPlaylist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources named
                // in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist aCurrentPlaylist = currentPlaylist;
                if (aCurrentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    final String expandedPlaylistId = aCurrentPlaylist.id;
                    // Callers must supply all four array ids. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename with the flag set
                    // still yields true, for example !"".equals(null) is true, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aCurrentPlaylist.id);
                        return;
                    } else if (aCurrentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the following lines carry over its description, link, track types
                            // and genre from that playlist.
                            expander = new Playlist.PlaylistExpander(aCurrentPlaylist.id, aCurrentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.description = aCurrentPlaylist.description;
                                expander.link = aCurrentPlaylist.link;
                                expander.trackTypes = aCurrentPlaylist.trackTypes;
                                expander.genre = aCurrentPlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand leaves currentPlaylist unchanged and reports the id
                    // of the playlist that was being expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced with the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now. If it is null, savePlaylist changes
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist aCurrentPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(aCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // If a playlist is being expanded, allow it to abort
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service makes onDestroy run as well, which cancels any running or
                // pending expansion.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist from a file
 * and checks its age. EXPAND builds a larger playlist from string-array resources on top of the
 * current one. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static query methods can read progress from any
 * Context. Results go out as local broadcasts, and LOAD and EXPAND also hand the new playlist to
 * AudioService and keep it in the static currentPlaylist that EXPAND and SAVE later read. CANCEL
 * is caught in onStartCommand on the calling thread, and the worker checks the flags it sets after
 * each load or expand.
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

public class Radio97627_PlaylistManager extends IntentService
{

    /**
     * setStatus writes to this preference file and readStatus reads from it; both must use the
     * same name and key, or queries fall back to UNKNOWN.
     */
    private static final String PREFS_NAME =    "com.mivorio.dev137436.app253562.Radio97627.PlaylistManager";
    private static final String PREFS_STATUS =  "STATUS";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE start from it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Copy of the last status written by the worker; volatile because onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing resets it, so it
     * stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save and kept here so onStartCommand and onDestroy can mark the one
     * in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.";
    }

    public Radio97627_PlaylistManager() {
        super("Radio97627_PlaylistManager");
    }

    /**
     * Creates an Intent to load the playlist with the specified filename.
     *
     * @param filename  The name of the file to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit component targets this service, so startService queues the intent for
        // onHandleIntent, which compares this same action string.
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.LOAD",
                null, context, Radio97627_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved playlist counts as
        // fresh.
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    /**
     * Returns the saved playlist only when loading succeeds and the age check passes; otherwise
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged (still
     * LOADING from the caller) when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {

                // The time is taken before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Exit if loading was cancelled or failed

                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {

                    return null;
                }

                // If loading was successful, check the age of the saved playlist

                long elapsedMillis = now - playlistLoader.timestamp;

                // A non-positive max age skips the check, and a negative elapsed time (timestamp
                // after now) also counts as stale. Example: max age 86400000 and a file stamped
                // 90000000 ms before now gives elapsed 90000000 > 86400000, so STALE and null.
                if (maxAgeMillis > 0
                        && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);
                    result = null;

                }
                else {

                    // Only a fresh playlist is returned. Stale ones are dropped with status STALE.
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }

            catch (FileNotFoundException ex) {

                // A missing file is kept apart from other IO errors, so listeners can tell that
                // nothing was saved from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any Context without this service
     * running; returns UNKNOWN when nothing is stored. A stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null
                && prefs.contains(PREFS_STATUS)) {

            String json = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(json);
        }

        return result;
    }

    /**
     * Sets the Current Playlist.
     *
     * @param value   The Playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Saves the specified playlist to local storage.
     *
     * @param playlist  The playlist to save
     * @param filename  The filename under which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast; an IOException from save takes the same path after its stack trace is
        // printed. On success the method returns early after broadcasting PLAYLIST_SAVED with the
        // filename.
        if (playlist != null
                && filename != null
                && !"".equals(filename))
        {

            // Set before saving starts so that onDestroy, seeing SAVING, leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);

                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the name with commit, which writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {

        status = value;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status, so they answer from the last value written even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before any intent is handled, since every result path sends
     * through it; onCreate runs before the first onHandleIntent.
     */
    @Override public void onCreate() {

        super.onCreate();

        // Instantiate a broadcast manager

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, possibly while the worker is mid-task. A
     * running or pending load is marked CANCELLED unless the status is SAVING, and a running or
     * pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        // If we aren't saving, cancel loading
        // But it's OK to keep working if we are saving

        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; a null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            //
            // Load Action
            //

            if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is written before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");

                // Without the extra, the age limit is 86400000 ms (24 hours); createLoadIntent
                // always sends 0, which disables the limit.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null
                        && !"".equals(filename)) {

                    Playlist localPlaylist =
                            loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load overrides any playlist that was read; the expander is included
                    // because a cancel flags both.
                    if (cancelled
                            || (playlistLoader != null
                                && playlistLoader.isCancelled())
                            || (playlistExpander != null
                                && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    }
                    else if (localPlaylist != null) {

                        // Playlist load successful.

                        if (localPlaylist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told, and currentPlaylist updated, before the
                            // broadcast goes out, so receivers of PLAYLIST_LOADED find both
                            // already in place.
                            AudioService.onPlaylistLoaded(localPlaylist);
                            currentPlaylist = localPlaylist;

                            broadcastIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    }
                    else {

                        // Playlist load failed.

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            //
            // Expand Action
            //

            else if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already in memory from an earlier LOAD or
                // setCurrentPlaylist; with none, it ends in ERROR_EXPANDING and a broadcast with
                // no id.
                Playlist expandablePlaylist = currentPlaylist;

                if (expandablePlaylist != null) {

                    Playlist expandedPlaylist = null;

                    String playlistId = expandablePlaylist.id;

                    // All four ids must name string-array resources; a missing extra leaves 0,
                    // which Resources.getStringArray rejects with NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int typeResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");

                    boolean doSave = false;

                    // Saving is considered only for a non-empty filename; a null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {

                        doSave = intent.getBooleanExtra(
                                "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL handled before this intent ran stops the work here, before the
                    // expander is created.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    }

                    else if (expandablePlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The expander takes its id and title from the current playlist, and
                            // the fields set below carry over its description, image URL, author
                            // and link, so only the tracks come from resources.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandablePlaylist.id,
                                    expandablePlaylist.title);

                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typeResId);

                                playlistExpander.description = expandablePlaylist.description;
                                playlistExpander.imageUrl = expandablePlaylist.imageUrl;
                                playlistExpander.author = expandablePlaylist.author;
                                playlistExpander.link = expandablePlaylist.link;

                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result; playlistId was captured
                    // beforehand, so the error names the playlist being expanded.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the Audio Service of the expansion

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // If successful, broadcast an intent to indicate
                        // that a Playlist has been expanded

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist switches to the expanded playlist, so a later SAVE
                            // writes the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested

                        if (doSave) {
                            // The save runs on this worker thread before the next intent, moving
                            // the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //
            // Save Action
            //

            else if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again for valid input; setting it here first means a
                // null playlist or filename still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.CANCEL".equals(action)) {

                // This action is handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so
     * CANCEL takes effect while the worker is still busy with an earlier intent. It sets the flag,
     * marks the current loader and expander as cancelled, and stops the service. The super call
     * still queues the intent, and onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && "com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time and reports to the screens through
 * local broadcasts. Intents to onStartCommand drive play, pause, stop, next and previous. A PLAY
 * for a list the service does not hold fires that list's load PendingIntent and waits until a
 * manager calls onPlaylistLoaded or onPlaylistExpanded; those calls post the list to the main
 * thread. startTrack prepares the player asynchronously, and the MediaPlayer callbacks then start
 * playback, advance at a track's end or stop on an error. Screens bind through ServiceBinder to
 * read the state and the current track.
 */
package com.mivorio.dev137436.app253562;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer. Started with the audio actions and bound by the screens,
 * which read it through the ServiceBinder. Reports its state, now-playing text, position, track
 * changes and errors as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. Paused keeps the player so it can resume,
     * while Stopped follows a release.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev137436.app253562.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running instance, to which the playlist managers hand loaded lists. */
    private static volatile AudioService runningService;

    /** Written by the screens; sent back with each state change. */
    public int playerType;

    /**
     * handOver posts here so that lists from worker threads are taken on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever released; startTrack creates a new player for each track.
     */
    private MediaPlayer mediaPlayer;
    /**
     * setState copies each change into playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Set by a PLAY intent that waits for its playlist; the track then plays when the list arrives. */
    private boolean autoPlay;
    /**
     * The id takePlaylist compares against; it only counts while autoPlay is set.
     */
    private String pendingPlaylistId;
    /**
     * -1 lets play choose the current track or the first one.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // handOver reads this static to find the service to give lists to.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that handOver stops posting lists to this instance.
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous playerType stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: PLAY for list "b" while "a" is held sets autoPlay, fires the load intent,
            // and later takePlaylist("b") calls play(pendingTrackIndex). Without an id, the held
            // list is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here (a download-then-play request): ask its manager to load it
                // and play the track when the manager hands it over.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // No list will come now, so autoPlay is cleared to keep a later list from
                    // starting playback.
                    autoPlay = false;
                    error(getString(R.string.audio_error_playlist_not_loaded));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a started player can pause; a PAUSE while Preparing is ignored.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
                // Sent after the state becomes Paused, because getPosition returns a real position
                // only in Playing or Paused.
                sendPosition();
            }
        } else if (ACTION_STOP.equals(action)) {
            // The track and the playlist are kept, so a later PLAY restarts the current track.
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_NEXT.equals(action)) {
            // The new current track starts only when the playlist reports that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after it has been
        // killed.
        return START_NOT_STICKY;
    }

    /** Hands a list that a playlist manager loaded to the running service. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Hands a list that a playlist manager expanded to the running service. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * A null list, or no running service, drops the handover.
     */
    private static void handOver(final Playlist list) {
        final AudioService service = runningService;
        if (service != null && list != null) {
            // The managers call from their worker threads; the player lives on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(list);
                }
            });
        }
    }

    private void takePlaylist(Playlist list) {
        // Only the awaited list with autoPlay set replaces the held list and starts playing. Any
        // other list is kept only when none is held, so a list in use is not swapped.
        if (autoPlay && list.id != null && list.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = list;
            play(pendingTrackIndex);
        } else if (playlist == null) {
            playlist = list;
        }
    }

    /** Plays the track at index (-1 or no such track: the current one, else the first); resumes a paused one. */
    private void play(int index) {
        // An empty or missing list plays nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 in a 5-track list with current index 2 becomes 2; if the current
            // index is invalid too, it becomes 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only the same track (same type and uri); any other track restarts from the
        // beginning.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            sendPosition();
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    /** Prepares and plays the playlist's current track. */
    private void startTrack() {
        // Releasing first ensures that only one player exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        setState(PlaybackState.Preparing);
        mediaPlayer = new MediaPlayer();
        // The listeners are set before preparing so that every outcome reaches this service.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Example: folder "music" and uri "a.mp3" give the asset path "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer has taken what it needs once setDataSource returns, so the
                    // descriptor can be closed right away.
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // nowPlayingText was already set for this track, so the message names it.
            error(getString(R.string.audio_error_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false result from next means there is nothing to advance to, so playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.audio_error_unable_to_play, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void error(String message) {
        // The release and the Stopped state come before the error broadcast, so receivers see the
        // stop first.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state change carries playerType, so every receiver sees which player it belongs to.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category on an intent must appear in a receiver's filter, so receivers have to
        // declare CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Through the binder, these getters let screens build the start intents without the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or currentItem.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from an asset or a file. */
    public boolean isStreaming() {
        // Any network uri counts, so a remote FILE track also returns true.
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        // While Preparing or Stopped the player is not started, so -1 is returned.
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // Falls back to SEQUENTIAL when no list is held.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no list held, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        // Setting it true has effect only while pendingPlaylistId names a list that is still
        // awaited.
        this.autoPlay = autoPlay;
    }

    /** Releases the player and forgets the current track; the playlist stays. */
    public void resetPlayback() {
        // Broadcasts an empty now-playing text and then the Stopped state.
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }
}

/*
 * Runs a radio station list screen that gets its playlist in one of two ways: built straight from
 * resource arrays, or loaded and expanded by Radio27025_PlaylistManager, with the answer coming
 * back as a local broadcast. The list is shown in a RecyclerView through PlaylistAdapter. Playback
 * goes through AudioService, which is bound in onStart and unbound in onStop. Commands reach it as
 * start-service intents carrying play, pause, stop, next or previous actions, and playback state
 * comes back through the inner broadcast receivers, which update the title, elapsed time, buttons
 * and list rows. Because loading and binding are both asynchronous, the playlist and service
 * fields can each be null for a while. Code that needs both retries from whichever callback
 * arrives second: onServiceConnected, the playlist receiver or refreshPlaylistView. Context-menu
 * actions cover setting a track as a sound after permission checks, sharing, cached downloads and
 * a track info dialog filled by a background loader.
 */
package com.mivorio.dev137436.app253562;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to the three control buttons through onClick and to the list through the adapter's
 * row-click and context-menu callbacks. Playback state is read only from audioService and from the
 * playlist field. A row counts as belonging to the running playback only when isPlaylistPlaying
 * reports that the service holds an equivalent playlist.
 */
public class Radio27025 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * -1 means not yet resolved. onCreate fills it from AppLabel.getLabelRes, and both share paths
     * pass it to AppLabel.getAppName for the fallback text when a track yields nothing to share.
     */
    int appLabelResId = -1;
    /**
     * Playlist position of the track waiting for a permission answer, paired with
     * pendingPermissionRequest. Both go back to -1 whenever the request is answered, refused or
     * cancelled.
     */
    private int pendingTrackIndex = -1;
    private static boolean debugMode = true;
    /**
     * Static, so one checker serves every instance. isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" across recreation, and the service receiver compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. Until the
     * connection arrives it is null, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the download, delete and
     * cancel actions either fall back to starting AudioCacheService with an intent or do nothing.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track Info dialog support
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the live ScrollView in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, Shoutcast and description texts fill the sections of track info
     * dialog 2. Each empty or null value hides its heading, divider and text. All six survive
     * recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. Non-null means a fetch is
     * pending. It is saved as "GettingTrackInfo" so a recreated activity still reports the fetch
     * as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info loader task, kept so cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    MetadataTask trackInfoLoader;
    /**
     * URI whose Shoutcast fetch failed, so isNewBadHtml can skip it on the next request. It is
     * volatile so a write from the fetch error callback is visible to other threads, and it is
     * saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. In that mode the
     * playlist is loaded from saved JSON at start, saved again in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean startFromFirstPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingForConfigChange;
    /**
     * Recycler widget
     */
    protected RecyclerView recyclerView;
    /**
     * Recycler layout support
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Menu support
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks that the refresh action view should be expanded once the menu item exists.
     * stopRefreshSpinner sets it when the menu is not yet built, and onCreateOptionsMenu applies
     * it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * playlist is expandable and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel. onPrepareDialog
     * fills the dialog only while it is set, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Playlist, which we keep around for state information.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheEntry cacheSession;
    /**
     * Music controls support
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is the runtime permission request code, which onRequestPermissionsResult switches on.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Toast support (for shuffle mode and repeat mode)
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor, which sets iconColor and tintedColor from the theme or
     * from the toolbar swatch. The play, pause and stop icons and the title and time texts are
     * painted with iconColor.
     */
    private int iconColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * serviceBound means the connection has been delivered. serviceBindRequested means bindService
     * has already been called. Together they stop onStart and playTrack from binding twice, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Context menu support
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    /**
     * Blink time indicator to show it's stopped when paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during construction, so posted runnables run on the thread that built the activity,
     * which is the main thread. Loader callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start playing as soon as the audio service and playlist are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Handle connecting us to the audio service, and its disconnection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. get() on its reference can still give
            // null, so every later step tests audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is shared, so it only updates the UI when the service
            // already holds an equivalent playlist. Otherwise it returns at once.
            refreshPlaybackUi();
            // A paused service on this playlist starts the time blinker, so the frozen time
            // visibly flashes on screen.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Empty service: ours becomes the service's playlist with player type 3 and no
                // autoplay, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means later isPlaylistPlaying checks and
                    // index changes act on the same object the service uses. The adapter is
                    // switched too, so rows show the service's current track.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs only here, once both service and playlist exist. An
                // explicit track wins over the start-from-first request, and both requests are
                // cleared so neither fires twice.
                if (autoPlayTrack >= 0) {
                    /* Start requested track. */
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstPending = false;
                } else if (startFromFirstPending) {
                    playTrack(0);
                    startFromFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy, so
            // calls after a disconnect still reach that object.
            serviceBound = false;
        }
    };
    /**
     * On connection it points the cache service at "audio_cache.dat" and then asks it to load this
     * screen's own cache file. A disconnect drops cacheSession.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The file is selected first, then the load request for "Radio27025_cache.dat"
            // follows.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio27025_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible. Paused states start the
     * blinker. Preparing, Playing and Stopped stop it and force the text visible, so it never
     * stays hidden after playback resumes.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Runnable used to update the progress bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            int pos;

            /* If our service went away, there's nothing much for us to do here */
            if (audioService == null) {
                return;
            }
            /* else */
            if (progressBar != null) {
                // getPosition gives milliseconds or -1. TimeFormatter turns it into text such as
                // "1:05" for 65000.
                pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // In the -1 case the bar is handed -1 as is.
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // only do this if still playing
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a progress bar only the time text moves. setCurrentTimeText has just
                // looked up currentTimeView, so the repost below goes through the same view.
                pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, genre)" using only the parts present, adds the URI for remote
     * items, and wraps the result in the listening_to string. Example: title "Song", no album,
     * artist "Ann", genre "Jazz" gives "Song (Ann, Jazz)". A remote item then gets " " plus its
     * URI. With no title, the URI alone is used.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String shareAlbum = item.album;
                String shareArtist = item.artist;
                String shareGenre = item.genre;
                boolean albumPresent = (shareAlbum != null && shareAlbum.length() > 0);
                boolean artistPresent = (shareArtist != null && shareArtist.length() > 0);
                boolean genrePresent = (shareGenre != null && shareGenre.length() > 0);
                // Parentheses appear only if at least one of the three parts is non-empty. A title
                // with none of them stays bare.
                if (albumPresent || artistPresent || genrePresent) {
                    title += " (";
                    if (albumPresent) {
                        title += shareAlbum;
                        if (artistPresent) {
                            title += ", " + shareArtist;
                        }
                        if (genrePresent) {
                            title += ", " + shareGenre;
                        }
                    } else if (artistPresent) {
                        title += shareArtist;
                        if (genrePresent) {
                            title += ", " + shareGenre;
                        }
                    } else if (genrePresent) {
                        title += shareGenre;
                    }
                    title += ")";
                }
                // Only remote items carry their address into shared text. Local asset paths are
                // never appended.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then needs WRITE_EXTERNAL_STORAGE. If it is missing, either a
     * rationale dialog runs first or the system request goes out directly, using the sound type as
     * request code. onRequestPermissionsResult then finishes the job. If it is granted, the sound
     * is set at once. Types 1 to 3 map to RINGTONE, NOTIFICATION and ALARM. Any other value sets
     * nothing and just clears the pending fields.
     */
    private void setTrackAsSoundWithPermission(int soundType, int trackIndex) {
        String permission;
        int permissionRequestCode;

        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        permissionRequestCode = soundType;

        /* If not granted, ask for it. */
        if (ContextCompat.checkSelfPermission(Radio27025.this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio27025.this, permission)) {
                // Explain to the user why we need to write to external storage
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Negative and any other button drop the pending request, so a
                                    // later permission result cannot set a sound for a stale
                                    // track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the sound type
                                        // here, so it is the request code
                                        // onRequestPermissionsResult will switch on.
                                        ActivityCompat.requestPermissions(Radio27025.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog also drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
            }
        } else {
            // permission is granted, set the sound
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, soundType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge in milliseconds is how old the saved JSON may be. 0 is passed while track info is
     * pending. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.LOAD",
                null, this, Radio27025_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27025_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Handle completion of track info extraction by dismissing the progress dialog and
     * showing the track info dialog.
     *
     * @param item the track the info belongs to
     * @param info Shoutcast info, or null / empty if none
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Loader fields are cleared at once on the calling thread. The dialog swap is posted to
        // uiHandler because callers include background loader callbacks.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    String newline;

                    // Progress dialog 3 is removed, not just dismissed, so the next info request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    // The empty check is a reference comparison, so only the instance returned by
                    // ShoutcastInfo.empty() counts as no data. For example, title "Station" with
                    // song "Tune" becomes "Station", two line separators, then "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online status, current/unique listeners, peak, max and
                        // bitrate, each from a formatted string resource and separated by the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset on every call, so values from a restored
                    // state never leak into a new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields just set
                    // into the view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfoDialog used by the track-info callbacks $16 and $17.
    static void clearTrackInfoLoader(Radio27025 radio) {
        radio.trackInfoLoader = null;
    }

    static void resetTrackInfoScroll(Radio27025 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Radio27025 radio) {
        radio.pendingTrackInfoItem = null;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back or an outside touch, which fire no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionClicker,
                                      DialogInterface.OnCancelListener cancelClicker) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionClicker)
                .setNegativeButton(android.R.string.cancel, actionClicker)
                .setOnCancelListener(cancelClicker)
                .create().show();
    }

    /**
     * Update controls' state when service audioState is changed.  The progress timer, current
     * time, and track title are handled in the receiver.
     */
    private void updateControlButtons(boolean isPlaying) {
        // Even if the service is playing, a different playlist counts as not playing here, so this
        // screen shows Play rather than Pause.
        isPlaying = isPlaying && isPlaylistPlaying();

        // Update buttons.
        if (playButton == null) {
            // Buttons are looked up lazily and cached, so the method works both before and after
            // the controls stub is inflated.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only if html is non-null and different from the last bad one.
     */
    private boolean isNewBadHtml(String html) {
        // true for any non-null URI other than the last failed one. null always gives false. Only
        // the single most recent failure is remembered.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Returns true if the cache service knows the file and it exists on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        // The cache service turns a cached file name into a path, and existence is checked on
        // disk. A null or empty name, or no cache service, gives false.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * with request code 50, and onActivityResult resumes with the stored pending values. Any other
     * answer clears them.
     */
    private void requestWriteSettingsThenSet(final int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request WRITE_SETTINGS permission
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package, or the settings
                                // screen opens for another app.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand the freshly loaded playlist to the audio service, keeping its current track
     * if the service was already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist. If the service has no playlist, the
        // new one is handed over directly. If the service's list equals the old one, only the
        // player state is copied. If it matches neither, the method returns and the service keeps
        // its list. Otherwise the service's current track is located in the new list, so playback
        // stays on the same item.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item still equals the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by equality and then by URI. Example: the service plays a stream at
                    // index 4 that the new list holds at index 2, so indexOf gives 2 and the new
                    // list's cursor moves to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            index = newPlaylist.indexOf(serviceCurrent);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A missing track (index -1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the swap, so
                // rows still show playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // When enabling or disabling shuffle, display a toast so that the user knows what
    // is happening.
    private void showToast(String text) {
        // One Toast is created lazily and reused, with its text replaced on each call. Empty or
        // null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio27025.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means no color supplied: the primary color of the toolbar theme is used. If the theme
        // attribute is missing, iconColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(Radio27025.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio27025.this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // tintedColor defaults to iconColor and becomes the theme's secondary color, derived from
        // iconColor, when a toolbar theme exists.
        tintedColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(Radio27025.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio27025.this, toolbarTheme), iconColor);
        }

        // Each control is looked up by id and skipped if absent, so this is safe to call from
        // onCreate before or without the controls layout.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a track as the sound, either as a Ringtone, Notification, or Alarm, by handing
     * it to the SetRingtoneService.  Live streams can't be used.
     *
     * @param trackPosition track position in the playlist
     * @param soundType     Type of sound to set it as (RingtoneManager.TYPE_...)
     */
    private void setTrackAsSound(int trackPosition, int soundType) {
        AudioItem item = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for anything other than the three RingtoneManager types, so
            // callers must pass those constants, not the 1 to 3 menu codes.
            Toast.makeText(Radio27025.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                item = playlist.getItem(trackPosition);
            } else {
                item = null;
            }
        } else {
            Toast.makeText(Radio27025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(Radio27025.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone is refused only when the device reports no phone type. Notification and alarm
        // sounds are allowed without telephony.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The time view is found on first use and cached. Calls before the controls exist simply do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play track when it's clicked.
     *
     * @param position item position to play
     */
    private void playTrack(int position) {
        // The local playlist cursor moves even if nothing plays. The service is sent a play intent
        // only when the adapter has an item there and the service is connected.
        int index = position;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            // The whole list is handed to the service before the play intent, so TRACK_INDEX
            // refers to positions in this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch it again and write the
            // new now-playing text. refreshPlaybackUi writes the title only when this field is
            // null.
            trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind. The
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even if the view is missing, so the text survives into saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set playback order to specified manner.  Also remember this for
     * next Playlist creation.
     *
     * @param order playback order to set.
     * @param text  string to display in popup (Toast) saying what the new playback order is, or null to not display it.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String text) {
        // Both the local list and the service's list get the new order, since they can be
        // different objects. The order's enum name is stored under PLAYLIST_MODE, where
        // getPlaybackOrder reads it back first.
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the new mode is on disk before the toast.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Update the repeat mode of the current playlist and of the player.
     * Remember this as the last-set mode.
     *
     * @param newMode the new repeat mode.
     * @param text    string to display in popup (Toast) saying what the new repeat mode is, or null to not display it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        // The service is told through its own setter, while the local list gets the field set
        // directly. The name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }


    private static String getEventName() {
        // Gives "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Ask the playlist manager to expand the track resources into a playlist and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio27025_PlaylistManager.class);
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.path = "Radio27025/radio_playlist_253562_137436_27025";
        creator.type = Playlist.PlaylistType.AUTOMATIC;
        creator.playbackOrder = getPlaybackOrder();
        creator.repeatMode = Playlist.RepeatMode.OFF;
        creator.id = getClass().getName();
        // The skeleton must be set before startService, since the manager picks it up from this
        // static slot.
        Radio27025_PlaylistManager.setCurrentPlaylist(creator.build());
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27025_track_files);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27025_track_titles);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27025_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27025_track_types);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27025_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh action view while expansion runs. The EXPANDED or ERROR_EXPANDING
        // broadcast collapses it.
        stopRefreshSpinner();
    }

    /*
    Show the current playlist in the recycler widget.
    */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio27025);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Needs both playlist and service. Without the service, pending autoplay waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped or is paused on a different
            // playlist, so a track already playing is not restarted. autoPlayTrack is used up
            // either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirstPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching startFromFirstPending.
                return;
            }
            startFromFirstPending = false;
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. Any activity using this file
     * name sees the same modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return playback order to choose.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The saved mode comes first, then the local list's order, then the service's order, with
        // SEQUENTIAL last. A stored name that is not an enum constant makes valueOf throw
        // IllegalArgumentException.
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (order != null) {
            return order;
        }
        if (playlist != null) {
            return playlist.playbackOrder;
        }
        if (audioService != null) {
            return audioService.getPlaybackOrder();
        }
        /* else */
        return Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is saved. As with the order, an unknown stored name throws.
        return Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Save the list position and, if there is a playlist, its player state and
     * current track.
     */
    private void savePlaybackPosition() {
        int index;

        // Nothing is saved before the layout manager exists.
        // findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row is
        // fully visible, which is stored as 0.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences is private to this activity class. playerState and currentTrack are
            // written only when a playlist exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Means the service holds an equivalent playlist, not that audio is playing. It is false
        // with no service or no playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Determine if the device has any type of telephony.
     *
     * @return true if the device has telephony (or it can't be determined), else false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void stopRefreshSpinner() {
        // Expands the refresh item's action view. If the menu isn't built yet, refreshInProgress
        // is set so onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = (refreshMenuItem == null);
    }

    private void startRefreshSpinner() {
        // Collapses the action view and always clears the pending flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void refreshPlaybackUi() {
        /* Set up the playback indicators and controls. */
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        // The title is written only when the cached title view is null, so playTrack's reset to
        // null is what forces a fresh title. Elapsed-time updates are posted only while playing.
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        // Buttons are set last, after the time text, from the service's playing flag.
        updateControlButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the SAVE service starts, and
        // the manager writes it to the JSON file.
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.SAVE",
                null, this, Radio27025_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27025_playlist.json");
        Radio27025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Callback from PlaylistAdapter when an item is clicked: play it.
     *
     * @param position position clicked
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) return;
        /* else */
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        /* else */
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27025_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed, the stored
     * request re-enters setTrackAsSoundWithPermission, which still has to pass the storage
     * permission check. If not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the WRITE_SETTINGS screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button sends one AudioService action. Next and previous move the service only when it
     * holds this playlist. Otherwise only the local cursor moves and rows are redrawn. Shuffle
     * toggles the order. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view == null) {
            return;
        }
        /* else */
        id = view.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            /* else */
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // No playback on this list: the cursor moves without sound, and
                // notifyDataSetChanged redraws the highlighted row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // SHUFFLE and any other order both switch to SEQUENTIAL, so only SEQUENTIAL turns
            // shuffle on.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the mode counts as OFF, so the first press asks for ONE_TRACK.
            // setRepeatMode then updates only the service and the stored preference.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action, matching how
        // onTrackContextMenu builds the entries.
        int position = item.getItemId();
        // Items with id -1 carry no position and go straight to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        /* else */
        boolean handled = true;
        switch (item.getGroupId()) {
            // The info request only records the item and opens progress dialog 3. Loading starts
            // inside onPrepareDialog.
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The result of isLiveStream is not used; both live and stored tracks go to the
                        // progress dialog, and onPrepareDialog picks the loader.
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                // ringtone
                if (ringtoneMenuEnabled) {
                    // With settings access, the storage permission check follows directly. Without
                    // it, the system settings screen comes first and onActivityResult continues
                    // the chain. The same pattern applies to the notification and alarm cases.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4: {
                // share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(position);
                        if (currentAudioItem != null) {
                            String text = buildShareText(currentAudioItem);
                            // Empty share text falls back to "listening to" plus the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
            // that the cache service fires when the download finishes. The intent carries the
            // track index, playlist id, manager prefix, title and a load intent, so the list can
            // be reloaded first. Live streams and non-downloadable items are skipped.
            case 11: {
                // download, then play
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(position);
                    if (currentAudioItem != null && currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId, so two downloads do not collapse into one
                        // PendingIntent.
                        int requestCode = NotificationIds.nextId();
                        Playlist p = this.playlist;
                        String title = currentAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio27025_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", title);
                        }
                        Intent load = Radio27025_PlaylistManager.createLoadIntent(this, "Radio27025_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), load, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carries the URI, the autoplay flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(currentAudioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", currentAudioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only: same checks as download-and-play, but no play intent and AUTOPLAY
            // false.
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(position);
                    if (currentAudioItem != null && currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(currentAudioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", currentAudioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it nothing happens.
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both codes simply play the track at that position.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track, so a menu on another row cannot stop unrelated playback.
            case 16:
                // pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of the service's list, playback is reset first. In every case
            // with a cache service, the download progress is set to 0 and rows are redrawn.
            // Without a cache service, only the playback reset happens.
            case 18: {
                // remove from cache
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // The bound cache service deletes directly. Otherwise a DELETE intent with the URI is
            // sent to AudioCacheService.
            case 19: {
                // delete cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to the superclass.
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        /* else */
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters. Controls are inflated and wired before the list is set up, saved state is
     * restored before the playlist is chosen, and the playlist is chosen before colors. An
     * expandable list is requested from the manager and arrives by broadcast. A plain one is built
     * synchronously from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio27025_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(NO_ID) leaves the id from radio_controls on the inflated root.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, which lets it skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        /* Restore instance saved state */
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true if the info dialog was showing or a fetch was pending. It
            // decides how old a saved playlist may be.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" has to match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        /* Handle any intent that activated us */
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so rotating the screen does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        /* Start the playlist if not currently going */
        startFromFirstPending = false;
        // If the manager is already loading or expanding, its coming broadcast will supply the
        // playlist, and only the menu flags are set up here.
        if (!Radio27025_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27025_track_types, R.array.Radio27025_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist is accepted if at most a day old, or at any age while track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.path = "Radio27025/radio_playlist_253562_137436_27025";
                Playlist.PlaylistExpander withTracks = creator.addTracks(this, R.array.Radio27025_track_files,
                        R.array.Radio27025_track_titles, R.array.Radio27025_track_descriptions,
                        R.array.Radio27025_track_types);
                withTracks.type = Playlist.PlaylistType.AUTOMATIC;
                withTracks.playbackOrder = getPlaybackOrder();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            /* When we're expandable, set up any refresh spinner icon */
            if (savedInstanceState == null) {
                // Both flags are recomputed only on a fresh launch. After recreation, the values
                // restored from the bundle are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27025_track_types, R.array.Radio27025_track_files);
            }
            if (Radio27025_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }
        /* Always use the MUSIC stream for volume control */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can give null on some contexts, so rotation stays -1 then.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme-derived colors until the toolbar swatch supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the indeterminate progress shown while info loads.
     * Each is built once and filled on every show by onPrepareDialog. Both dialogs clear their own
     * state when dismissed or cancelled, so restoring does not reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the loader and removes the
                        // dialog. With no loader running, the cancel only closes the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept only when showShareAction is set and is then forced to the action
        // bar. Otherwise it is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured only for expandable playlists, and a spinner requested
        // before the menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                stopRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled so its callback cannot post dialog work for a destroyed
        // activity. The blinker is stopped to end its repeated runs.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item. Both shuffle items set handled to
     * false after changing the order, so they are passed on as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio27025.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so the rebuilt list scrolls back to
                // where the user was.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String title = "";
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder. A remote current item adds its URI. Without a track, the list's
                // current item is used through buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildShareText(playlist.getCurrentItem());
                }
                String text = title.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId)) : title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        /* else */
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback position whenever the screen is covered.
        // refreshPlaylistView restores them later.
        savePlaybackPosition();
        retainingForConfigChange = false;
    }

    /**
     * Dialog 2 copies the stored texts into the view and hides each section whose text is empty.
     * Dialog 3 starts the loader for pendingTrackInfoItem: live streams go to the Shoutcast fetch,
     * assets to AssetInfoTask and other files to StreamInfoTask. Every path ends in
     * showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.album_heading);
                    line2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    line = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text. An immediate scrollTo would act on an unmeasured view.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // getting track info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A URI that failed last time skips the network call and shows the dialog with
                    // empty Shoutcast data straight away.
                    if (item.type.isLiveStream()) {
                        // for live station streams: Shoutcast metadata, unless this address gave bad HTML before
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.Callback callback =
                                    new MetadataFetchTask.Callback() {

                                        @Override
                                        public void onLoaded(ShoutcastInfo result) {
                                            showTrackInfoDialog(item, result);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Recording the failed URI makes the next request for
                                            // the same stream skip the fetch.
                                            lastBadHtml = url;
                                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                                        }
                                    };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Only the item's title and description reach the dialog on this path. The
                        // TrackInfo result is passed over and empty Shoutcast info is used.
                        DialogCallback callback = new DialogCallback() {

                            @Override
                            public void onTrackInfoLoaded(TrackInfo result) {
                                showTrackInfoDialog(item, ShoutcastInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and URI "a.mp3" open "music/a.mp3". An empty
                                // folder leaves the URI as is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to load: the removal is posted so it runs after the current
                    // showDialog call has finished.
                    if (uiHandler != null) {
                        // no item selected: just dismiss the progress dialog
                        uiHandler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types 1 to 3 used in setTrackAsSoundWithPermission. A grant sets
     * the stored track as that sound, a denial does nothing, and both clear the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status repeats the expansion,
        // while SAVED reloads the JSON if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27025_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved only when present. Its presence on restore marks the info
        // request as unfinished.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save the track info scroll position ourselves
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (unless already bound or requested) and registers three local
     * receivers, each guarded by its null field so repeated starts do not register twice. onStop
     * undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        /* Bind to the background service that does the playback */
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 3 is used only for binding. Playback itself waits
            // for a play intent.
            Intent intent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register to receive broadcasts from the Audio Service about changes to playback
         * status.
         */
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the title, time and buttons up to date from the service, in case the service
        // changed while the screen was stopped.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Radio27025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        /* Disconnect our activity from the service (see onServiceConnected) */
        if (serviceBound || serviceBindRequested) {
            // Unbinding follows a requested or finished connection. Both flags are reset so onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;
        // Any refresh spinner is collapsed on stop and its pending flag cleared.
        startRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int newBackgroundColor, int newTextColor) {
        // -1 means no swatch color: the controls background is left alone, but text and icon
        // colors are still applied.
        if (newBackgroundColor != -1) {
            toolbarColor = newBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(newTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. Loaded and expanded lists both get the saved
     * repeat mode and order, are synced with the service and then shown. A list that could not be
     * loaded triggers expansion. An expansion error collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shareWithService = false;

            if ("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shareWithService is decided before the playlist field is replaced, so it
                // compares the service's list with the old local one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio27025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat mode is the saved one and order is taken from getPlaybackOrder, so
                    // whatever the loaded file held for these two settings is overwritten.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again right away, so the file now holds the repeat
                    // mode and order just applied.
                    savePlaylist();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Playback that is paused on the new list starts the time blinker, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist listOfExpandedTracks = Radio27025_PlaylistManager.getCurrentPlaylist();
                if (listOfExpandedTracks != null) {
                    playlist = listOfExpandedTracks;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion finished, so the refresh action view collapses.
                startRefreshSpinner();
            } else if ("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.ERROR".equals(action)) {
                String string = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // The status name must be a PlaylistStatus constant. Any other string makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another screen's playback never changes these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            if (!isPlaylistPlaying()) {
                return;
            }
            /* else */
            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. A null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing resets the bar and time to zero, shows the new title and already
                    // shows Pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The progress bar is looked up only here. Stopped resets it and, unless
                        // the title is the no_track text, clears the title.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes from the service, which also restarts the
                        // once-per-second time updates.
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts the blinker, which leaves elapsed time frozen
                    // but flashing.
                    case Paused:
                        updateControlButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since any row's playing marker may have
                // changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION is in milliseconds. A missing extra reads as 0 and shows
                    // "0:00".
                    int newPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // After a stop, late now-playing text is replaced by an empty title, unless
                    // the title already says no_track. Empty text becomes the no_track string.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                text = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                if (text != null) {
                    /* show as track title */
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's current track, off the
     * main thread. It reports whether anything changed, and onPostExecute then redraws the list.
     * activity must be set before execute, and the activity's fields are read directly from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio27025 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Work needs both a playlist and the cache service. isCancelled is checked before each
            // item, so onStop can end a long pass early.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean audioServicePlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current-track checks use the empty
                    // item instead of the service's track.
                    AudioItem item = audioServicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(item);
                            // First, check that files shown as downloaded still exist.
                            if (activity.audioCacheService.isPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item marked downloaded loses the mark if caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the network is
                                // available and the item is a downloadable file, not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // start queued downloads
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!audioServicePlaylistMatches || !isCurrent)) {
                                    // marked as playing but it's not the current track any more
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. Any other service state, such as stopped, skips
                            // the item through continue.
                            if (audioServicePlaylistMatches && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-flag checks run. Play states
                    // are left as stored.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or state was rewritten, because the
                                // unchanged cases continue past it.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list skips the redraw.
            if (isCancelled() || !changed || activity.recyclerView == null) {
                return;
            }
            /* else */
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            /* else */
            adapter.notifyDataSetChanged();
        }
    }
}

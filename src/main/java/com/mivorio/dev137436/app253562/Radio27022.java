/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives playback through a
 * bound AudioService by sending it action intents. It receives local broadcasts from the audio
 * service, the ringtone service and Radio27022_PlaylistManager. The playlist is either built at
 * once from resource arrays or loaded and expanded by the playlist manager service, whose result
 * comes back as a broadcast and replaces the shared playlist field. onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired.
 * Track-info dialogs, the set-as-ringtone permission flow and cache downloads all start from the
 * per-row context menu.
 */
package com.mivorio.dev137436.app253562;

import android.Manifest;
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
import android.content.res.AssetManager;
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
 * Activity for one radio station list. Its playlist field, its audioService reference and the
 * trackInfo fields are shared between lifecycle callbacks, service callbacks, broadcast receivers
 * and dialog callbacks, all of which run on the main thread except the background part of
 * CacheSyncTask.
 */
public class Radio27022 extends MivorioActivity implements
            View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.OnTrackMenuListener{

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The first shows collected
     * track details; the second is the progress dialog shown while those details are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids. Each menu item carries the action as its group id and the playlist
     * row index as its item id. Groups 1 to 3 also serve as permission request codes and as values
     * of pendingRequestCode in the set-as-sound flow.
     */
    private static final int SET_RINGTONE_CONTEXT_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_CONTEXT_GROUP = 2;
    private static final int SET_ALARM_SOUND_CONTEXT_GROUP = 3;
    private static final int SHARE_TRACK_TITLE_CONTEXT_GROUP = 4;
    private static final int AUDIO_INFO_CONTEXT_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
    private static final int QUEUE_DOWNLOAD_CONTEXT_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
    private static final int PLAYLIST_ROW_CONTEXT_GROUP = 14;
    private static final int PLAY_TRACK_CONTEXT_GROUP = 15;
    private static final int PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int RESET_DOWNLOAD_CONTEXT_GROUP = 18;
    private static final int DELETE_FROM_CACHE_CONTEXT_GROUP = 19;

    /**
     * Request code for the system write-settings screen; kept apart from 1 to 3 so
     * onActivityResult and onRequestPermissionsResult cannot mix up the two steps.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Returns "radio_event": the fixed word is lower-cased before the suffix is added.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27022_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds. serviceBinding is true between bindService and the connection
     * arriving, which keeps onStart from binding twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only through cacheServiceConnection; while cacheService is null, cache actions fall back
     * to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Local (in-process) broadcast manager; the three receiver fields are null whenever they are
     * not registered, which onStart and onStop rely on.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Current phase of the paused-state blink of the elapsed-time text; flipped on each
     * blinkHelper tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each flag gates one context-menu entry in onTrackContextMenu and is checked again in
     * onContextItemSelected before acting, so both places must agree.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Screen rotation read in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Text shown in the track info dialog, filled by fillTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is pending; it is saved as
     * "GettingTrackInfo" so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Resource id of the app label, looked up once in onCreate; -1 means not looked up yet.
     */
    int appLabelResId = -1;
    private int toolbarSwatchColor;

    /**
     * Last text given to setTrackTitle. It is set even when no title view exists yet, and it is
     * saved to the instance state so the title comes back after rotation.
     */
    private String statusText;

    /**
     * Row to play once both playlist and service are ready, taken from the "AutoPlayTrack" extra;
     * -1 means none. It is consumed by refreshPlaylistList or onServiceConnected, whichever runs
     * with both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the track list is expanded by the playlist manager instead of being built
     * directly; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a progress request made before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * State carried through the set-as-sound permission steps; -1 means nothing pending.
     * pendingRingtoneType holds the playlist row index chosen in the context menu, which
     * setAsSound later takes as its trackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Result text of the last failed live-stream metadata fetch. While a request's uri equals it,
     * isNewBadHtml returns false and the fetch is skipped. Written from a task callback, hence
     * volatile.
     */
    volatile String lastBadHtml;

    /**
     * showingTrackInfo is true while the info dialog is up; trackInfoScrollY is the dialog's
     * scroll offset, captured on save and reapplied in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    private AudioCacheEntry cacheState;

    private Playlist playlist;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Default ARGB colors; applyToolbarTheme replaces them from the theme or from the palette
     * swatch.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables can
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * A swatch of -1 means no palette color; the control bar keeps its background, but the theme
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * A themeColor of -1 means resolve it from the toolbar_theme attribute; when that attribute is
     * missing the previous themeColor is kept. The result tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // tintColor falls back to themeColor unless the toolbar theme supplies a secondary color.
        this.tintColor = this.themeColor;
        int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context style = ThemeUtils.getThemedContext(this, attr);
            this.tintColor = ThemeUtils.getSecondaryColor(style, this.themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and progress state, then either builds
     * the playlist at once or asks the playlist manager to load it. Autoplay is armed from the
     * launch intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio27022_activity_title);

        // Inflates radio_controls into the music_controls stub. With NO_ID the inflated root keeps
        // the id from its own layout; if inflation returns null the stub is hidden.
        ViewStub contentStub = (ViewStub)findViewById(R.id.music_controls);
        if (contentStub != null) {
            contentStub.setLayoutResource(R.layout.radio_controls);
            contentStub.setInflatedId(ViewStub.NO_ID);
            View contentBar = contentStub.inflate();
            if (contentBar == null) {
                contentStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found; each one that exists gets this activity as its
        // click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since it is used without a null check. Fixed size
        // lets RecyclerView skip remeasuring itself when items change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        // True when a track-info fetch was pending at save time; the playlist is then loaded with
        // a max age of 0 ms instead of one day.
        boolean startedFromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startedFromNotification = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only when there is no saved state, so a rotation does not start autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, decide here how to obtain the playlist. When it is busy, its
        // result will come by broadcast, and only the flags and refresh indicator are set.
        if (!Radio27022_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio27022_track_types,
                    R.array.Radio27022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager for the saved JSON. The age limit is one day (24 × 60 × 60 ×
                // 1000 = 86,400,000 ms), or 0 when the info dialog is open or a fetch was pending.
                loadPlaylist(showingTrackInfo || startedFromNotification ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays,
                // using the saved playback order and repeat mode, with the class name as the
                // playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio27022/radio_playlist_253562_137436_27022";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio27022_track_files,
                        R.array.Radio27022_track_titles,
                        R.array.Radio27022_track_descriptions,
                        R.array.Radio27022_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistOrder();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                // Shows the list at once; autoplay waits here because audioService is normally
                // still null.
                refreshPlaylistList();
            }
        } else {
            // After recreation the flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27022_track_types, R.array.Radio27022_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio27022_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout now; onDelayedAdLoad repeats this later.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Resolves the colors from the toolbar theme until a palette swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Binds to AudioService with player type 3 and registers the three local receivers. Each
     * registration is skipped if its receiver already exists, which keeps the pairing with onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player-type extra travel with the bind intent.
            Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
            // Local broadcasts are matched against the filter's category; CATEGORY_DEFAULT is
            // added so the filter still matches if the sender adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Can refresh the UI from the audioService kept since the last connection, before the new
        // onServiceConnected arrives.
        syncPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds and unregisters, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio27022_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while the bind is still pending also cancels it, so both flags are checked.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView makes the next syncPlayerUi set the title from the service again;
        // seekBar is found again when a state broadcast needs it.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * On return to the screen the manager's last status decides the refresh: EXPANDED expands
     * again, SAVED reloads with a one-day age limit; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27022_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Cancels the metadata task before the activity goes so its callback does not show dialogs on
     * a dead screen.
     */
    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml: with lastBadHtml "x", "y"
     * gives true, "x" gives false, and null always gives false.
     */
    private boolean isNewBadHtml(final String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Formats a share line: title, then artist, album and year in parentheses, joined by ", " and
     * skipping empty parts. For example title "Song", artist "A", album "B" gives "Song (A, B)";
     * only album "B" gives "Song (B)". Remote items get their uri appended after a space; untitled
     * items use the uri alone. The text is then placed into the listening_to string, so a null
     * item still yields that string around "".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String soundTypeName(int ringtoneType) {
        int typeNameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes =  R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes =  R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes =  R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameRes);
    }

    /**
     * False when the service is unbound or there is no playlist; otherwise it asks
     * Playlist.isSameAs whether the service holds this list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Applies the mode to the service, to the local playlist and to preferences, in that order.
     * The name is stored under "REPEAT_MODE" so getRepeatMode can rebuild it with valueOf; commit
     * writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be a different
     * object, then stores the enum name under "PLAYLIST_MODE" for getPlaylistOrder.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, final String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause only when isActive is true and the service is on this playlist; in every other
     * case play is shown. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean playing = false;
        if (isActive && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText first, so it is kept and saved even when the view cannot be
     * found yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String seconds) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(seconds);
        }
    }

    /**
     * On API 23 and later, changing system sounds requires the WRITE_SETTINGS grant; earlier
     * versions always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * First step of the set-as-sound flow when writing settings is not allowed: stores the
     * request, asks the user, and on OK opens the system screen for this app, whose return lands
     * in onActivityResult. Negative, back and cancel all clear the pending state.
     */
    private void requestWriteSettings(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri selects this app's entry on the
                                // manage-write-settings screen.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE).
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener handler,
                                  DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * After the write-settings screen closes, permission is checked again. If granted and a
     * request is pending, the flow continues into requestSetSound for the storage permission;
     * otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestSetSound(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Keeps share as an always-visible action only when shareVisible is set. The refresh item's
     * reference is kept for showRefreshAction, and progress requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Read only in onCreateOptionsMenu.
     */
    private boolean shareVisible = false;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. Unhandled items, the shuffle items included after their mode
     * is set, go on to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the list is rebuilt by a fresh expansion.
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            }
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and adding the uri for remote items. Otherwise
                // it comes from the playlist's current row, with the app name as the last
                // fallback.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppLabel.getAppName(this, appLabelResId));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent to the service class instead of a direct call, so
                    // it goes through the service's own command handling.
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Play hands this playlist to the service and starts the PLAY action at the current index, or
     * 0 without a playlist. Prev and next go to the service only while it plays this list;
     * otherwise they move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not on this list, only the local cursor moves and no audio
            // starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The saved order decides the toggle, so SEQUENTIAL becomes SHUFFLE and anything else
            // becomes SEQUENTIAL.
            if (getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; without a
            // playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it writes the stored fields
     * into the view, hiding heading, divider and text of each empty field. For the progress dialog
     * it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of leaving the
                        // row blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, so it runs after the
                            // ScrollView has been laid out with the new description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams fetch station metadata unless their uri matches the last failed fetch,
            // in which case empty info is shown at once. Other items read tag info from an asset
            // descriptor or from the stream uri.
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                                @Override
                                public void onLoaded(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                    lastBadHtml = null;
                                }

                                @Override
                                public void onError(String object, int code) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    if (object instanceof String) {
                                        lastBadHtml = (String) object;
                                    }
                                }

                                public void onCancelled() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        DialogCallback callback = new DialogCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo audioInfo) {
                                // A null result is treated as an error, which closes the progress
                                // dialog without showing info.
                                if (audioInfo == null) {
                                    onError(null);
                                    return;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public void onError(Object object) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }

                            public void onCancelled() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        };
                        // Asset items are opened through AssetManager and passed to the task as a
                        // file descriptor; other items are passed by uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            AssetManager assets = getAssets();
                            try {
                                String uri = item.uri;
                                // playlist must be non-null here. A non-empty folder is
                                // prefixed, e.g. folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = assets.openFd(uri);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; the removal is posted so it does not
                    // run inside dialog preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread swaps the progress dialog
     * for the info dialog with its scroll reset to 0.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running task without cancelling it.
     */
    void removeProgressDialog() {
        trackInfoTask = null;
    }

    /**
     * Resets the info dialog's scroll offset so the next dialog opens at the top.
     */
    void removePreviousDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending item so a later save does not restart the fetch.
     */
    void saveTrackInfoState() {
        trackInfoItem = null;
    }

    /**
     * Station info that is not the ShoutcastInfo.empty() object (compared by reference) extends
     * the title with the current song after two line breaks, and builds a status block of online
     * state, listeners, peak, max and bitrate. Artist, album and year are set to "", so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastString;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : item.title;
            shoutcastString = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so any base-class handling of this hint does not run here.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Private preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; the list position uses
     * getPreferences instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins. Without one the order comes from the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaylistOrder() {
        String savedOrder = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder playbackOrder = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Defaults to OFF when nothing is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first fully visible row (-1, when none is fully visible, becomes 0), plus the
     * playlist's state name and current index. playlist.playerState must be non-null, since name()
     * is called on it.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playerState;
                        editor.putString("playerState", playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps in the new playlist, then scrolls to the
     * saved row and settles any pending autoplay.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed for each of the adapter's first three arguments; each row
            // uses the radio27022 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio27022));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The auto-play request is consumed here, whether or not it plays. It plays only while
            // the service is stopped, or paused on a different playlist. With the service still
            // unbound, onServiceConnected handles it instead.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so a track
                // already playing or paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service finds it when it runs.
     */
    private void savePlaylist() {
        String filename = "Radio27022_playlist.json";
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.SAVE",
                null,
                this, Radio27022_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        Radio27022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file if it is younger than the given age in ms; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long playlistTimeToLive) {
        String filename = "Radio27022_playlist.json";
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.LOAD",
                null,
                this, Radio27022_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistTimeToLive);
        startService(intent);
    }

    /**
     * Puts an empty automatic playlist with the saved order and repeat OFF into the manager,
     * passes the four resource array ids, asks it to save after expanding, and shows progress
     * until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        String filename = "Radio27022_playlist.json";
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio27022_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio27022/radio_playlist_253562_137436_27022";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playbackOrder = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio27022_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27022_track_files);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27022_track_titles);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27022_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27022_track_types);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu can expand it.
     */
    private void showRefreshAction() {
        boolean showingIndicator;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showingIndicator = false;
        } else {
            showingIndicator = true;
        }
        this.startProgressWhenReady = showingIndicator;
    }

    /**
     * Collapses the indicator if the item exists and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the mapped file exists
     * on disk.
     */
    private boolean isCachedFileValid(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles cache entries with files on disk and with the service's playback state off the
     * main thread. owner must be set before execute. The Boolean result tells onPostExecute
     * whether any entry changed and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio27022 owner;
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean dirty = false;
            final Playlist playlist = owner.playlist;
            if (playlist == null || owner.cacheService == null) {
                return new Boolean(dirty);
            }
            boolean networkAllowed = NetworkUtils.isCacheEnabled();
            boolean queueAllowed = NetworkUtils.isAvailable();
            // With a service, entries also get playback states. Without one, only the downloaded
            // flags are fixed.
            if (owner.audioService != null) {
                // Only get the current item if the owner's playlist is the same as
                // the audio service's playlist
                boolean sameAsAudioService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // AudioItem.empty() stands for "no current item" when the service is on another
                // list, so no row is marked as playing.
                AudioItem currentItem = sameAsAudioService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int size = owner.playlist.size();
                // isCancelled is checked on each pass, so the cancel in onStop ends the scan
                // early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean sameAsCurrentItem = item.isSameAs(currentItem);
                        if (owner.cacheService.isPresent(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A downloaded entry loses its flag when caching is off or its
                                // file is gone.
                                if (!(networkAllowed && owner.isCachedFileValid(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAllowed && owner.isCachedFileValid(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued, downloadable, non-live items are handed to the cache again
                            // when the network is available. PLAYING or STREAMING marks on rows
                            // the service is not playing become STOPPED.
                            if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameAsAudioService || !sameAsCurrentItem)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED; when the
                        // service is neither playing nor paused the row is skipped without marking
                        // a change.
                        if (sameAsAudioService && sameAsCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            dirty = true;
                        }
                    }
                }
            } else {
                int size = owner.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (owner.cacheService.isPresent(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Valid downloaded entries, and entries in any state other than
                                // DOWNLOADED, are skipped without marking a change.
                                if (networkAllowed && owner.isCachedFileValid(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAllowed && owner.isCachedFileValid(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            dirty = true;
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }
        @Override
        protected void onPostExecute(Object oDirty) {
            Boolean bDirty = (Boolean)oDirty;
            if (!isCancelled() && bDirty) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Hands a freshly loaded list to the service. If the service's list does not match but is the
     * same playlist, the current row is carried over. If it is another playlist, the service is
     * left untouched. For example, with the service's index -1 and its current item X at row 5 of
     * the new list, the new list is set to 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only when its row holds the service's current
                    // item; otherwise the item is searched for, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is on this playlist. It sets the title when no title view is
     * held, shows the position (-1 shows "0:00"), starts the 1 s progress loop while playing, and
     * sets play or pause.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            boolean active = audioService.hasTrack();
            if (active) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String positionText = "0:00";
                if (seekPosition != -1) {
                    positionText = TimeFormatter.format(seekPosition);
                }
                setTimeText(positionText);
                // timeCurrentView is non-null only after setTimeText has found it, which the line
                // above just did.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Empty messages are ignored; the shared toast's text is replaced and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connect it adopts the service, refreshes the UI and starts the blink when paused. The
     * service's non-empty list replaces the local one if it is the same playlist, so both share
     * one object; an empty service gets this list. Then autoplay runs regardless of what the
     * service is doing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            showsElapsedTime();

            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();
                // An explicit row wins over autoPlayPending, and the early return skips the second
                // branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag drops; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes update
     * buttons, time, blink and title, then redraw the rows; position, text and error broadcasts
     * update only the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown, so senders must always
                // include a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title when playback stops, unless it already shows the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        showsArtwork();
                        showsElapsedTime();
                        // syncPlayerUi restarts the 1 s progress loop for the new playback.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            // Blinking the elapsed time marks the paused state; other states stop
                            // it and leave the time visible.
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    showsElapsedTime();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A text arriving while the service
                // is stopped is blanked unless the placeholder is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState serviceState = audioService.getState();
                    if (serviceState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Takes results from the playlist manager. Loaded and expanded lists replace the local
     * playlist with the saved order and repeat mode, are synced into the service and shown.
     * NOT_LOADED starts a fresh expansion; among errors only ERROR_EXPANDING stops the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service without a list counts as the same.
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistOrder();
                Playlist list = Radio27022_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    // Writes the adopted list back through the manager.
                    savePlaylist();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsArtwork();
                    showsElapsedTime();
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (missing or too old), so the list is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistOrder();
                Playlist list = Radio27022_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // Progress stops whether or not the manager returned a list.
                hideRefreshAction();

            } else if (!"com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time text between visible and invisible; started on Paused and
     * stopped on other states and in onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service and re-posts itself every 1000 ms only while
     * the service is playing, so the loop ends when playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    showsElapsedTime();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };

    /**
     * Builds the row menu only for a valid index, with the row index as each item's id. Ringtone
     * also needs telephony; notification, alarm and share depend only on their flags.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(AUDIO_INFO_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_SOUND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(SET_ALARM_SOUND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_TRACK_TITLE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Negative indices, meaning no row, are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then asks the service to play that row with autoplay off. Nothing
     * is sent unless the adapter has an item at the index and audioService is set. When the
     * service reference outlived its binding, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next syncPlayerUi to fetch the new title from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Second step of the set-as-sound flow: storage permission. With it granted, the request code
     * picks the sound type and the stored row index goes to setAsSound. Without it, the request is
     * made, after a rationale dialog when Android asks for one, and its answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestSetSound(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode (1, 2 or 3) doubles as the permission
                                        // request code, so the result can be mapped back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio27022.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (pendingRequestCode) {
                case SET_RINGTONE_CONTEXT_GROUP: {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_CONTEXT_GROUP: {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_CONTEXT_GROUP: {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestSetSound and set the sound only if the first result is
     * granted; other codes go to the base class. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_CONTEXT_GROUP: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_CONTEXT_GROUP: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_CONTEXT_GROUP: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Devices with a phone radio report a type other than PHONE_TYPE_NONE; without a
     * TelephonyManager the device is assumed to have one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Refuses when external storage is not mounted, when the item is a live stream, or when
     * setting a ringtone on a device without telephony, each with a toast. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the playlist row, and -1 goes straight to the base class. Each group runs its
     * action on that row; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case PLAYLIST_ROW_CONTEXT_GROUP:
            case PLAY_TRACK_CONTEXT_GROUP: {
                playTrack(selectedIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case SET_RINGTONE_CONTEXT_GROUP: {
                // Write-settings is checked before storage permission; either path ends in
                // setAsSound once both are granted.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(SET_RINGTONE_CONTEXT_GROUP, selectedIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_CONTEXT_GROUP, selectedIndex);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_CONTEXT_GROUP: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(SET_NOTIFICATION_SOUND_CONTEXT_GROUP, selectedIndex);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_SOUND_CONTEXT_GROUP, selectedIndex);
                    }
                }
                break;
            }
            case SET_ALARM_SOUND_CONTEXT_GROUP: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(SET_ALARM_SOUND_CONTEXT_GROUP, selectedIndex);
                    } else {
                        requestWriteSettings(SET_ALARM_SOUND_CONTEXT_GROUP, selectedIndex);
                    }
                }
                break;
            }
            case SHARE_TRACK_TITLE_CONTEXT_GROUP: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String listeningTo = "";
                    // Shares the chosen row's text, or toasts when the playlist or the item is
                    // missing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppLabel.getAppName(this, appLabelResId));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case AUDIO_INFO_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog, which reads trackInfoItem
                        // when the progress dialog is shown.
                        trackInfoItem = item1;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case QUEUE_DOWNLOAD_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // A bound cache is called directly; otherwise a DOWNLOAD intent with
                            // autoplay off reaches the cache service.
                            if (cacheService != null) {
                                cacheService.downloadFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_CONTEXT_GROUP: {
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Builds a PLAY intent for the row and wraps it in a PendingIntent,
                            // which the cache fires after the download finishes. A fresh
                            // NotificationIds code is used for each PendingIntent so Android does
                            // not reuse an earlier one with equal extras.
                            int requestCode = NotificationIds.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", selectedIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX", Radio27022_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", title);
                            }

                            // The load intent travels with the play intent, so the saved playlist
                            // can be loaded when the download completes.
                            Intent loadPlaylistIntent = Radio27022_PlaylistManager.createLoadIntent(this, "Radio27022_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                    NotificationIds.nextId(),
                                    loadPlaylistIntent,
                                    0);
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case PAUSE_CONTEXT_GROUP: {
                // Pause and stop act only when the row is the service's current row on this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAudioIntent);
                }
                break;
            }
            case STOP_CONTEXT_GROUP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                break;
            }
            case DELETE_FROM_CACHE_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case RESET_DOWNLOAD_CONTEXT_GROUP: {
                // The current row also has its playback reset before its download progress goes to
                // 0; other rows only get the progress reset, and only when the cache is bound.
                // Rows are redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            String filename = playlist.getItemUri(selectedIndex);
                            cacheService.setDownloadProgress(filename, 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            String filename = playlist.getItemUri(selectedIndex);
                            cacheService.setDownloadProgress(filename, 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * On connect the cache file is selected before the station file is loaded, so the load reads
     * into the selected cache; disconnect clears the bound flag and cached state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            String cacheFilename = "audio_cache.dat";
            cacheService.selectFile(cacheFilename);
            String serverFilename = "Radio27022_cache.dat";
            cacheService.requestLoad(serverFilename);
            usesAudioCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
            usesAudioCache();
        }
    };

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. The progress dialog's cancel stops the running
     * task and removes the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this) ;
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null) ;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs; removeDialog discards the cached
                        // dialog so onCreateDialog runs again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    // Fixed feature switches for this player screen.
    private static boolean showsArtwork() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(usesAudioCache()) call in this class passes false.
     */
    private static boolean usesAudioCache() {
        return false;
    }
}

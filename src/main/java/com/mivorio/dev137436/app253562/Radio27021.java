/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, download and set-sound requests as intents to a bound
 * AudioService, AudioCacheService and SetRingtoneService. Loading and expanding the list from
 * resource arrays is handed to Radio27021_PlaylistManager. Its results return as local broadcasts,
 * which PlaylistManagerReceiver uses to swap in the new list, sync it to the audio service and
 * refresh the adapter. Playback state returns through AudioServiceReceiver and drives the play and
 * pause buttons, the time text and a blinking time display while paused. Track info is fetched on
 * background tasks behind managed dialogs 3 (progress) and 2 (result), and its fields are saved
 * across recreation. Service binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as both the track-click and the
 * context-menu listener for the PlaylistAdapter, which receives this activity three times in
 * setupList. Context menu entries carry the list position as item id and an action code as group
 * id, and onContextItemSelected decodes that pair.
 */
public class Radio27021 extends MivorioActivity
                   implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Both are set in onCreate before any playlist work. layoutManager is what saveListIndex reads
     * and setupList scrolls, so the saved "listIndex" preference is a RecyclerView adapter
     * position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the toolbar background swatch once onToolbarSwatchReady receives one other than -1. It
     * is painted onto the music_controls layout so the player bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * -1 marks "not resolved yet"; onCreate fills it once from AppLabel. The share paths pass it
     * to AppLabel.getAppName for the fallback text when no track title is available.
     */
    int appLabelResId = -1;

    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about the "material" key each time the base class needs to know whether a parent screen can
     * be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog. onSaveInstanceState also reads its scroll view to remember how far the
     * description had been scrolled.
     */
    private View trackInfoView;

    /**
     * The list this screen shows. It can be replaced wholesale by playlist manager broadcasts or
     * by the service's own copy in onServiceConnected, so code reads the field each time instead
     * of keeping a local copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;

    /**
     * Mirror of the text last put into the track title view, kept even when the view is missing.
     * onSaveInstanceState saves it, and the receiver compares it against the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A set-sound request parked while permission dialogs or the system write-settings screen are
     * open. pendingType is the context group (1 ringtone, 2 notification, 3 alarm) and pendingItem
     * the list position; -1 in either means no request is waiting.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;

    /**
     * Reused by showToast so that quick successive shuffle or repeat changes replace the visible
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Refresh menu item, kept only while needRefreshAction is true. updateRefreshProgress and
     * stopRefreshProgress expand and collapse its action view, and while it is null they fall back
     * to the startProgressWhenReady flag.
     */
    private MenuItem refreshItem;

    /**
     * Overwritten from PodcastPreferences on every onStart, so the initial STREAM value only
     * applies before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu, and whether share sits in the toolbar as an action; each starts false.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    /**
     * Created on the thread that builds the activity. Runnables posted to it from background fetch
     * callbacks therefore run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate, or left at -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Track info dialog contents. showTrackInfo writes them, onSaveInstanceState saves them and
     * onCreate reads them back, so a recreated activity can redraw the dialog without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Background fetch currently running for dialog 3, or null. The progress dialog's cancel
     * listener and onDestroy cancel it, and the fetch callbacks null it when they finish.
     */
    MetadataTask metadataTask;
    /**
     * URL whose last fetch produced an HTML error. It is written from fetch callbacks and read on
     * the UI thread, hence volatile. isNewHtml compares against it so a live stream that failed
     * this way is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible. The OK button and cancel clear it, and
     * onPrepareDialog refuses to fill the dialog while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * during the teardown that follows a configuration change.
     */
    private boolean retainingInstance;
    
    /**
     * needRefreshAction decides whether the refresh item survives onCreateOptionsMenu.
     * startProgressWhenReady remembers a progress request made before that menu item existed. Both
     * are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Whether the track resources can be expanded by the playlist manager. When true, the list
     * comes from the manager's broadcasts; otherwise onCreate builds it synchronously.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a service and a list are available. It is cleared
     * in onCreate and after use in onServiceConnected and setupList.
     */
    private boolean autoPlayFirst;

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio27021_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray( R.array.activity_000_classes ); }

    /**
     * Delegates to the shared static checker with the "material" key; the result is whatever that
     * checker reports for this activity.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * audio_main must supply the music_controls stub, the recycler, the content ad layout and the
     * player views that onCreate and the update methods look up.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Persists the list scroll position and the current track before the activity can be killed.
     * Resetting retainingInstance here clears a flag left by an earlier configuration change,
     * since onPause comes before the next onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Only flags the configuration change; the retained object is the base class's result
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen in a fixed order: controls and list views first, then restored dialog and
     * refresh state, then the intent's auto-play request. The playlist follows, from resources or
     * via the manager service, and finally the volume stream, ad, rotation and control colors.
     * Service binding is left to onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio27021_activity_title );

        // The controls stub is replaced by radio_controls. NO_ID keeps whatever id the inflated
        // root declares, and if inflation yields nothing the stub is hidden so the bar takes no
        // space.
        ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls );
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource( R.layout.radio_controls );
            controlsStub.setInflatedId( View.NO_ID );
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility( View.GONE );
            }
        }

        // Each button is looked up only when not already held, then wired to onClick. A layout
        // lacking one of them just leaves that control inactive.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if (playButton != null)
        {
            playButton.setOnClickListener( this );
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener( this );
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener( this );
        }

        // The recycler is used without a null check, so the layout must contain it. Fixed size
        // lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            appLabelResId = AppLabel.getLabelRes( this );
        }

        // Get restored properties.
        boolean isInFront = false;
        // Restored state. isInFront becomes true when the track info dialog was showing or a fetch
        // was in flight (a saved trackInfoItem). Below, it selects a cache age of 0 for the
        // playlist load.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            isInFront = showingTrackInfo;

            // The key must stay identical to the one written in onSaveInstanceState, spelling
            // included.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            isInFront = isInFront || trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Pushed through setTrackTitle so the title view is refilled immediately, before any
            // service state arrives.
            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null)
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Get intent properties.
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start; after recreation the saved state wins, so a
        // rotation does not replay the requested track. -1 means no request.
        if (intent != null)
        {
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            }
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayFirst = false;

        // Setup list, loading from cache.
        if (! Radio27021_PlaylistManager.isLoading( this ))
        {
            // Reached when the manager is not already loading. isExpandable checks the type and
            // file resource arrays. When expandable, the list is requested asynchronously and
            // arrives in PlaylistManagerReceiver, so this.playlist stays null until then.
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio27021_track_types, R.array.Radio27021_track_files );
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // If showing or returning from track info, prefer the old cached data.
                long maxAge = (showingTrackInfo || isInFront) ? 0L : 1L * 86400000L; // milliseconds
                loadPlaylist( maxAge );
            }
            else
            {
                // Not expandable: the list is built here from the four resource arrays, with the
                // saved playback order and repeat mode, and the adapter is set up at once. The id
                // is the class name, the same id expandPlaylist gives its template, so lists from
                // both paths can be compared with isSameAs.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio27021/radio_playlist_253562_137436_27021";
                Playlist.PlaylistExpander tracks = expander.addTracks( this,
                              R.array.Radio27021_track_files,
                              R.array.Radio27021_track_titles,
                              R.array.Radio27021_track_descriptions,
                              R.array.Radio27021_track_types );
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();

                setupList();
            }
        }
        else
        {
            // Manager already busy. Expandability is recomputed only on a fresh start; after
            // recreation the restored values of playlistExpandable and needRefreshAction are kept.
            if (savedInstanceState == null)
            {
                // Check whether the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio27021_track_types, R.array.Radio27021_track_files );
                needRefreshAction = playlistExpandable;
            }

            // Playlist reloading. May be saving or expanding.
            if (Radio27021_PlaylistManager.isExpanding( this ))
            {
                // Expansion is in progress, so the refresh spinner is requested. The menu usually
                // does not exist yet; in that case updateRefreshProgress only sets
                // startProgressWhenReady for onCreateOptionsMenu to pick up.
                updateRefreshProgress();
            }
        }

        // make audio slider change volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Volume keys were routed to the music stream just above. The content ad is then loaded
        // into contentAdLayout, and onDelayedAdLoad repeats this load later.
        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the title color from the toolbar theme, since no
        // toolbar swatch is known yet.
        applyToolbarColors( -1 );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Managed dialogs: 2 is the track info result and 3 the indeterminate "getting track info"
     * progress. Each is created once per id and reused until removeDialog; onPrepareDialog does
     * the per-show work.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from( this );
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            // Clearing the flag on OK or cancel keeps a later save and restore
                            // from reopening the dialog.
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
                // the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
                // fetch. When no task is held, cancelling does nothing further.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog( id );
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2, copies the track info fields into the dialog. For id 3, starts the background
     * fetch, whose callbacks close dialog 3 and open dialog 2 through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists;
            // otherwise the dialog keeps its previous contents.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
            if (titleText != null)
            {
                // A null or empty title falls back to the track_has_no_title string rather than
                // leaving the line blank.
                titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
                                          ? trackInfoTitle
                                          : getString( R.string.track_has_no_title ) );
            }

            View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
            View artistLine = trackInfoView.findViewById( R.id.artist_line );
            TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
            // Each optional section (artist, album, year, shoutcast, description) follows one
            // rule: a non-empty value shows its heading, divider and text, while null or "" hides
            // all three. showTrackInfo sets artist, album and year to "", so after a fetch those
            // three stay hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility( View.VISIBLE );
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility( View.VISIBLE );
                }
                if (artistText != null)
                {
                    artistText.setText( trackInfoArtist );
                    artistText.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility( View.GONE );
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility( View.GONE );
                }
                if (artistText != null)
                {
                    artistText.setVisibility( View.GONE );
                }
            }

            View albumHeading = trackInfoView.findViewById( R.id.album_heading );
            View albumLine = trackInfoView.findViewById( R.id.album_line );
            TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility( View.VISIBLE );
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility( View.VISIBLE );
                }
                if (albumText != null)
                {
                    albumText.setText( trackInfoAlbum );
                    albumText.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility( View.GONE );
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility( View.GONE );
                }
                if (albumText != null)
                {
                    albumText.setVisibility( View.GONE );
                }
            }

            View yearHeading = trackInfoView.findViewById( R.id.year_heading );
            View yearLine = trackInfoView.findViewById( R.id.year_line );
            TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility( View.VISIBLE );
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility( View.VISIBLE );
                }
                if (yearText != null)
                {
                    yearText.setText( trackInfoYear );
                    yearText.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility( View.GONE );
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility( View.GONE );
                }
                if (yearText != null)
                {
                    yearText.setVisibility( View.GONE );
                }
            }

            View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
            View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
            TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility( View.VISIBLE );
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility( View.VISIBLE );
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText( trackInfoShoutcast );
                    shoutcastText.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility( View.GONE );
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility( View.GONE );
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility( View.GONE );
                }
            }

            View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
            View descriptionLine = trackInfoView.findViewById( R.id.description_line );
            TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility( View.VISIBLE );
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility( View.VISIBLE );
                }
                if (descriptionText != null)
                {
                    descriptionText.setText( trackInfoDescription );
                    descriptionText.setVisibility( View.VISIBLE );

                    // The scroll is posted so it runs after the dialog lays out the new text;
                    // scrolling before layout would be limited by the old content height. It
                    // happens only when there is a description to scroll.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                    if (scroll != null)
                    {
                        scroll.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility( View.GONE );
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility( View.GONE );
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if (id == 3)
        {
            // Get the track info on a background thread.
            final AudioItem item = trackInfoItem;
            // A null trackInfoItem means there is nothing to fetch; the else branch at the end
            // shows a toast and removes the progress dialog.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams are fetched only when their URL differs from lastBadHtml. A
                    // stream whose last fetch returned bad HTML goes straight to showTrackInfo
                    // with empty shoutcast info.
                    if (isNewHtml( item.uri ))
                    {
                        // The callbacks capture the final item rather than the field, because
                        // showTrackInfo and the error paths clear trackInfoItem before the
                        // callbacks are done.
                        trackInfoItem = item;

                        // Kick off the background thread that will load the metadata
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback()
                        {
                            @Override
                            public void onLoaded( ShoutcastInfo info )
                            {
                                showTrackInfo( item, info );
                            }

                            // Only an error for this item's own URL is remembered, so a callback
                            // carrying another URL cannot block refetching of this one.
                            public void onHtmlError( String url, String html )
                            {
                                if (url != null && html != null && url.equals( item.uri ))
                                {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onError( String error, int code )
                            {
                                // Any code other than -2 passes the error text to onHtmlError as
                                // both arguments, which stores it only if that text equals
                                // item.uri. The task fields are cleared before posting, so a later
                                // cancel of dialog 3 finds nothing to cancel.
                                if (code != -2)
                                {
                                    onHtmlError( error, error );
                                }
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    final String s = getString( R.string.error_getting_track_info, error );
                                    // The toast and dialog removal are posted to the UI-thread
                                    // handler, since this callback may arrive on the task's
                                    // thread.
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText( Radio27021.this, s, Toast.LENGTH_LONG ).show();
                                            removeDialog( 3 );
                                        }
                                    } );
                                }
                            }
                        };

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask( callback );
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute( new String[] { item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, ShoutcastInfo.empty() );
                    }
                }
                else
                {
                    // Non-live items use the TrackInfo callback. A null result becomes an error
                    // named after the URI. Any other result opens the dialog with
                    // ShoutcastInfo.empty(), so it shows the item's own title and description.
                    trackInfoItem = item;

                    DialogCallback callback = new DialogCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded( TrackInfo info )
                        {
                            if (info == null)
                            {
                                onError( item.uri );
                                return;
                            }
                            showTrackInfo( item, ShoutcastInfo.empty() );
                        }

                        public void onError( String error )
                        {
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                final String s = getString( R.string.error_getting_track_info, error );
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText( Radio27021.this, s, Toast.LENGTH_LONG ).show();
                                        removeDialog( 3 );
                                    }
                                } );
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when one is set; for folder "radio" and uri "a.mp3" the asset opened
                    // is "radio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
                        metadataTask = assetInfoTask;

                        try
                        {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals( folder ))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch below still opens the dialog with the basic
                            // item info instead of showing an error.
                            assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo( item, ShoutcastInfo.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        // Any other item is treated as a URL and read by StreamInfoTask.
                        StreamInfoTask urlInfoTask = new StreamInfoTask( callback );
                        metadataTask = urlInfoTask;
                        urlInfoTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else
            {
                // No item to describe: show a toast and remove the progress dialog on the UI
                // thread.
                if (handler != null)
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText( Radio27021.this, R.string.no_track_info_available, Toast.LENGTH_LONG ).show();
                            removeDialog( 3 );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The running fetch is interrupted and item references are dropped before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Keys mirror the reads in onCreate. "GettingTrackInfo" is written only while a fetch is
     * pending, so a restore reads null otherwise. The scroll offset is taken from the dialog only
     * while it is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if (trackInfoItem != null)
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById( R.id.scrollview );
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    /**
     * Share becomes an always-visible action when showShareAction is set and is removed otherwise;
     * refresh is kept only when needRefreshAction is true. A spinner requested before the menu
     * existed starts here, since refreshItem is finally available.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.radio_list_options_menu, menu );

        if (showShareAction)
        {
            MenuItem share = menu.findItem( R.id.share );
            if (share != null)
            {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (share != null)
                {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem( R.id.refresh );
            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The final result comes from the base class's three-argument overload, which receives the
        // already trimmed menu.
        return super.onCreateOptionsMenu( mi, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * handled stays true for items fully processed here; false hands the item to the base class.
     * Shuffle items are applied here and still passed on, and repeat items go to the base class
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Only reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
            {
                String message = getString( R.string.no_current_track );
                Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                break;
            }

            // Stop is sent as an intent to the service class rather than as a direct call, so the
            // service handles it through its normal start path.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent toService = new Intent( audioService.getStopAction(), null, context, audioService.getClass() );
                    startService( toService );
                }
                break;
            }

            // Share text is chosen in order: first the service's now-playing title (when it is not
            // the no_track text) plus the URI of a remote current item; else the local list's
            // current item; else "listening to" the app name. For title "Song" and a remote item,
            // the text is listening_to("Song"), a space, then the item's URI.
            case R.id.share:
            {
                String txt = "";

                // Try to use any available text information to build the share message.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ))
                    {
                        txt = getString( R.string.listening_to, title );
                    }

                    // For remote items, include the URL.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (txt.length() > 0) { txt += " "; }
                        txt += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    txt = getListeningToText( playlist.getCurrentItem() );
                }

                if (txt.length() == 0)
                {
                    // Fall back to a default message.
                    String shortTitle = AppLabel.getAppName( this, appLabelResId );
                    txt = getString( R.string.listening_to, shortTitle );
                }

                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, txt );
                startActivity( intent );

                break;
            }

            // Refresh saves the scroll position first, then re-runs the expander. The spinner
            // shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
            {
                // Save list position before expanding.
                saveListIndex();

                // Re-run the expander.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_on:
            {
                applyPlaybackOrder( Playlist.PlaybackOrder.SHUFFLE, null );
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                applyPlaybackOrder( Playlist.PlaybackOrder.SEQUENTIAL, null );
                handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected( item );
    }

    @Override
    public void onClick( View view )
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play needs a bound service. The local list is handed over first, so the TRACK_INDEX
            // extra (the list's current index, or 0 without a list) refers to the list the service
            // will play.
            if (audioService != null)
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;

                Intent toService = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                toService.putExtra( "com.mivorio.dev137436.app253562.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );
                toService.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3 );
                startService( toService );

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, previous and next go to the service.
            // Otherwise only the local selection moves, and the list is redrawn to show it.
            if (isPlayingPlaylist())
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if (playlist != null)
            {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles shuffle. Any order other than SEQUENTIAL switches to SEQUENTIAL, including
            // null when no preference, list or service supplies one.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                applyPlaybackOrder( Playlist.PlaybackOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                applyPlaybackOrder( Playlist.PlaybackOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
            {
                case OFF:
                {
                    applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                }
                case ONE_TRACK:
                {
                    applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                }
                case ALL_TRACKS:
                {
                    applyRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id the action, as set in onTrackContextMenu
     * for groups 6 and 1 to 4; groups 11 to 19 are decoded with the same position-as-id
     * convention. An item id of -1 means a non-track item, which goes to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6:
            {
                // Track info.
                if (playlist != null)
                {
                    // The item is stored for onPrepareDialog(3), which reads trackInfoItem to
                    // decide what to fetch.
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }
                return true;
            }

            case 1:
            {
                // Setting a sound needs WRITE_SETTINGS first. When it is missing,
                // requestWriteSettings parks the request and onActivityResult resumes it after the
                // settings screen returns. Groups 2 and 3 below follow the same path.
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission( 1, position );
                    }
                    else
                    {
                        requestWriteSettings( 1, position );
                    }
                }
                return true;
            }

            case 2:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission( 2, position );
                    }
                    else
                    {
                        requestWriteSettings( 2, position );
                    }
                }
                return true;
            }

            case 3:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission( 3, position );
                    }
                    else
                    {
                        requestWriteSettings( 3, position );
                    }
                }
                return true;
            }

            case 4:
            {
                // Shares a text built from the selected item; an item with no usable text falls
                // back to the app name. A missing list or item only shows a toast.
                if (showShareMenu)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if (audioItem != null)
                        {
                            String txt = getListeningToText( audioItem );
                            if (txt.length() == 0)
                            {
                                txt = getString( R.string.listening_to, AppLabel.getAppName( this, appLabelResId ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, txt );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if (intent != null)
                    {
                        startActivity( intent );
                    }
                }
                return true;
            }

            case 11:
            {
                // Download and play when done.
                if (playlist != null)
                {
                    // Download then play, for downloadable non-live items only. A PLAY intent for
                    // AudioService is wrapped in a PendingIntent that the cache service receives
                    // with the download. A pending LOAD intent for the playlist manager travels
                    // inside it as an extra, together with the list id and the manager's action
                    // prefix.
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from NotificationIds keep these PendingIntents
                        // distinct from earlier ones for other tracks. PendingIntents with the
                        // same request code and equivalent intents would be matched with each
                        // other.
                        int requestCode = NotificationIds.nextId();
                        String title = audioItem.title;

                        Intent playIntent = new Intent( "com.mivorio.dev137436.app253562.audio.action.PLAY", null, this,
                            AudioService.class );
                        playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position );
                        playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3 );
                        playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", playlist.id );
                        playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio27021_PlaylistManager.getActionPrefix() );
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.TITLE", title );
                        }

                        Intent loadIntent = Radio27021_PlaylistManager.createLoadIntent( this, "Radio27021_playlist.json" );
                        playIntent.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, NotificationIds.nextId(), loadIntent, 0 ) );

                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if (autoplayIntent == null)
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request goes out as a DOWNLOAD intent carrying the
                        // URI, the autoplay flag and the autoplay PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download( audioItem.uri, false, true, autoplayIntent );
                        }
                        else
                        {
                            Intent download = new Intent( "com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                            download.putExtra( "com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri );
                            download.putExtra( "com.mivorio.dev137436.app253562.extra.AUTOPLAY", true );
                            download.putExtra( "com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", autoplayIntent );
                            startService( download );
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12:
            {
                // Download only.
                if (playlist != null)
                {
                    // Download only: same eligibility as above, with autoplay false. A bound cache
                    // service is called directly and the method returns early.
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile( audioItem.uri );
                            return true;
                        }

                        Intent download = new Intent( "com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                        download.putExtra( "com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri );
                        download.putExtra( "com.mivorio.dev137436.app253562.extra.AUTOPLAY", false );
                        startService( download );
                    }
                }
                return true;
            }

            case 13:
            {
                // Cancel download.
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling works only through a bound cache service; without one, the
                    // selection is ignored.
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                return true;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the selected position.
                playTrack( position );

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                // Pause and stop act only when this list is the service's and the position is its
                // current track, so a menu on another row cannot pause the playing one. Autoplay
                // is turned off before the intent is sent.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                return true;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                return true;
            }

            case 18:
            {
                // Reset: for the current track, both playback and download progress are reset. For
                // other rows only the progress is zeroed, and only with a bound cache service. The
                // list is redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress( playlist.getItemUri( position ), 0 );
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress( playlist.getItemUri( position ), 0 );
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete the cached file.
                if (playlist != null)
                {
                    // Deletion goes through the bound cache service when available, otherwise
                    // through a DELETE intent carrying the URI.
                    AudioItem audioItem = playlist.getItem( position );
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile( audioItem.uri );
                            return true;
                        }

                        Intent delete = new Intent( "com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class );
                        delete.putExtra( "com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri );
                        startService( delete );
                    }
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected( item );
            }
        }
    }

    /**
     * A bgcolor of -1 leaves the controls background untouched. The text color is applied either
     * way, and -1 there makes applyToolbarColors use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textColor)
    {
        // Use the toolbar colors for the music controls.
        if (bgcolor != -1)
        {
            toolbarColor = bgcolor;
            LinearLayout musicLayout = (LinearLayout)findViewById( R.id.music_controls );
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColors( textColor );
    }

    /**
     * Toggled on every blinker tick: the runnable flips the time view between visible and
     * invisible, so two ticks make one blink. Wherever the blinker is stopped, the view is then
     * forced visible.
     */
    private boolean blinkVisible = false;

    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                int vis = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility( vis );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Refreshes the position display and re-posts itself after 1000 ms only while the service
     * reports playing, so the chain ends by itself once playback pauses or stops. A position of -1
     * shows "0:00".
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Full player with seekbar and time display.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress( pos );
                        String s = TimeFormatter.format( pos );
                        setTimeText( s );
                    }
                    else
                    {
                        seekBar.setProgress( pos );
                        setTimeText( "0:00" );
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed( positionUpdater, 1000 );
                    }
                }
                else
                {
                    // Show playback time.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        String s = TimeFormatter.format( pos );
                        setTimeText( s );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed( positionUpdater, 1000 );
                    }
                }
            }
        }
    };

    // -- service binding --

    private boolean serviceBound = false;
    /**
     * bindRequested covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            ServiceBinder audioItemBinder = (ServiceBinder)binder;
            // The service comes out of the binder's reference holder and may be null, which is why
            // the code below checks audioService again.
            audioService = (AudioService)audioItemBinder.serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // Configure blink behavior.
            if (audioService != null)
            {
                // Connecting to a paused service restarts the blinking time display, just as a
                // Paused broadcast would.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (Radio27021.this.playlist != null && audioService != null)
            {
                // Reconciles the two lists. An empty or missing service list receives the local
                // one. A service list that isSameAs the local one replaces it, so index and state
                // are shared with the service, and the adapter is repointed. A different service
                // list is left alone.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0)
                {
                    // Hand the local playlist to the service.
                    audioService.setPlaylist( Radio27021.this.playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else
                {
                    // Take over the service's copy of the same playlist.
                    if (Radio27021.this.playlist.isSameAs( playlist ))
                    {
                        Radio27021.this.playlist = playlist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist( playlist );
                        }
                    }
                }

                // Auto-start tasks.
                if (autoPlayTrack >= 0)
                {
                    // A track requested by intent wins over autoPlayFirst. Both are cleared so a
                    // later reconnect does not start playback again.
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack( 0 );
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    private AudioCacheEntry cacheEntry;

    /**
     * On connect, the cache service is pointed at its cache files; on disconnect, the cached entry
     * is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheItemBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheItemBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.requestLoad( "Radio27021_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            cacheEntry = null;
        }
    };

    @Override
    public final void onTrackSelected( int position )
    {
        // RecyclerView reports NO_POSITION as -1, so negative positions from stale clicks are
        // ignored.
        if (position < 0) { return; }

        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu( ContextMenu menu, int position )
    {
        // Entries are added only for a valid position. The group ids (6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) are decoded in onContextItemSelected, with the position
        // as item id. Ringtone also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex( position ))
        {
            AudioItem item = playlist.getItem( position );
            if (item != null)
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if (showRingtoneMenu && canSetRingtone())
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if (showNotificationMenu)
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if (showAlarmMenu)
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (showShareMenu)
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so saved state and receiver
     * comparisons still see the latest title.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Selects the position locally, then hands the whole list to the service and asks it to play
     * that index. Nothing is sent when the adapter has no item there or no service is bound yet.
     */
    private void playTrack( int position )
    {
        // Select the track in the local list.
        if (playlist != null)
        {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem( position ) : null;
        final AudioItem item2 = item;

        if (item2 != null && audioService != null)
        {
            // Propagate the new list to the service.
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            Context context = this;
            // The same intent starts playback and, when unbound, binds. The connection callback
            // then calls updateNowPlaying; when already bound it is called directly.
            Intent toService = new Intent( audioService.getPlayAction(), null, context, audioService.getClass() );
            toService.putExtra( "com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position );

            startService( toService );

            // Position updates will be started once the service has been bound.
            trackTitleView = null;

            // trackTitleView was nulled just above because updateNowPlaying rewrites the title
            // only when that view is null; this forces the new track's title in.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService( toService, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    private void loadPlaylist( long maxAge )
    {
        // Asks the manager to load the cached JSON list no older than maxAge. The answer comes
        // back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent intent = new Intent( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.LOAD", null, this,
            Radio27021_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27021_playlist.json" );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * The template list goes to the manager through setLoadedPlaylist before the service starts.
     * The resource ids let it rebuild the tracks, and the result is saved and broadcast as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The template uses repeat OFF, but PlaylistManagerReceiver overwrites repeat mode and
        // playback order with the saved preferences when PLAYLIST_EXPANDED arrives.
        Intent intent = new Intent( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio27021_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio27021/radio_playlist_253562_137436_27021";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio27021_PlaylistManager.setLoadedPlaylist( expander.build() );

        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio27021_track_files );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio27021_track_titles );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio27021_track_descriptions );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio27021_track_types );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27021_playlist.json" );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // The spinner starts after the request. If the menu is not built yet, it is deferred
        // through startProgressWhenReady.
        updateRefreshProgress();
    }

    private void savePlaylistFile()
    {
        // The current list is handed over through the manager's static slot, which the SAVE
        // request then reads. The file name matches the one used by load and expand.
        Intent intent = new Intent( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.action.SAVE", null, this,
            Radio27021_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27021_playlist.json" );
        Radio27021_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its playback position.
     * If the service list does not match the current local list, it is replaced only when it
     * isSameAs the new one, and the service's current track is then located in the new list.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches( playlist ))
                {
                    if (!servicePlaylist.isSameAs( newPlaylist ))
                    {
                        return;
                    }

                    // Keep the service's current track selected in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item; otherwise the current item is searched by identity,
                    // then by URI. Example: the old index was 4 but the track now sits at index 6,
                    // so indexOf or indexOfUri yields 6 and that index is selected.
                    if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own selection unchanged.
                    if (newPlaylist.isValidIndex( index ))
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // Retain the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Propagate the new list to the service.
            audioService.setPlaylist( newPlaylist );
            // Before this hand-over, the service's playback state was copied onto the new list.
            // When the service had no list, the new one is handed over without carrying an index.
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the local list, the service's list and the saved preference. commit writes
     * synchronously, so the next getPlaybackOrder sees the new value. The toast appears only when
     * text is given; menu items pass null.
     */
    private void applyPlaybackOrder( Playlist.PlaybackOrder order, String toast )
    {
        if (playlist != null)
        {
            // Treat local list.
            playlist.playbackOrder = order;
        }

        // Propagate to service.
        Playlist list = null;
        if (audioService != null)
        {
            list = audioService.getPlaylist();
        }

        if (list != null)
        {
            list.playbackOrder = order;
        }

        // Save new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( "PLAYLIST_MODE", order.name() );
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast( toast );
        }
    }

    private void applyRepeatMode( Playlist.RepeatMode repeat, String toast )
    {
        // Propagate to service first.
        if (audioService != null)
        {
            // Repeat mode reaches the service through setRepeatMode rather than a field write,
            // then goes to the local list and the preferences.
            audioService.setRepeatMode( repeat );
        }

        if (playlist != null)
        {
            // Treat local list.
            playlist.repeatMode = repeat;
        }

        // Save new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( "REPEAT_MODE", repeat.name() );
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast( toast );
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. The cancel listener
     * covers back or tapping outside, which does not reach the button listener.
     */
    private void showConfirmDialog( String msg, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( msg );
        builder.setPositiveButton( android.R.string.ok, onClickListener );
        builder.setNegativeButton( android.R.string.cancel, onClickListener );
        builder.setOnCancelListener( onCancelListener );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setTimeText( String text )
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById( R.id.time_current );
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText( text );
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, so scroll state and view
     * holders survive reloads. The view then scrolls to the saved "listIndex", 0 when absent.
     */
    private void setupList()
    {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null)
        {
            int singleItemLayout = R.layout.audio_list_row_radio27021;

            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, singleItemLayout ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore scroll position to last known index.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null)
        {
            int index = prefs.getInt( "listIndex", 0 );

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition( index );
            }
        }

        // See if the user has requested to play a track.
        if (playlist != null && audioService != null)
        {
            // Pending auto-play runs only when the service is stopped, or paused on a different
            // list; && binds tighter than ||, so a service paused on this list stays paused.
            // autoPlayFirst is cleared only once both a service and a list exist; otherwise the
            // request waits for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean force = !playlist.isSameAs( audioService.getPlaylist() );
                if (audioService.isStopped() || audioService.isPaused() && force)
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean force = !playlist.isSameAs( audioService.getPlaylist() );
                if (audioService.isStopped() || audioService.isPaused() && force)
                {
                    playTrack( 0 );
                }
            }
            else
            {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Builds the "listening to" text. With a title, tag info is appended in parentheses: title
     * "Song", album "A", year "1999" and no artist give "Song (A, 1999)". Remote items then get a
     * space and their URI. Without a title only the URI is used, and a null item yields the
     * template filled with "".
     */
    private String getListeningToText( AudioItem item )
    {
        String url = "";

        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    url = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    // Include some of the tag info.
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // For remote items, include the URL.
                boolean isRemote = item.isRemote();
                if (isRemote)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                url = title;
            }
        }

        return getString( R.string.listening_to, url );
    }

    private void showToast( String text )
    {
        // Null or empty text is ignored; the single toast is created on first use and reused.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if (toast != null)
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    private void updateControls( boolean isPlaying )
    {
        // Play and pause swap visibility. "playing" needs both the given flag and a service that
        // holds this list, so while another list plays, this screen shows the play button.
        boolean playing = isPlaying && isPlayingPlaylist();

        // show/hide play button
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null)
        {
            int vis = (playing) ? View.GONE : View.VISIBLE;

            playButton.setVisibility( vis );
        }

        // show/hide pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null)
        {
            int vis = (playing) ? View.VISIBLE : View.GONE;

            pauseButton.setVisibility( vis );
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, separate from the getPreferences file used for the list index,
        // holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences( "com.mivorio.dev137436.app253562.AudioActivity", MODE_PRIVATE );
    }

    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        // Looks at the preference first, then the local list, then the service, and returns null
        // when none supplies an order. A saved value must be the name of a PlaybackOrder constant
        // for valueOf to accept it.
        String savedOrder = getAudioPreferences().getString( "PLAYLIST_MODE", null );
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf( savedOrder ) : null;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
        }

        return order;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Defaults to OFF when no REPEAT_MODE is saved.
        return Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
    }

    private void saveListIndex()
    {
        if (layoutManager == null) { return; }

        // Save scroll position from most recently seen index.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Stores the first fully visible row, or 0 when no row is fully visible. With a list
        // present, its player state name and current index are saved alongside.
        if (index == RecyclerView.NO_POSITION) { index = 0; }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt( "listIndex", index );
                if (playlist != null)
                {
                    editor.putString( "playerState", playlist.playerState.name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        String eventName = "Radio" + "_event";
        return eventName.toLowerCase();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 50 is the request code used by requestWriteSettings. If the permission was granted in
        // the settings screen, the parked request continues; otherwise it is discarded.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingItem != -1)
                {
                    setSoundWithPermission( pendingType, pendingItem );
                }
            }
            else
            {
                pendingType = -1;
                pendingItem = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The request code is the pending type that setSoundWithPermission passed. Type 3 maps to
        // sound type 4, which getSoundTypeName names as the alarm sound. The pending request is
        // cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound( pendingItem, 1 );
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound( pendingItem, 2 );
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound( pendingItem, 4 );
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Second permission step after WRITE_SETTINGS: storage write permission. When it is already
     * granted, the sound is set immediately. Otherwise a rationale dialog or a direct request
     * follows, with the type as request code, and onRequestPermissionsResult completes it.
     */
    private void setSoundWithPermission( int type, int item )
    {
        pendingType = type;
        pendingItem = item;

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dlg, int which )
                    {
                        // OK requests the permission using pendingType as request code; Cancel,
                        // any other button and dismissal all discard the parked request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions( Radio27021.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dlg )
                    {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                } );
            }
            else
            {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions( this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Context types map to sound types 1→1, 2→2 and 3→4, the values getSoundTypeName
                // accepts; the pending fields are cleared afterwards because no callback follows
                // on this path.
                case 1:
                {
                    setSound( item, 1 );
                    break;
                }
                case 2:
                {
                    setSound( item, 2 );
                    break;
                }
                case 3:
                {
                    setSound( item, 4 );
                    break;
                }
            }

            pendingType = -1;
            pendingItem = -1;
        }
    }

    private void setSound( int index, int type )
    {
        // Refuses when external storage is not mounted, the index is invalid, the item is a live
        // stream, or a ringtone is requested on a device without telephony. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals( state ))
        {
            String msg = getString( R.string.unable_to_set_no_external_storage,
                   getSoundTypeName( type ) );
            Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex( index ))
                {
                    item = playlist.getItem( index );
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString( R.string.unable_to_set_live_stream,
                               getSoundTypeName( type ) );
                        Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
                    }
                    else if (!canSetRingtone() && (type == 1))
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Let the service set the requested sound.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals( action ))
            {
                // Currently no receiver behavior is implemented for success.
            }
            else if ("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals( action ))
            {
                // Currently no receiver behavior is implemented for failure.
            }
        }
    }

    private String getSoundTypeName( int type )
    {
        int stringResId;

        // Accepts only 1, 2 and 4; other values throw IllegalArgumentException, which is why
        // callers turn context group 3 into 4.
        switch (type)
        {
            case 1:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case 2:
            {
                stringResId = R.string.notification_sound;
                break;
            }
            case 4:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }

        return getString( stringResId );
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSystemSettings = true;

        // Before API 23, write-settings access is granted at install, so the result is true; from
        // API 23 on, it depends on Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite( this ))
            {
                canWriteSystemSettings = false;
            }
        }

        return canWriteSystemSettings;
    }

    private void requestWriteSettings(int type, int item)
    {
        pendingType = type;
        pendingItem = item;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dlg, int which )
                {
                    // OK opens the system write-settings screen for this package with request code
                    // 50; Cancel, any other button and dismissal drop the parked request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            Uri uri = Uri.parse( "package:com.mivorio.dev137436.app253562" );
                            intent.setData( uri );
                            startActivityForResult( intent, 50 );

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                        }

                        default:
                        {
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dlg )
                {
                    pendingType = -1;
                    pendingItem = -1;
                }
            } );
    }

    private boolean canSetRingtone()
    {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        // Only a device reporting PHONE_TYPE_NONE is refused; when no TelephonyManager is
        // returned, the method returns true.
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                // Devices without telephony cannot set a ringtone.
                phoneAvailable = false;
            }
        }

        return phoneAvailable;
    }

    private void updateRefreshProgress()
    {
        // Expands the refresh item's action view as a progress indicator. Without the item, the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView( refreshItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Collapses the spinner if it is shown and clears any deferred request.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Does nothing unless the service holds this list. The title is rewritten only when
        // trackTitleView is null, as after playTrack or onStop clear it. The time shows the
        // position or "0:00", and position updates start while playing.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    String s = TimeFormatter.format( pos );
                    setTimeText( s );
                }
                else
                {
                    setTimeText( "0:00" );
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed( positionUpdater, 1000 );
                }
            }
            else
            {
                setTimeText( "0:00" );
            }

            boolean isPlaying = audioService.isPlaying();
            updateControls( isPlaying );
        }
    }

    void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
    {
        // Kick off the UI thread to set the data and enable the dialog.
        metadataTask = null;
        // Clears the fetch fields right away, then on the UI thread swaps dialog 3 for dialog 2.
        // With real shoutcast info, the title becomes the item title, two line separators and the
        // song title. Without it, only the item title and description are shown.
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );

                    String lineSeparator = System.getProperty( "line.separator" );

                    String shoutcast = "";
                    String description = item.description;

                    // ShoutcastInfo.empty() is compared by reference, so only the object that
                    // method returns counts as "no info".
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator +
                                                                         info.getSongTitle()
                                                               : item.title;

                        shoutcast = "";
                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate. Each is joined by the platform
                        // line separator.
                        shoutcast += getString( info.online != 0
                                               ? R.string.metadata_status_online
                                               : R.string.metadata_status_offline );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_peak_listeners, info.peakListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_max_listeners, info.maxListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( 2 );

                    isNewHtml( item.uri );
                }
            } );
        }
    }

    void clearTrackInfo()
    {
        // Only drops the task reference; the task itself is not cancelled.
        metadataTask = null;
    }

    void switchToTrackInfoViewIfPossible()
    {
        // Resets the remembered description scroll offset to the top.
        trackInfoScrollY = 0;
    }

    void updatePlaybackState()
    {
        // Only forgets the item whose info was being fetched.
        trackInfoItem = null;
    }

    private boolean isNewHtml( String url )
    {
        // A null URL, or the URL stored in lastBadHtml, gives false; anything else counts as new.
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Relays AudioService broadcasts into the player bar, but only while the service holds this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) { return; }

            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals( action ))
            {
                String value = intent.getStringExtra( "com.mivorio.dev137436.app253562.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0 );
                // The STATE extra must be a PlaybackState constant name for valueOf to accept it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( value );

                switch (state)
                {
                    // Playing and Preparing show pause and stop the blinking. Preparing also
                    // refreshes the title and resets the progress and time to "0:00".
                    case Playing:
                    {
                        updateNowPlaying();

                        updateControls( true );

                        // Stop blinking.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        boolean isPlaying = true;
                        updateControls( isPlaying );

                        // Stop blinking.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress( 0 );
                        }
                        String s = "0:00";
                        setTimeText( s );
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows play and starts blinking the time.
                        boolean isPlaying = false;
                        updateControls( isPlaying );

                        // Blink the time display.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped looks up the seekbar if needed and resets it and the time, shows
                        // play, and stops blinking. It also blanks the title unless the title
                        // already shows the no_track text.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress( 0 );
                        }
                        String s = "0:00";
                        setTimeText( s );

                        boolean isPlaying = false;
                        updateControls( isPlaying );

                        // Stop blinking.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if (statusText != null && !statusText.equals( getString( R.string.no_track ) ))
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                }
                // Update the caching icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after any state change so the row cache icons reflect the
                // new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals( action ))
            {
                // POSITION_CHANGED: the SEEK_POSITION extra, 0 when missing, is formatted into the
                // time view; the seekbar moves too when present.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra( "com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    String s = TimeFormatter.format( position );
                    setTimeText( s );
                }
                else
                {
                    int position = intent.getIntExtra( "com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0 );
                    String s = TimeFormatter.format( position );
                    setTimeText( s );
                }
            }
            else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                String s = intent.getStringExtra( "com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT" );
                // Empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, new text blanks the title instead, matching the
                // Stopped handling.
                if (s == null || s.length() == 0)
                {
                    s = getString( R.string.no_track );
                }
                else if (audioService != null &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                    !statusText.equals( getString( R.string.no_track ) )))
                {
                    s = "";
                }
                setTrackTitle( s );
            }
            else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals( action ))
            {
                String s = intent.getStringExtra( "com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE" );
                // Errors replace the title with the message; a missing message leaves the title
                // unchanged.
                if (s != null)
                {
                    setTrackTitle( s );
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True when both exist and the local list isSameAs the service's list, whatever the
        // playback state.
        boolean isPlaying = audioService != null && playlist != null &&
                    playlist.isSameAs( audioService.getPlaylist() );

        return isPlaying;
    }

    /**
     * Reconciles each list item's cache entry with the files on disk and the service's state, off
     * the UI thread. It returns whether anything changed so onPostExecute can redraw. radio must
     * be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio27021 radio;

        @Override
        protected Object doInBackground( final Object[] params )
        {
            Playlist list = radio.playlist;
            boolean modified = false;

            if (list != null && radio.audioCacheService != null)
            {
                // Check for removed or wrong cache files.
                boolean isNetworkEnabled = NetworkUtils.isCacheEnabled();
                // isNetworkEnabled (from isCacheEnabled) gates the file checks; isWifiOnly (from
                // isAvailable) gates resuming queued downloads.
                boolean isWifiOnly = NetworkUtils.isAvailable();
                if (radio.audioService != null)
                {
                    boolean isCurrent = radio.playlist.isSameAs( radio.audioService.getPlaylist() );
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // so the isSameAs comparisons below are made against an empty item.
                    AudioItem currentItem = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int num = radio.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem( i );
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isItemCurrent = item.isSameAs( currentItem );

                            if (radio.audioCacheService.isPresent( uri ))
                            {
                                // Remove mis-labeled cache items.
                                CacheItem entry = radio.audioCacheService.getItem( uri );
                                // An entry marked downloaded is unmarked when its file is missing.
                                // The same happens when the file cannot be checked because
                                // isNetworkEnabled is false or the name is empty.
                                if (entry.downloaded)
                                {
                                    // Remove bogus local files.
                                    boolean isOk = false;
                                    if (isNetworkEnabled && radio.audioCacheService != null && null != entry.fileName &&
                                        entry.fileName.length() > 0)
                                    {
                                        String path = radio.audioCacheService.getFilePath( entry.fileName );
                                        if ((new File( path )).exists())
                                        {
                                            isOk = true;
                                        }
                                    }

                                    if (!isOk)
                                    {
                                        radio.audioCacheService.setDownloaded( uri, false );
                                        modified = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Repair cache files left marked as completed.
                                    boolean isOk = false;
                                    // State DOWNLOADED without the flag: an existing file sets the
                                    // flag, a missing one resets the state to NONE. modified is
                                    // set in both cases.
                                    if (isNetworkEnabled && radio.audioCacheService != null && null != entry.fileName &&
                                        entry.fileName.length() > 0)
                                    {
                                        String path = radio.audioCacheService.getFilePath( entry.fileName );
                                        if ((new File( path )).exists())
                                        {
                                            isOk = true;
                                        }
                                    }

                                    if (isOk)
                                    {
                                        radio.audioCacheService.setDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // Queued downloads resume only when isWifiOnly is true and the
                                // item is downloadable and not live. Otherwise, PLAYING or
                                // STREAMING entries that are not the service's current item become
                                // STOPPED.
                                if (isWifiOnly && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume download.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.downloadFile( item.uri );
                                    }
                                }
                                else
                                {
                                    // Mark items that are no longer playing as stopped.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!isCurrent || !isItemCurrent)
                                        {
                                            radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            if (isCurrent && isItemCurrent)
                            {
                                // Mirror the service state on the current item.
                                if (radio.audioService.isPlaying())
                                {
                                    // The service's current item mirrors its state: STREAMING or
                                    // PLAYING while playing, PAUSED while paused. Other states
                                    // leave the entry untouched.
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                                    }
                                    modified = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Loop over the playlist to get the items.
                    int num = radio.playlist.size();
                    // With no audio service, only the downloaded-file checks run; play states stay
                    // as they are.
                    for (int i = 0; i < num && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem( i );
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (radio.audioCacheService.isPresent( uri ))
                            {
                                // Remove mis-labeled cache items.
                                CacheItem entry = radio.audioCacheService.getItem( uri );
                                if (entry.downloaded)
                                {
                                    // Remove bogus local files.
                                    boolean isOk = false;
                                    if (isNetworkEnabled && radio.audioCacheService != null && null != entry.fileName &&
                                        entry.fileName.length() > 0)
                                    {
                                        String path = radio.audioCacheService.getFilePath( entry.fileName );
                                        if ((new File( path )).exists())
                                        {
                                            isOk = true;
                                        }
                                    }

                                    if (!isOk)
                                    {
                                        radio.audioCacheService.setDownloaded( uri, false );
                                        modified = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Repair cache files left marked as completed.
                                    boolean isOk = false;
                                    if (isNetworkEnabled && radio.audioCacheService != null && null != entry.fileName &&
                                        entry.fileName.length() > 0)
                                    {
                                        String path = radio.audioCacheService.getFilePath( entry.fileName );
                                        if ((new File( path )).exists())
                                        {
                                            isOk = true;
                                        }
                                    }

                                    if (isOk)
                                    {
                                        radio.audioCacheService.setDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean( modified );
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean modified = (Boolean)result;
            // Redraws only if the task was not cancelled and something changed.
            if (!isCancelled() && modified && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists take the saved repeat mode and
     * playback order, are synced to the service and shown. NOT_LOADED triggers an expansion, and
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
            {
                // Set the new list in the UI and propagate it to the service to use the rest of the state as-is.
                boolean applyToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

                // applyToService is computed just above, before this.playlist is replaced, so it
                // compares the service's list with the old local list; computed after the swap, it
                // would test the new list instead.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();

                // The loaded list always starts with the saved repeat mode and the current playback
                // order, whatever the stored file held.
                Playlist playlist = Radio27021_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio27021.this.playlist = playlist;
                    Radio27021.this.playlist.repeatMode = repeat;
                    Radio27021.this.playlist.playbackOrder = order;

                    syncServicePlaylist( Radio27021.this.playlist );

                    // Update the UI and save to the cache.
                    setupList();
                    // A loaded list is written back, so the cache file carries the
                    // preference-adjusted modes.
                    savePlaylistFile();

                    if (applyToService)
                    {
                        audioService.setPlaylist( Radio27021.this.playlist );
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Configure blink behavior.
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Set the new list in the UI and propagate it to the service to use the rest of the state as-is.
                boolean applyToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

                // Same steps as for LOADED, except the list is not saved again. The spinner stops
                // even when no list came back.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();

                Playlist playlist = Radio27021_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio27021.this.playlist = playlist;
                    Radio27021.this.playlist.repeatMode = repeat;
                    Radio27021.this.playlist.playbackOrder = order;

                    syncServicePlaylist( Radio27021.this.playlist );

                    // Update the UI. The expander already saved the playlist.
                    setupList();

                    if (applyToService)
                    {
                        audioService.setPlaylist( Radio27021.this.playlist );
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
            {
                // Currently no default UI behavior is implemented for saving the playlist.
            }
            else if ("com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.ERROR".equals( action ))
            {
                // Define what next UI behavior will happen for each state.
                String value = intent.getStringExtra( "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS" );
                // Only ERROR_EXPANDING changes the UI. The status extra must be a PlaylistStatus
                // constant name.
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( value );
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds to AudioService with the START action when neither bound nor pending, then
        // registers the three local receivers once each. onStop unregisters and nulls them, so the
        // next start registers them again.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the audio service if not already bound.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Context context = this;
            Intent toService = new Intent( "com.mivorio.dev137436.app253562.audio.action.START", null, context, AudioService.class );
            toService.putExtra( "com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3 );
            bindService( toService, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Start activity receivers after binding to the service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev137436.app253562.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev137436.app253562.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev137436.app253562.Radio27021.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Redraws from whatever service reference is already held. On a first start the bind has
        // not completed, and onServiceConnected does this redraw instead.
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from the background, a manager status of EXPANDED re-runs the expansion, and SAVED
        // reloads with a 1 × 86400000 ms (24-hour) limit. Any other status starts nothing here.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // If the playlist request was started while in the background, handle it when the user returns.
            PlaylistStatus playlistStatus = Radio27021_PlaylistManager.readStatus( this );
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 1 * 86400000L; // milliseconds
                loadPlaylist( maxAge );
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless a save is already running, and cancels the sync task. It
        // stops blinking with the time left visible, unbinds and unregisters the receivers. Cached
        // title and seekbar views are dropped so the next start looks them up again.
        super.onStop();

        // Save the playlist if it has not already begun saving.
        if (playlistExpandable && !Radio27021_PlaylistManager.isSaving( this ))
        {
            savePlaylistFile();
        }

        // Stop the cache sync task.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if (blinker != null)
        {
            blinker.stop();
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility( View.VISIBLE );
            }
        }

        if (serviceBound || bindRequested)
        {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private void applyToolbarColors(int titleColor)
    {
        // Start with the toolbar theme's title color when no color is given.
        if (titleColor == -1)
        {
            // With -1, the toolbar theme's primary color is used when the theme attribute
            // resolves; otherwise controlColor stays as it is. Any other value is used directly.
            // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts
            // get the same color.
            int customThemeId = ThemeUtils.resolveThemeAttribute( this, R.attr.toolbar_theme );
            if (customThemeId != 0)
            {
                titleColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, customThemeId ) );
                controlColor = titleColor;
            }
        }
        else
        {
            controlColor = titleColor;
        }

        controlColorAlt = controlColor;
        // controlColorAlt starts as controlColor and, with a toolbar theme, becomes the theme's
        // secondary color derived from controlColor.
        int customThemeId = ThemeUtils.resolveThemeAttribute( this, R.attr.toolbar_theme );
        if (customThemeId != 0)
        {
            controlColorAlt = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, customThemeId ), controlColor );
        }

        ImageView view;
        view = (ImageView)findViewById( R.id.play );
        if (view != null) { view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN ); }
        view = (ImageView)findViewById( R.id.pause );
        if (view != null) { view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN ); }
        TextView textView;
        textView = (TextView)findViewById( R.id.track_title );
        if (textView != null) { textView.setTextColor( controlColor ); }
        textView = (TextView)findViewById( R.id.time_current );
        if (textView != null) { textView.setTextColor( controlColor ); }
        view = (ImageView)findViewById( R.id.stop );
        if (view != null) { view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN ); }
    }

    /**
     * Track index requested through the AutoPlayTrack extra, -1 for none. It is consumed by
     * onServiceConnected or setupList, whichever first sees both a list and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Held so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
}

/*
 * Runs a radio-style playlist screen. It builds a playlist from resource arrays, or loads and
 * expands one through Radio27020_PlaylistManager, and shows it in a RecyclerView. Play, pause,
 * stop, next and previous requests go to a bound AudioService as action intents passed to
 * startService. The service reports state, position, now-playing text and errors through local
 * broadcasts, which AudioServiceReceiver turns into button, title and time updates. The playlist
 * manager reports load, expand and save results to PlaylistManagerReceiver, which swaps in the new
 * playlist and keeps the service's copy in step. The service binding and all three receivers are
 * set up in onStart and released in onStop, so these callbacks arrive only while the screen is
 * started.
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

public class Radio27020 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * playerBound turns true only when onServiceConnected runs, while bindRequested turns true as
     * soon as bindService is called. onStop unbinds when either is set, so a bind that has not
     * connected yet is still released.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Toggles the time view between visible and invisible while playback is paused. It is started
     * on Paused states and stopped, with the view forced visible, on Preparing, Playing, Stopped
     * and in onStop.
     */
    private BlinkTimer blinker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the label resource has not been looked up yet. onCreate fills it once, and the
     * share fallbacks pass it to AppLabel.getAppName.
     */
    int appLabelResId = -1;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). onSaveInstanceState keeps
     * it under "GettingTrackInfo", and a non-null value after recreation makes onCreate load the
     * playlist with no age allowance.
     */
    AudioItem pendingInfoItem;
    MetadataTask metadataTask;
    /**
     * Address of the last live stream whose metadata fetch failed. The fetch callback writes it,
     * and isNewHtml compares against it to skip fetching again from the same failing address. It
     * is also saved and restored across recreation.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists.
     * onCreateOptionsMenu reads it and starts the spinner once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheEntry cacheEntry;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Starts as STREAM but is replaced in every onStart by PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These hold a sound-assignment request while permission prompts are open. The request code is
     * 1, 2 or 3 for ringtone, notification or alarm, and the position is the track index; -1 in
     * either means nothing is pending. Both are reset when the user declines or cancels and after
     * the sound is set.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Used as the tint until applyToolbarColor finds a theme colour. If no toolbar theme resolves,
     * it keeps its last value.
     */
    private int baseColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * All four start false. Each one gates both the matching context-menu entry in
     * onTrackContextMenu and the matching action in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Phase of the blink. Each blinker tick applies the current value and then flips it, so the
     * first tick after a start hides the time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service once a second while it plays, writing the position to the seek bar (if one
     * was found) and to the time view. It reposts itself only while isPlaying() is true, so the
     * loop ends on its own after a pause or stop, and updateNowPlaying starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                // -1 from getPosition means no position is known, so the time text falls back to
                // "0:00".
                int msecs = audioService.getPosition();
                if (msecs != -1) {
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                } else {
                    seekBar.setProgress(msecs);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Without a seek bar the loop posts on timeView instead; setTimeText has already
                // looked that view up by then.
                int msecs = audioService.getPosition();
                if (msecs != -1) {
                    setTimeText(TimeFormatter.format(msecs));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The two service connections and the blinker are built here so onStart and playTrack can bind
     * at any point in the lifecycle.
     */
    public Radio27020() {
        super();
        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The service comes from the binder's reference, and the checks that follow allow
                // for that reference returning null.
                ServiceBinder binder = (ServiceBinder) serviceBinder;
                audioService = (AudioService) binder.serviceReference.get();
                playerBound = true;
                updateNowPlaying();
                // When the service is already paused on this screen's playlist, the time view
                // starts blinking at once instead of waiting for the next state broadcast.
                if ((audioService != null) && isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // This reconciles the two playlists. If the service has none, or an empty one, it
                // gets this screen's playlist. If the service holds the same playlist, this screen
                // adopts the service's instance so that current index and state follow the
                // service, and the adapter is pointed at it. Any other playlist is left in place.
                if ((Radio27020.this.playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no playlist or an empty one, hand it ours
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(Radio27020.this.playlist);
                        // Every place in this class that hands a playlist to the service sets
                        // playerType to 3 and uses 3 in the PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (Radio27020.this.playlist.isSameAs(servicePlaylist)) {
                        Radio27020.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launching intent takes priority over
                    // autoPlayFirst. Both are cleared after use so a later reconnect does not
                    // start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared here; audioService keeps its last reference until
                // onDestroy.
                playerBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The cache file is selected before the playlist cache is asked to load, so the
                // load runs against the chosen file.
                ServiceBinder binder = (ServiceBinder) serviceBinder;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                // load the playlist cache
                audioCacheService.requestLoad("Radio27020_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // Dropping the entry on disconnect stops stale cache data from being used once the
                // service is gone.
                cacheEntry = null;
            }
        };
        // Each tick flips timeView visibility. There is no effect until the time view has been
        // looked up.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the "listening to" text for a track. A title followed by its artist, album and year
     * in brackets, joined by ", ", gives for example title "Song", artist "A" and year "1999" as
     * "Song (A, 1999)". A title with no other fields stands alone, and remote items get a space
     * and their uri appended. With no title, the uri alone is used, and a null item gives an empty
     * path.
     */
    private String getListeningText(AudioItem item) {
        String path = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    path = title + " (";
                    if (hasArtist) {
                        path += artist;
                        if (hasAlbum) {
                            path += ", " + album;
                        }
                        if (hasYear) {
                            path += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            path += album;
                            if (hasYear) {
                                path += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                path += year;
                            }
                        }
                    }
                    path += ")";
                } else {
                    path += title;
                }
                // Only items that report themselves as remote get their address appended, so
                // shared text for local assets does not show a file path.
                if (item.isRemote()) {
                    if (path.length() > 0) {
                        path += " ";
                    }
                    path += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    path = item.uri;
                }
            }
        }

        // The path always passes through the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, path);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27020_activity_title);
    }

    /**
     * Parent class names are taken from a string-array resource rather than coded here.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission uses for the system write-settings screen.
     * The result code is not trusted; canWriteSettings is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request only moves on to the storage-permission step if a sound request is
                // still pending. If permission is still missing, the pending request is dropped.
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index. Prev and next are sent to the service only while it is playing this playlist;
     * otherwise they move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // play the current track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the track index sent is 0.
                serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive guarantees audioService is non-null before it is used for the
            // previous action.
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // Any order other than SEQUENTIAL is switched to SEQUENTIAL, so the button toggles
            // between the two.
            Playlist.PlaybackOrder mode = getPlaybackOrder();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves the repeat mode one step: OFF to ONE_TRACK, then ALL_TRACKS, then
            // back to OFF. With no playlist the mode counts as OFF, so the first press gives
            // ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
     * onTrackContextMenu adds each entry with the action as its group id and the track position as
     * its item id, so the position is read from getItemId. Items whose id is -1 are not track
     * entries and go straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int itemGroupId = item.getGroupId();
        // Group 6 opens track info. It records the item, and the progress dialog (id 3) starts the
        // fetch in onPrepareDialog.
        if (itemGroupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 all take the same path: a write-settings check, then storage permission,
        // then setSystemSound. Group 3 (alarm) becomes sound type 4 further on. Any group from 1
        // to 19 that breaks out of the switch still returns true at the end.
        switch (itemGroupId) {
            // track actions
            case 1:
// RINGTONE
                if (canSetRingtone) {
                    // Without write-settings permission the user is first sent to the system
                    // settings screen, and onActivityResult picks the request up again.
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
// NOTIFICATION
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
// ALARM
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
// share
                if (canShare) {
                    // If the item is missing or there is no playlist, a toast is shown, no intent
                    // is built and the case breaks out.
                    Intent shareIntent = null;
                    String extraText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            extraText = getListeningText(audioItem);
                            // Falls back to a "listening to" text built from the app name.
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            //
            // cache actions
            //
            case 11: {
// download the file to the cache and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NotificationIds.nextId().
                        // PendingIntents that differ only in extras count as the same, and with
                        // flags 0 an existing one would be returned with its old extras.
                        int requestCode = NotificationIds.nextId();
                        // The extras carry enough for the service to find the track again after
                        // the download: its index, playlist id, playlist manager action prefix and
                        // title.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX", Radio27020_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own fresh request code, lets the
                        // service ask the playlist manager to load the saved playlist file.
                        Intent loadIntent = Radio27020_PlaylistManager.createLoadIntent(this, "Radio27020_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast, though the
                        // selection still counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A held cache-service reference is called directly. Otherwise the same
                        // request, including the autoplay PendingIntent, is sent as a DOWNLOAD
                        // start intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
// download the file to the cache directory
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Missing items, items that cannot be downloaded and live streams all break
                    // out without downloading.
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri);
                        // AUTOPLAY false tells the cache service to download only.
                        serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                    return true;
                }
                break;
            }
            case 13: {
                // Cancelling needs a held cache-service reference; there is no intent route for
                // it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply start the track.
            case 14:
            case 15:
// stream and cache the file
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
// pause the current track
                if ((audioService != null) && (playlist != null)) {
                    // Pause only goes to the service when it is playing this playlist and the
                    // chosen row is its current track. Otherwise the case breaks out and nothing
                    // is paused.
                    boolean needSetTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            needSetTrack = true;
                        }
                    }
                    if (needSetTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
// stop the current track
                boolean needSetTrack = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            needSetTrack = true;
                        }
                    }
                    if (needSetTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            case 18: {
// stop all player actions
                if ((audioService != null) && (playlist != null)) {
                    boolean didSomething = false;
                    // If the row is the service's current track, playback is reset and its
                    // download progress set to 0. For any other row only the progress is reset,
                    // and that requires a cache-service reference.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                        didSomething = true;
                    }
                    // The list is redrawn so the row's progress and state indicators update.
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
// remove the file from the cache directory
                if (playlist != null) {
                    // Deletion goes straight to the cache service when a reference is held, and
                    // otherwise through a DELETE start intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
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
     * Sets up the screen in this order: inflate the player controls, wire the buttons, set up the
     * list, restore saved fields, read the launch autoplay request, then choose where the playlist
     * comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio27020_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and gets this activity as its listener
        // when found.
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
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }
        boolean loadImmediately;
        // loadImmediately becomes true if the info dialog was showing or an info fetch was
        // pending. Either way the playlist load then gets no age allowance.
        if (savedInstanceState != null) {
            loadImmediately = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadImmediately;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                loadImmediately = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The now-playing title shown before recreation is put back at once so the text does
            // not blink empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadImmediately = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            // AutoPlayTrack is read from the launching intent, not again on recreation. It is used
            // up in onServiceConnected or in updateListView, whichever first has both the playlist
            // and the service.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track request autoplays from this screen; autoPlayFirst is always
        // reset.
        autoPlayFirst = false;

        // There are three paths. If the manager is idle and the playlist can be expanded, the
        // saved file is loaded and the reply comes through PlaylistManagerReceiver. If the manager
        // is idle and the playlist cannot be expanded, it is built in memory from the arrays and
        // shown at once. If the manager is busy, the screen waits for its broadcast.
        if (!Radio27020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27020_track_types, R.array.Radio27020_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist may be up to one day old unless track info is being shown
                loadPlaylist((!showingTrackInfo && !loadImmediately) ? 86400000L : 0L);
            } else {
                // The in-memory playlist takes its order from saved preferences and its repeat
                // mode from getRepeatMode, and its id is this class's name, the same id
                // expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio27020/radio_playlist_253562_137436_27020";
                playlistExpander = playlistExpander
                        .addTracks(this, R.array.Radio27020_track_files,
                                R.array.Radio27020_track_titles,
                                R.array.Radio27020_track_descriptions,
                                R.array.Radio27020_track_types);
                playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
                playlistExpander.playbackOrder = getPlaybackOrder();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                updateListView();
            }
        } else {
            // After recreation the saved flags are kept; they are only recomputed on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27020_track_types, R.array.Radio27020_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner reflects an expansion already running so the user sees the work in
            // progress.
            if (Radio27020_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The rotation when the screen was created is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the theme's primary colour.
        applyToolbarColor(-1);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds, and
     * onCreate passes 0 when track info is on screen. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.action.LOAD", null, this, Radio27020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27020_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A template playlist is handed
     * over through the manager's static setCurrentPlaylist before the service is started, so the
     * manager can find it. The array resource ids go in the intent, and SAVE_AFTER_EXPANDING asks
     * for the result to be written to the same file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio27020_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio27020/radio_playlist_253562_137436_27020";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.playbackOrder = getPlaybackOrder();
        // The template uses repeat OFF; PlaylistManagerReceiver puts the saved repeat mode back
        // when PLAYLIST_EXPANDED arrives.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio27020_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27020_track_files);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27020_track_titles);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27020_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27020_track_types);

        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27020_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created once and afterwards only given the new
     * playlist, and the saved scroll position is restored. When both a playlist and the service
     * exist, any pending autoplay is handled here or in onServiceConnected, whichever comes first.
     */
    private void updateListView() {
        if (recyclerView == null) {
            return;
        }
// wire up an adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27020);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePosition on pause and before refresh.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int lastViewed = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastViewed);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only takes over a stopped service, or one paused on a different
                // playlist. For example, a service playing another station, or paused on this
                // playlist, is left as it is. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Id 2 is the track-info dialog, filled in onPrepareDialog. Id 3 is the indeterminate progress
     * dialog whose preparation starts the metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
                // Create track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing routes clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3 so the next
                // showDialog(3) builds it fresh. This only happens while a task is recorded.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = dialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The fetch is cancelled and the service reference dropped so no callback reaches a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }


    /**
     * The share item is always shown as an action when showShareAction is set and removed
     * otherwise; refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is remembered so startRefreshSpinner can expand its action view. A
            // spinner requested before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload of onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handles the options menu. Repeat items need a playlist. Shuffle items are applied but still
     * passed on to the superclass, because handled is set back to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

// Handle item selection
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
// stop the player
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is replaced by the expansion.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // The shared text prefers the service's now-playing text, unless it equals the
            // no_track string, plus the uri for remote items. Without a loaded track, the local
            // playlist's current item is used. Empty text falls back to the app name.
            String shareText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += nowPlayingItem.uri;
                }
            } else if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    shareText = getListeningText(nowPlayingItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else {
            handled = false;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position, player state and current track for the
        // next onCreate.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For id 2 each section (artist, album, year, stream status, description) is shown with its
     * heading and divider when its text is non-empty, and hidden entirely otherwise. For id 3 the
     * fetch for pendingInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
// Set the track title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A missing or empty title is shown as the track_has_no_title string rather
                    // than left blank.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

// Set the artist
                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

// Set the album
                View dataHeading = trackInfoView.findViewById(R.id.album_heading);
                View dataLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.VISIBLE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.GONE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

// Set the year recorded
                dataHeading = trackInfoView.findViewById(R.id.year_heading);
                dataLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.VISIBLE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.GONE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

// Set the shoutcast details
                dataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                dataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.VISIBLE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.GONE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

// Set the description
                dataHeading = trackInfoView.findViewById(R.id.description_heading);
                dataLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.VISIBLE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling right away could be clamped against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dataHeading != null) {
                        dataHeading.setVisibility(View.GONE);
                    }
                    if (dataLine != null) {
                        dataLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // For a live stream, a fetch runs only when the address differs from the last one
                // that failed. For example, if lastBadHtml equals item.uri, the dialog shows just
                // the title and description. A null uri also skips the fetch.
                if (item.type.isLiveStream()) {
// For a live stream, reuse the last result unless the address changed
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingInfoItem = item;
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public void onLoaded(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembering the failing address stops the next request for the
                                // same stream from fetching again.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingInfoItem = item;
                    // For non-stream items the loaded TrackInfo is not copied across;
                    // showTrackInfo gets ShoutcastInfo.empty(), so the dialog shows the item's
                    // title and description.
                    DialogCallback callback = new DialogCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo result) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Assets are opened relative to the playlist's folder when it has one.
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes match those passed to requestPermissions by setSoundWithStoragePermission.
     * Code 3 maps to sound type 4, just as in the granted-already branch there. The pending
     * request is cleared whatever the outcome, including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an EXPANDED status leads to a fresh expansion, while a SAVED
        // status reloads the saved file with up to one day of age allowed.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27020_PlaylistManager.readStatus(this);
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
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is saved so onCreate can repeat it after recreation.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service unless already bound or binding, and registers the three local
     * receivers if not already registered. updateNowPlaying then shows what the service already
     * knows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
// bind to the audio service if not already bound
        if (!playerBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; the action and player-type extra
                // travel in the bind intent.
                Intent intent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

// create and register the playlist manager listener
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

// save the playlist if it's expandable and not already being saved or expanded
        if (playlistExpandable) {
            if (!Radio27020_PlaylistManager.isSavingOrExpanding(this)) {
                requestSavePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding whenever a bind was requested, even if not yet connected, releases the pending
        // connection.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (blinker != null) {
            blinker.stop();
            // The time view is forced visible so a blink stopped in its hidden phase does not
            // leave it invisible.
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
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

        // Clearing these makes them be looked up again after restart. With trackTitleView null,
        // the next updateNowPlaying also rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as the group id and the
     * position as the item id, which onContextItemSelected reads back. The info entry appears only
     * when the item exists. Ringtone additionally needs a telephony-capable device.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && isPhoneDevice()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int base8Color, int finishSwatchColor) {
        // -1 means no swatch colour. Otherwise it colours the controls container behind the
        // buttons.
        if (base8Color != -1) {
            toolbarColor = base8Color;
            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(finishSwatchColor);
    }

    /**
     * The superclass version is not called, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, off the main thread. onPostExecute redraws the list when anything changed.
     * All state is reached through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio27020 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Files are kept only when caching is enabled; queued downloads start only when
                // the network is available.
                boolean keepFiles = NetworkUtils.isCacheEnabled();
                boolean downloadFiles = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    // client is true when the service is playing this screen's playlist; only then
                    // is the service's current item used as the current track.
                    boolean client = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = null;
                    if (client) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        // For a different playlist the current-track checks compare against an
                        // empty placeholder item.
                        nowPlayingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentTrack = audioItem.isSameAs(nowPlayingItem);
                            String cacheUrl = audioItem.uri;
                            if (activity.audioCacheService.isPresent(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUrl);
                                // An entry marked downloaded loses the mark if caching is off or
                                // its file is missing or has no name.
                                if (cacheItem.downloaded) {
                                    boolean isConnected = keepFiles && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!isConnected) {
                                        activity.audioCacheService.setDownloaded(cacheUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleteCachedFile = true;
                                    if (keepFiles) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                deleteCachedFile = false;
                                            }
                                        }
                                    }
                                    if (deleteCachedFile) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(cacheUrl, true);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when the network is
                                // available and the item is downloadable and not a live stream.
                                if (downloadFiles && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentTrack || !client) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (client && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
// no audio service; only bring the cache states in line with the files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUrl = audioItem.uri;
                            if (activity.audioCacheService.isPresent(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUrl);
                                // As in the branch with a service, the downloaded mark is cleared
                                // when caching is off or the file is missing.
                                if (cacheItem.downloaded) {
                                    boolean keepCachedFile = true;
                                    if (keepFiles) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                keepCachedFile = false;
                                            }
                                        }
                                    }
                                    if (keepCachedFile) {
                                        activity.audioCacheService.setDownloaded(cacheUrl, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleteCachedFile = true;
                                    if (keepFiles) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                deleteCachedFile = false;
                                            }
                                        }
                                    }
                                    if (deleteCachedFile) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(cacheUrl, true);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task makes no UI change, since onStop may already have torn the screen
            // down.
            if (isCancelled()) {
                return;
            }
            Boolean playlistChanged = (Boolean) result;
            if (playlistChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, so callers must map alarm request code 3 to type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 1:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a telephony-capable device. Any failed check shows a toast and
     * stops. On success SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setSystemSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio27020.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && (soundType == 1)) {
                            Toast.makeText(Radio27020.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent soundIntent = new Intent(Radio27020.this, SetRingtoneService.class);
                        soundIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", audioItem);
                        soundIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(soundIntent);
                    }
                } else {
                    Toast.makeText(Radio27020.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio27020.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for a non-null address that differs from the last failed one. For example, with
     * lastBadHtml "a", "b" gives true, while "a" or null give false.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Can be called from fetch callbacks. The fetch state is cleared at once, and the dialog work
     * is posted to the main handler, where the progress dialog is removed, the fields filled, the
     * scroll reset to the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void dismissTrackInfo() {
        metadataTask = null;
    }

    void logTrackInfo() {
        trackInfoScrollY = 0;
    }

    void hideTrackInfoAfterDelay() {
        pendingInfoItem = null;
    }

    /**
     * Fills the fields onPrepareDialog shows. Real stream info (non-null and not the same object
     * as ShoutcastInfo.empty()) adds the song title after a blank line, for example "Station" and
     * "Tune" give "Station", two line separators, then "Tune", plus listener and bitrate lines.
     * Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String statusHtml;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String divider = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + divider + divider + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero online value is shown as online.
            statusHtml = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    divider +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    divider +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    divider +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    divider +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            statusHtml = "";
        }
        trackInfoShoutcast = statusHtml;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands nextPlaylist to the service while keeping the track it plays. When the service has a
     * playlist that does not match the current one but isSameAs nextPlaylist, the playing item is
     * found in nextPlaylist. The service's own index is used while it still points at the playing
     * item; otherwise the item is searched by identity, then by uri. If the service's playlist is
     * unrelated to nextPlaylist, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist nextPlaylist) {
        if ((audioService != null) && (nextPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(nextPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its item 4 is not the one playing; if
                    // the playing item sits at 7 in nextPlaylist, nextPlaylist's current index
                    // becomes 7. If it cannot be found, the index is left unchanged.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = nextPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = nextPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (nextPlaylist.isValidIndex(serviceIndex)) {
                        nextPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Carries the service's playback state over to the new playlist so rows show the
                // right indicator.
                nextPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(nextPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the pending sound request, then asks the user to open the system write-settings page
     * for this package. Accepting starts it with request code 50, which onActivityResult handles.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }


    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of a sound request. With storage permission missing, a rationale dialog is shown
     * when the platform suggests one, otherwise the permission is requested directly, and
     * onRequestPermissionsResult finishes the request. With permission held, the sound is set at
     * once and the pending request cleared.
     */
    private void setSoundWithStoragePermission(int requestCode, final int position) {
        // Make sure we have permission to write the file
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation of the request
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio27020.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSystemSound(position, 1);
                    break;
                case 2:
                    setSystemSound(position, 2);
                    break;
                case 3:
                    setSystemSound(position, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager counts as a phone; only PHONE_TYPE_NONE rules it out.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so rapid messages replace each other instead of queuing; null
            // or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name; mode 0 is private to the app.
        return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", 0);
    }

    /**
     * Applies the order to both this screen's playlist and the service's, then stores the enum
     * name so getPlaybackOrder returns it later. commit writes synchronously before the toast.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is updated through its own setter, while the local playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A stored preference wins. Without one, the playlist's order is used, then the service's,
     * then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * While playing this screen's playlist the play button is hidden and the pause button shown;
     * in every other case the reverse. For example, isPlaying true with another playlist active
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = false;

        if (isPlaying && isPlaylistActive()) {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the theme's primary colour becomes the base when a toolbar theme resolves; otherwise
     * baseColor keeps its last value. tintColor is worked out from the base, but only baseColor is
     * applied to the buttons and texts.
     */
    private void applyToolbarColor(int finishSwatchColor) {
        if (finishSwatchColor == -1) {
            int baseTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                finishSwatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, baseTheme));
                baseColor = finishSwatchColor;
            }
        } else {
            baseColor = finishSwatchColor;
        }
        tintColor = baseColor;
        int swatchTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatchTheme), baseColor);
        }

// tint the buttons and text with the base color
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this screen's.
     */
    private boolean isPlaylistActive() {
        boolean result;
        if ((audioService == null) || (playlist == null)) {
            result = false;
        } else if (playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void savePosition() {
// save our scroll position in the list
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0 so the later scrollToPosition
            // stays in range.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // The player state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present the spinner expands at once; otherwise startProgressWhenReady
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startProgressNow = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressNow = false;
        }
        startProgressWhenReady = startProgressNow;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }

    }

    private void setTrackTitle(String trackTitle) {
        // statusText is saved with the instance state and restored in onCreate.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only a service playing this screen's playlist updates the controls, so another screen's
     * playback does not show here.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        boolean isLoaded = audioService.hasTrack();
        if (isLoaded) {
            // The title is written only when the view reference was cleared, as onStop and
            // playTrack do, which limits rewrites to those moments.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int msecs = audioService.getPosition();
            if (msecs != -1) {
                setTimeText(TimeFormatter.format(msecs));
            } else {
                setTimeText("0:00");
            }

            // Starts the once-a-second position loop; it stops itself when playback stops.
            if (audioService.isPlaying() && timeView != null) {
                timeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void requestSavePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.action.SAVE", null, this, Radio27020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27020_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // as with expandPlaylist.
        Radio27020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Sets the playlist's current index first, then takes the item from the adapter at the same
     * position and starts the service's play action for it. The title view reference is cleared so
     * the next updateNowPlaying rewrites it. If the screen is not bound yet, it binds with the
     * same intent, and onServiceConnected refreshes the display.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        // Nothing is started when the adapter has no item at that position or the service is not
        // connected.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Start the audio service with the track position
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
                startService(audioIntent);
                trackTitleView = null;
// Bind to the AudioService
                if (!playerBound) {
                    bindRequested = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's set and error broadcasts registered in onStart; both actions
     * are matched and no further action is taken here.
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
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
     * apply the saved repeat mode and order, sync the service and redraw. LOADED also saves again
     * and refreshes the now-playing display. NOT_LOADED starts an expansion. Errors stop the
     * spinner only when an expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because it compares the service
                // against the old playlist. True when the service has no playlist or holds this
                // one.
                boolean serviceUsingClient = false;
                if (audioService != null) {
                    serviceUsingClient = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist serviceList = Radio27020_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateListView();
                    requestSavePlaylist();
                    // serviceUsingClient can only be true with a non-null service, so the call is
                    // guarded.
                    if (serviceUsingClient) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion has already saved the file itself when asked to, so this branch does
                // not request another save.
                boolean serviceUsingClient = false;
                if (audioService != null) {
                    serviceUsingClient = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist serviceList = Radio27020_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateListView();
                    if (serviceUsingClient) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.Radio27020.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this screen's
     * playlist; anything else is dropped. Every state change ends with a list redraw so row
     * indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the pause button, stops any blink, resets progress to 0 and
                    // writes the title from the service.
                    case Preparing:
                        if (audioService != null) {
// Set the track title
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here if not already set.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // clear title field only
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts blinking the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, giving "0:00".
                if (seekBar != null) {
                    int msecsComplete = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecsComplete);
                    setTimeText(TimeFormatter.format(msecsComplete));
                } else {
                    int msecsComplete = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msecsComplete));
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped is blanked, unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}

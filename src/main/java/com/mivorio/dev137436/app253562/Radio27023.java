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
 * Acts as its own click listener for the play, pause and stop buttons wired in onCreate and as
 * both PlaylistAdapter callbacks, because refreshAdapter passes this for each listener when it
 * creates the adapter; row taps arrive in onTrackSelected and long presses in onTrackContextMenu.
 */
public class Radio27023
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * -1 means the app label has not been resolved yet.
     */
    int appLabelResId = -1;
    private int toolbarColor;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound; every use checks it for null first, and null
     * means no playback intent can be built.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reference to the bound cache service and its bound flag; while audioCacheService is null the
     * download and delete actions fall back to starting AudioCacheService with an explicit intent,
     * while cancel and progress reset need the bound instance and otherwise do nothing.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache state with files on disk; onStop cancels it and drops
     * the reference so it never outlives the visible screen.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the info dialog and read by onPrepareDialog to fill its rows
     * and by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog; written by showTrackInfo for live streams or by the
     * DialogCallback in onPrepareDialog for other tracks, read by onPrepareDialog, and saved and
     * restored around recreation so an open dialog can be rebuilt with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; set before showDialog(DIALOG_FETCH_INFO) so
     * onPrepareDialog knows what to fetch, saved as GettingTrackInfo, and cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; isNewHtml compares
     * against it so the same failing uri is not fetched again. It is written from the fetch
     * callback, and volatile makes that write visible to any thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager service; it
     * decides whether onCreate loads a saved file, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available;
     * onServiceConnected or refreshAdapter clears it after the first attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it or when the refresh entry was
     * removed; expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; also saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable and
     * restored from NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open; the dialog buttons clear it. When onCreate finds it
     * restored as true, the saved playlist is loaded with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; after onServiceConnected it can be the very object the
     * service holds, so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    private AudioCacheEntry cacheItem;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key material.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();

    /**
     * Returns radio_event, built by lowercasing the word Radio and appending a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Carry a ringtone request across the confirm dialog, the system settings screen and the
     * permission callback: the type is one of the REQUEST_PERMISSION codes and the id is a
     * playlist position. -1 in either means no request is pending, and both are reset to -1 once
     * the request completes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. Whichever of onServiceConnected and refreshAdapter first sees both a playlist
     * and a service consumes it.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code for startActivityForResult on the write-settings screen; it stays apart from 1
     * to 3, which are used as permission request codes.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * These codes do double duty: they are the requestPermissions request codes and the
     * pendingPermissionType values, and onRequestPermissionsResult and requestRingtonePermission
     * map each back to a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog: 2 is the info dialog used for every
     * track kind, 3 is the indeterminate progress dialog shown while details are fetched.
     */
    private static final int DIALOG_LIVE_STREAM_INFO = 2;
    private static final int DIALOG_FETCH_INFO = 3;

    /**
     * The menu item id is the playlist position and the group id selects the action; groups 1, 2,
     * 3, 4 and 6 are added by onTrackContextMenu, and 11 to 19 are handled here as well. A known
     * group whose conditions fail breaks out of the switch and still reaches the final return
     * true, so only unknown groups and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onTrackContextMenu. An id of -1 carries no
        // position and is left to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Only records the track and opens the progress dialog; onPrepareDialog then starts the
        // fetch that fills the info dialog. It returns true even when there is no playlist.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(index);
                if (currentItem != null) {
                    currentItem.type.isLiveStream();
                    pendingTrack = currentItem;
                    showDialog(DIALOG_FETCH_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // On Android M and later the ringtone path first needs the write-settings grant.
                // Example: ringtone for position 4 without it sets pending (1, 4), opens the
                // settings screen, onActivityResult with code 50 calls
                // requestRingtonePermission(1, 4), which checks storage permission and ends in
                // setAsRingtone(4, TYPE_RINGTONE).
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the text built by buildListeningText for the chosen row through a
                // plain-text SEND intent; the app-name text is used if that result is empty, and a
                // missing item or playlist only shows a toast.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String nowPlaying = buildListeningText(currentItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                    AppLabel.getAppName(Radio27023.this, appLabelResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
            // Download then play: a PLAY intent for AudioService naming this track, player type,
            // playlist id, manager action prefix and a pending reload of the saved playlist file
            // is wrapped in a PendingIntent that the cache service fires when the download
            // finishes. Live streams and items that are not downloadable are skipped.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId(). Android treats PendingIntents with equal
                        // intents, extras ignored, and equal request codes as the same token, so
                        // two downloads for different tracks sharing a code would have the second
                        // replace the first.
                        int requestId = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null,
                            Radio27023.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio27023_PlaylistManager.getActionPrefix());
                        // The title extra is only added for a non-empty title, so receivers must
                        // cope with it being absent.
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", itemTitle);
                        }
                        // The nested PendingIntent lets the audio service ask the manager to
                        // reload the playlist from its json file if it has no playlist in memory
                        // when the download completes.
                        Intent loadIntent = Radio27023_PlaylistManager.createLoadIntent(Radio27023.this,
                            "Radio27023_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Radio27023.this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playAfterDownload = PendingIntent.getService(Radio27023.this, requestId, playIntent, 0);
                        if (playAfterDownload != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the uri, the autoplay flag and
                            // the PendingIntent to fire.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true, playAfterDownload);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", playAfterDownload);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: same eligibility test as group 11 but no autoplay PendingIntent, and
            // AUTOPLAY is false in the intent fallback.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(currentItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", currentItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding the case breaks and still
            // returns true without action.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the selected position through playTrack, which also moves the
            // playlist's current index.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only to the row the service is currently playing from this playlist;
            // for any other row the case falls through and nothing happens. autoPlay is switched
            // off first so the pause is not followed by an automatic restart.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio27023.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio27023.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the row being played the service rewinds and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed. The whole list is redrawn so the
            // row's progress display updates.
            case 18:
                // Reset playback progress
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getItemUri(index), 0);
                        }
                        invalidate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItemUri(index), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy either through the bound service or with a DELETE intent
            // carrying the item's uri.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", currentItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Items left with handled false go on to the superclass; the shuffle items apply their mode
     * and still pass the item up, and the repeat items count as handled only when there is a
     * playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio27023.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text is chosen in order: the service's now-playing text, then this playlist's
            // current item via buildListeningText, then the app name. For a remote item the uri is
            // appended after a space, so a remote track titled Song yields the listening_to text
            // for Song followed by a space and the stream uri.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playlistItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track; getCurrentIndex of -1 means nothing
                    // is selected and skips to the app-name fallback.
                    nowPlaying = buildListeningText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                        AppLabel.getAppName(Radio27023.this, appLabelResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Passing null as the message means setPlaylistMode shows no toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Saves the scroll position and player state first, because the expand result makes
            // refreshAdapter scroll back to the stored listIndex.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the field, gets the
     * saved repeat and shuffle modes, is handed to the service and shown; a missing saved playlist
     * triggers expansion; errors only stop the refresh progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the player counts as holding this
                // playlist when it has none or the same one, and only then is it handed the new
                // list below.
                boolean playlistInPlayer = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                // getCurrentPlaylist hands over the pending playlist from the manager. On null, the
                // current playlist and the UI stay as they are.
                Playlist pendingPlaylist = Radio27023_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    // A loaded or expanded playlist always starts with the saved repeat mode, and
                    // its order comes from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Moves the service's current position onto the new list before refreshAdapter
                    // draws it, so the playing row is marked correctly.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded list back through the manager so the saved file carries
                    // the modes just applied.
                    savePlaylist();
                    if (playlistInPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused player is shown by a blinking time, which has to be restarted after
                    // the UI refresh.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track list is rebuilt from resources; the
                // PLAYLIST_EXPANDED branch then picks it up.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInPlayer = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist pendingPlaylist = Radio27023_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playlistInPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops whether or not a playlist arrived, so a null hand-off does not
                // leave the refresh spinner running.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; a name that matches no constant makes
                // valueOf throw IllegalArgumentException. Only ERROR_EXPANDING has a visible
                // effect.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Translates AudioService broadcasts into the play/pause buttons, seek bar, time text and
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another playlist, so this screen's
            // controls only follow its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant; a
                // missing or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar and time to zero and shows the play button. The
                    // blinker is stopped and the time forced visible because a pause may have left
                    // it hidden mid-blink. The title is blanked unless it already shows the
                    // no_track placeholder.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Example: title shows Song A and playback stops, so the title becomes
                        // empty; if the title was already the placeholder it is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    // The pause button appears as soon as preparation starts, before audio plays,
                    // so the user can interrupt a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi reads the position from the service and starts the
                    // one-second progressUpdater loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw their state from the service, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer sets the seek bar progress and, formatted by TimeFormatter, the
                // time text; without a seek bar only the text changes.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped a real
                // title is blanked unless the title already shows the placeholder; for example,
                // stopped with Song A shown and Song B arriving leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; an error without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * Moves the playlist's current index first so the list highlights the row even when playback
     * cannot start. Playback needs both an adapter item at that position and a service; the
     * service then gets this playlist with autoplay off and a PLAY intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView is what makes refreshPlaybackUi write the new now-playing text,
            // because it only sets the title when that view reference is null.
            titleView = null;
            // When the service is not bound yet it is bound with the same intent, and the UI
            // refresh happens later in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time between visible and invisible; blinkVisible starts false,
            // so the first tick hides the text and the second shows it again.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returning from the write-settings screen: resultCode is not consulted, the grant is read
     * back through canWriteSettings. Granted resumes the stored request, refused clears it. Other
     * request codes go to the superclass unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the player type preference, binds AudioService with BIND_AUTO_CREATE, which creates it
     * if needed, and registers the three local receivers. serviceBinding stops a second bind while
     * one is in progress.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every onStart/onStop pair registers and unregisters once.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers the case where the service is already bound, since onServiceConnected will not
        // run again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds and
     * unregisters, drops cached views and stops the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so it does not start a
        // second operation on the same playlist file.
        if (playlistExpandable && !Radio27023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding covers a bind still in progress as well as a completed one, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling titleView makes the next refreshPlaybackUi write the title afresh; the seek bar
        // is looked up again on the next Stopped state.
        titleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE preference, then this playlist's order, then the
     * service's order, then SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder shuffleMode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when nothing is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Toast toast = null;

    /**
     * One Toast is kept and its text replaced, so repeated shuffle or repeat taps update the
     * visible toast instead of queuing a new one each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio27023.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the caller asks for it
     * and the service is playing this playlist, so a service playing another list always leaves
     * play showing here.
     */
    private void updatePlayPauseButtons(boolean enablePause) {
        final boolean showPause = enablePause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Get the display name for the given ringtone type.
     * @param type the type of sound ({@code TYPE_RINGTONE}, {@code TYPE_NOTIFICATION},
     *             or {@code TYPE_ALARM})
     * @return the name of the type
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // setAsRingtone only calls this with those constants.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Looks the time view up lazily and silently ignores layouts that lack it.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private TextView titleView;

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared in the stop logic.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * serviceBinding is set when bindService is called, serviceBound when onServiceConnected runs;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private SeekBar progressBar;

    /**
     * Handles the transport controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the whole playlist to the service and starts from its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Radio27023.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Radio27023.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Radio27023.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the step is delegated to it; otherwise only the
                // local selection moves and the list is redrawn, and no audio starts.
                // isPlayingThisPlaylist guarantees a non-null service in the first branch.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, Radio27023.this, audioService.getClass());
                    startService(previousIntent);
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
                // Same split as previous; the local step passes AdvanceReason.MANUAL to
                // Playlist.next.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, Radio27023.this, audioService.getClass());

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
                // Toggles between the two playback orders, reading the current one through
                // getShuffleMode so a stored preference takes priority.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the cycle
                // starts from OFF and always goes to ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Applies the order to the shown playlist and to the service's playlist, which may be the same
     * object, then stores it as PLAYLIST_MODE so later loads and getShuffleMode pick it up.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String showToastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }

        // The service's list is updated separately because it may be a different playlist object
        // from the shown one.
        Playlist tempPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (tempPlaylist != null) {
            tempPlaylist.playbackOrder = playbackOrder;
        }

        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode while the local list's field is set directly; the
     * stored REPEAT_MODE is what the playlist receiver applies to the next loaded or expanded
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * Connection for AudioService: stores the service, refreshes the controls, reconciles the two
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference read to reach the
            // AudioService instance; the cache connection uses the same binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Sync playlist with the one held by the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist with autoplay off; a service
                // already holding the same playlist is adopted so both sides share one object; a
                // service holding an unrelated list is left as it is, and this screen then shows
                // it as not playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // After adoption the adapter is pointed at the service's object so row states
                    // follow the service's index.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay here runs unconditionally once a playlist exists; if the playlist is
                // still loading, refreshAdapter runs it later instead, checking that the service
                // is stopped or paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the cache file and asks for a load,
     * and on disconnect it clears the cached entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file is selected before the load request, so the load reads from the selected
            // file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio27023_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheItem = null;
        }
    };

    /**
     * Brings title, time and buttons in line with the service, but only while it plays this
     * playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null, after onStop or playTrack
                // cleared it, so a broadcast title set in between is not overwritten.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // getPosition returns -1 when there is no position, which is shown as 0:00.
                int elapsed = audioService.getPosition();
                setTimeText(elapsed != -1 ? TimeFormatter.format(elapsed) : "0:00");
                // Starts the one-second progress loop; progressUpdater reschedules itself while
                // the service keeps playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each flag gates both the context menu entry added in onTrackContextMenu and its handling in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionEnabled = false;

    /**
     * Compares through Playlist.isSameAs, not object identity, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each run reads the service position, shows it and posts itself again one second later while
     * the service is playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int elapsed;
                if (progressBar != null) {
                    elapsed = audioService.getPosition();
                    // A position of -1 shows 0:00 in the text.
                    if (elapsed != -1) {
                        progressBar.setProgress(elapsed);
                        setTimeText(TimeFormatter.format(elapsed));
                    } else {
                        progressBar.setProgress(elapsed);
                        setTimeText("0:00");
                    }
                    // The loop is reposted on the seek bar when one exists, otherwise on the time
                    // view.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        setTimeText(TimeFormatter.format(elapsed));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True for any uri other than the last failing one. Example: a fetch for uri X fails,
     * lastBadHtml becomes X, and the next info request for X shows empty details without fetching.
     */
    private boolean isNewHtml(String sourceHtml) {
        return (sourceHtml != null &&
            !sourceHtml.equals(lastBadHtml));
    }

    /**
     * Builds the info text for a live stream from the fetched stats and shows the info dialog; the
     * dialog work is posted to handler, which was created with the activity, so it runs on that
     * thread whatever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        // The fields are cleared before posting so a new request is not blocked by the finished
        // one.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCH_INFO);
                    String shoutcastInfo = "";
                    // The empty marker is compared by reference; either null or that marker shows
                    // only the item title and leaves the stats block empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example Station, then an empty line, then Tune.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                            lineBreak + lineBreak +
                            info.getSongTitle() :
                            item.title;
                        // online of 0 means offline; the remaining lines show current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineBreak +
                            getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                            lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) +
                            lineBreak +
                            getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) +
                            lineBreak +
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Live streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_LIVE_STREAM_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo used by the track-info callbacks $16 and $17.
    static void clearTrackInfoTask(Radio27023 radio) {
        radio.metadataTask = null;
    }

    static void resetTrackInfoScroll(Radio27023 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void clearPendingTrack(Radio27023 radio) {
        radio.pendingTrack = null;
    }

    /**
     * The same listener receives both buttons and tells them apart by which; dismissing by back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports telephony when the manager is missing and when it reports any phone type other than
     * PHONE_TYPE_NONE; a false result hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, using type as the request
     * code, so onRequestPermissionsResult finishes the job, or, when already granted, sets the
     * sound at once and clears the pending fields.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionId = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining the request, the user confirms first; refusing or
            // cancelling the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, still equal to type
                                // here because the dialog stores nothing else in between.
                                ActivityCompat.requestPermissions(Radio27023.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    // pendingPermissionId was set to position at the top, so the requested row is
                    // used.
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * Requests the {@code ACTION_MANAGE_WRITE_SETTINGS} permission.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Stores the request before leaving for the settings screen so onActivityResult can resume
        // it; refusing here clears it.
        pendingPermissionType = type;
        pendingPermissionId = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: data uri opens the write-settings page for this
                            // application itself, and the result comes back to onActivityResult
                            // with code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
                            startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    pendingPermissionType = -1;
                    pendingPermissionId = -1;
                }
            });
    }

    /**
     * Checks whether the app may modify system settings.
     * @return {@code true} if allowed; otherwise, {@code false}
     */
    private boolean canWriteSettings() {
        // Before Android M the WRITE_SETTINGS permission is granted at install time, so older
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the menu item present its action view is expanded as the progress indicator; otherwise
     * progressActive remembers the request for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean updateProgressDrawable;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            updateProgressDrawable = false;
        } else {
            // Start once the refresh action is available
            updateProgressDrawable = true;
        }
        progressActive = updateProgressDrawable;
    }

    /**
     * Collapses the indicator if shown and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age it may
     * have; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. 86400000 ms
     * is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long cutoffAge) {
        Intent refreshIntent = new Intent("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.action.LOAD", null, this,
                Radio27023_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27023_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffAge);

        startService(refreshIntent);
    }

    /**
     * Saves the current playlist through the manager service; the reply is a PLAYLIST_SAVED or
     * ERROR broadcast.
     */
    private void savePlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.action.SAVE", null, this,
                Radio27023_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27023_playlist.json");
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before the service is started.
        Radio27023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(refreshIntent);
    }

    /**
     * Sets the current ringtone of the given type to the selected item in the list.
     * @param position the position of the item to be set
     * @param type the ringtone type ({@code TYPE_RINGTONE}, {@code TYPE_NOTIFICATION}, or
     *             {@code TYPE_ALARM}).
     */
    private void setAsRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and telephony for the ringtone type only; each failure shows its own toast.
        // Example: a device without a phone may still set a notification or alarm sound, but
        // TYPE_RINGTONE gets the no-telephony toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ?
                    currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Passes the item, the playlist folder and the type to SetRingtoneService,
                        // which performs the change off this screen.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and appending the uri when
     * isRemote allows it. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title only the uri is used. The result is always wrapped in the
     * listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String filename = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                filename = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    filename += " (";
                    if (hasArtist) {
                        filename += artist;
                        if (hasAlbum) {
                            filename += ", " + album;
                        }
                        if (hasYear) {
                            filename += ", " + year;
                        }
                    } else if (hasAlbum) {
                        filename += album;
                        if (hasYear) {
                            filename += ", " + year;
                        }
                    } else if (hasYear) {
                        filename += year;
                    }
                    filename += ")";
                }
                if (item.isRemote()) {
                    if (filename.length() > 0) {
                        filename += " ";
                    }
                    filename += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    filename = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, filename);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the position, which onContextItemSelected reads
     * back. Nothing is added for an invalid position.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry appears only when the item exists; a null item gets the generic
                // menu title.
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread through it.
         */
        Radio27023 radio;

        /**
         * For each playlist item the cache knows, the downloaded flag and DOWNLOADED state are
         * checked against the file on disk, queued items are started when auto-download is
         * available, and stale PLAYING or STREAMING states are set to STOPPED; the playing item
         * then mirrors the service's state. The result says whether the list needs redrawing.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean refreshNeeded = false;
            Playlist playlist = radio.playlist;
            if (playlist != null && radio.audioCacheService != null) {
                // With the cache disabled every downloaded entry counts as having no file, so all
                // of them are reset.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAvailable();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For a foreign playlist an empty item is used, so the current-item comparison
                    // has something to compare against.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int size = radio.playlist.size();
                    // isCancelled is tested each pass, so cancel(true) from onStop stops the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Items the cache service does not know are skipped for the file checks
                        // but can still reach the current-item state below.
                        if (radio.audioCacheService.isPresent(filePath)) {
                            final CacheItem cacheItem = radio.audioCacheService.getItem(filePath);
                            // A downloaded entry whose file is gone, or whose name is empty, loses
                            // its downloaded flag.
                            if (cacheItem.downloaded) {
                                // State set to complete, so file should exist. If not, reset
                                boolean cacheExists = cacheEnabled &&
                                    radio.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                        .exists();
                                if (!cacheExists) {
                                    radio.audioCacheService.setDownloaded(filePath, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Show downloaded only if cache enabled & file available
                                boolean cacheExists = cacheEnabled &&
                                    radio.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                        .exists();
                                // A DOWNLOADED state becomes the downloaded flag when the file
                                // exists, otherwise the state falls back to NONE.
                                if (cacheExists) {
                                    radio.audioCacheService.setDownloaded(filePath, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                            // Only the playing item of the service's current playlist may keep
                            // PLAYING or STREAMING; any other such item is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                refreshNeeded = true;
                            }
                        }
                        // The remaining steps apply only to the item the service is playing from
                        // this playlist.
                        if (!isCurrentPlaylist || !isCurrentItem) {
                            continue;
                        }
                        // The playing item's cache state follows the player: STREAMING or PLAYING
                        // while audio runs, PAUSED while paused, unchanged otherwise.
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                            }
                            refreshNeeded = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                            refreshNeeded = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and a redraw is requested only
                    // when an entry changed.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        if (!radio.audioCacheService.isPresent(filePath)) {
                            continue;
                        }
                        final CacheItem cacheItem = radio.audioCacheService.getItem(filePath);

                        // An entry whose file still exists needs no change and is skipped, so it
                        // does not trigger a redraw.
                        if (cacheItem.downloaded) {
                            boolean cacheExists = cacheEnabled && radio.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!cacheExists) {
                                radio.audioCacheService.setDownloaded(filePath, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheExists = cacheEnabled && radio.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (cacheExists) {
                                radio.audioCacheService.setDownloaded(filePath, true);
                            } else {
                                radio.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        refreshNeeded = true;
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter tmpAdapter = radio.recyclerView.getAdapter();
                if (tmpAdapter != null) {
                    tmpAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as listener and the radio row layout,
     * or swaps in the current playlist; then restores the saved scroll position and runs a pending
     * autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The three this arguments make the activity the adapter's listener for clicks, row taps
        // and context menus.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27023));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackState; 0 is used when
        // none was stored.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A pending autoplay needs both a playlist and a service; otherwise it waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or paused on a
                // different playlist. Either way the request is cleared so it runs at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. An empty
     * playlist with path, type, modes and id is placed in the manager's static slot first; the
     * manager fills it, saves it as requested and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27023_PlaylistManager.class);
        // Repeat mode is OFF here, but the receiver replaces it with the stored mode when the
        // expanded list arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio27023/radio_playlist_253562_137436_27023";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the list built inline in onCreate, so both routes give this
        // activity's playlist the same id.
        expander.id = getClass().getName();
        Radio27023_PlaylistManager.setCurrentPlaylist(expander.build());

        // The extras carry resource ids of the arrays, not their contents; the manager reads the
        // arrays itself.
        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27023_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27023_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27023_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27023_track_types);

        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27023_playlist.json");
        // Asks the manager to write the expanded list to the playlist file afterwards, so the next
        // launch can load it instead of expanding.
        expandIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh indicator now or, if the menu is not ready, once it is created.
        updateRefreshProgress();
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when the service is bound. At both call sites the playlist field has just been
        // set to newPlaylist, so the matches test below compares the service's current list with
        // the incoming one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the two lists fail matches but the service's list isSameAs the new one, the
                // new list's index is re-derived so the service keeps its place; a service list
                // that is not the same playlist at all is left alone and the method returns
                // without handing anything over.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when the item there is the one the
                    // service plays; otherwise the playing item is searched in the new list, first
                    // as an item and then by uri. Example: the service list says index 2 but the
                    // service plays B, which the new list holds at 5, so 5 is set; a track missing
                    // from the new list gives -1 and the new list's index stays as it was.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            activePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackState later
                // stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 means the primary color is read from the toolbar theme; when the theme
     * attribute does not resolve, the previous primaryColor stays. The play, pause and stop icons
     * are tinted and the title and time text colored with it.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color defaults to the primary and is derived from the theme when
        // available.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fixed preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position and player
     * state go to the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", 0);
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's player state and
     * current index; refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while scrolled between rows, and is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27023_activity_title);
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

    /**
     * Delegates to the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the toolbar, inflates the controls, wires the buttons and list, restores saved
     * state, reads the autoplay extra and then picks the playlist source. The three buttons are
     * the only views given this activity as click listener here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio27023_activity_title);
        // The controls are inflated into the music_controls stub; when inflation returns nothing
        // the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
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
        // The layout is expected to contain the recycler view; the rest of the activity uses
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the share fallbacks use it to name the app.
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog contents, refresh flags and title so a recreated activity looks
        // the same.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress also counts as restoring track info, which makes the
            // playlist load below use a maximum age of 0.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
                setTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only when there is no saved state, so recreation after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its saved file, and expanded if
        // that fails, while a plain list is built here from the resource arrays and shown at once.
        // With the manager busy, its result will arrive through the receiver.
        if (!Radio27023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27023_track_types,
                    R.array.Radio27023_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reuse a saved playlist up to a day old unless restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The inline build uses the same path and id as expandPlaylist but takes both
                // modes from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio27023/radio_playlist_253562_137436_27023";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio27023_track_files,
                        R.array.Radio27023_track_titles,
                        R.array.Radio27023_track_descriptions,
                        R.array.Radio27023_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27023_track_types,
                        R.array.Radio27023_track_files);
            }
            // Shows the refresh indicator for an expansion already running.
            if (Radio27023_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colors come from the theme until onToolbarSwatchReady supplies real ones.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog running before each
     * showing; removeDialog drops the cached one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LIVE_STREAM_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // The progress dialog does the fetching indirectly: showing it runs onPrepareDialog,
            // which starts the task.
            case DIALOG_FETCH_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the dialog; with no task running
                // the cancel does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCH_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon when shareActionEnabled is set and
     * removed otherwise. The refresh item is kept only when needRefresh is set, and a progress
     * request that arrived before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch so its callback does not touch a destroyed activity, stops the
     * blinker and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog each section is shown only when its text is non-empty; for the progress
     * dialog this is where the fetch for pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_LIVE_STREAM_INFO) {
            // Skips the filling when the flag was cleared or the view has not been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCH_INFO) {
            // Picks the fetch by track kind: live streams use MetadataFetchTask unless the uri
            // last failed, assets use AssetInfoTask, and everything else uses StreamInfoTask. With
            // no pending track the dialog is removed through a posted runnable.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream whose uri failed last time goes straight to empty details without
                // a network fetch.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        // Both outcomes end in showTrackInfo; an error first records the uri so
                        // isNewHtml blocks a repeat fetch.
                        MetadataFetchTask.Callback shoutcastListener = new MetadataFetchTask.Callback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                                showTrackInfo(track, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{track.uri});
                        return;
                    }
                    // Reached when isNewHtml refused the uri, so the dialog shows the title and
                    // description without stream statistics.
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                // The callback falls back to the playlist item's own title, artist, album and year
                // when the task returns no info.
                pendingTrack = track;
                DialogCallback trackInfoListener = new DialogCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_FETCH_INFO);
                        trackInfoTitle = info != null ? info.title : track.title;
                        trackInfoArtist = info != null ? info.artist : track.artist;
                        trackInfoAlbum = info != null ? info.album : track.album;
                        trackInfoYear = info != null ? info.year : track.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_LIVE_STREAM_INFO);
                    }
                };
                // Asset paths are prefixed with the playlist folder when one is set; for example
                // folder music and uri a.mp3 open music/a.mp3.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    metadataTask = assetTask;
                    try {
                        String assetPath = track.uri;
                        String baseFolder = playlist != null ? playlist.folder : null;
                        String path = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + assetPath : assetPath;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch below then clears the fetch state, removes the
                        // dialog and shows a toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_FETCH_INFO);
                                    Toast.makeText(Radio27023.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset tracks are read from their uri by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                metadataTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }
            // Without a pending track there is nothing to fetch, so the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCH_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request is interrupted, which the length checks treat as
     * a refusal. For requestCode 1 to 3 a grant sets the sound for the stored position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * Only for an expandable list, refreshes ads and, based on the manager's stored status,
     * re-expands the list or reloads a saved one up to a day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27023_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * The flag set here is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch state, the failing uri, the info dialog contents and the refresh flags that
     * onCreate restores. While the info dialog is open its scroll offset is read from the live
     * view first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A background color of -1 leaves the controls' background unchanged. The text color goes to
     * applyControlColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity layout, which must contain the recycler, the controls stub and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

/*
 * Runs a radio station screen that lists the stations in a RecyclerView and controls playback
 * through a bound AudioService. Commands go out as service intents, and state comes back as local
 * broadcasts from the audio service, the ringtone service and the playlist manager. onCreate
 * builds the playlist or asks the playlist manager to load it. onStart binds the service and
 * registers the receivers, and onStop undoes both. The service connection reconciles the
 * activity's playlist with the one the service holds, then starts any pending auto-play.
 * Context-menu actions cover track info dialogs, setting a track as ringtone, notification or
 * alarm sound after permission round-trips, sharing, and cache downloads.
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

public class Radio27018 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * -1 until onCreate resolves the app label.
     */
    int appLabelResId = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds 1, 2 or 3 (ringtone, notification or alarm) while a settings or storage permission
     * round-trip is in progress, and -1 when none is pending; every exit path of that flow resets
     * it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, holds the playlist index of the track chosen from the context menu, paired
     * with pendingRequestCode; it is later passed to setAsSound as the index, and is -1 when idle.
     */
    private int ringtoneType = -1;
    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queueing a second one.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /* View on dialog for track info */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
     * in onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever a new
     * info dialog is opened.
     */
    int trackInfoScrollY;
    /* Data for track info dialog */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set by context group 6, parcelled into the saved
     * state, and cleared when showTrackInfo runs or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task; onDestroy and the progress dialog's cancel listener cancel it through
     * this reference.
     */
    MetadataTask trackInfoTaskRef;
    /**
     * URI of the last live stream whose metadata fetch reported an error; isNewBadHtml compares
     * against it so the same failing stream is not fetched again. Volatile, so a write on one
     * thread is visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, recorded even when the view is missing; saved across
     * recreation and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * True when the resource arrays describe a playlist that must be expanded; decides whether the
     * list is loaded, saved and refreshed through the playlist manager service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private AudioService audioService;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; both dialog buttons clear it, and
     * it is saved so recreation can reopen the dialog.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by cacheServiceConnection. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheEntry cacheEntry;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding marks a bind in progress and serviceBound a live connection; onStop unbinds
     * when either is set, and onStart binds only when both are false, so the service is not bound
     * twice.
     */
    private boolean serviceBinding = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * refreshList or the service connection and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These four flags start false and gate both the context-menu entries added in
     * onTrackContextMenu and their handlers in onContextItemSelected.
     */
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private boolean shareVisible = false;
    /**
     * ARGB white with alpha 0xDF; applyToolbarTheme replaces both colours with ones taken from the
     * theme or from the swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Created with the activity on the main thread; used to post dialog swaps so they run after
     * the current callback or dialog preparation returns.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    // Blinks the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility chosen on the previous tick and then flips
            // blinkVisible, so the time text alternates between shown and hidden; whenever the
            // timer is stopped, callers set the view back to VISIBLE, since it may stop on a
            // hidden phase.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the options menu, then trims it to the state of this screen before handing it to
     * the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareVisible set, the share item is promoted to an always-visible toolbar action
        // with its own icon; otherwise the item is removed entirely.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through showRefresh is applied now that the item exists, and otherwise the reference is
        // cleared so showRefresh only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each branch sets handled only when it acted; unhandled items, including both shuffle items,
     * which update the mode but leave handled false, go on to the base class, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Playlist.RepeatMode mode;
        Playlist.PlaybackOrder order;
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat-mode items need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(order, null);
                break;
            case R.id.shuffle_mode_off:
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(order, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position and player state first, then asks the playlist
            // manager to rebuild the list from resources; expandPlaylist also shows the progress
            // action.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text is built in stages. With a track loaded in the service it is
            // listening_to(now-playing title), with the stream URI appended for remote items.
            // Otherwise the current playlist item is described, and the app name is used as the
            // final fallback. Example: now-playing "Jazz FM" on a remote URI gives the formatted
            // title, a space, and the URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title and is excluded from the share
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no track is selected, so there is nothing to
                    // describe.
                    if (playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            // Stop goes through the service's own stop action, so the service handles it like any
            // other stop request.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus built in onTrackContextMenu encode the action in the group id and the track index
        // in the item id.
        int groupId = item.getGroupId();

        int position = item.getItemId();

        if (position != -1) { // Item id holds the track index
            switch (groupId) {
                // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
                // starts the metadata fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Groups 1 to 3 pass their own number on as the request code, and
                // onRequestPermissionsResult and startSoundSetting map 1, 2 and 3 to ringtone,
                // notification and alarm. When system settings cannot be written yet, the user is
                // first sent to the write-settings screen.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSoundSetting(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSoundSetting(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSoundSetting(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares a description of the chosen row rather than of what is playing;
                    // errors are reported by toast, and only a built intent returns early.
                    if (shareAllowed) {
                        Intent chooserIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
                                }

                                chooserIntent = new Intent(Intent.ACTION_SEND);
                                chooserIntent.setType("text/plain");
                                chooserIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service is playing this activity's playlist and the
                // chosen row is its current track; otherwise nothing happens, but the item still
                // counts as handled.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisTrack = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    isPlayingThisTrack = true;
                                }
                            }
                            if (isPlayingThisTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Same test as pause, but sends the service's stop action.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisTrack = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    isPlayingThisTrack = true;
                                }
                            }
                            if (isPlayingThisTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(playIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Restart resets service playback only for the current track of the shared list;
                // in both branches, when the cache service is bound, the row's download progress
                // is set to 0 and every row is redrawn.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null) {
                                    String audioFilename = playlist.getItemUri(position);
                                    audioCacheService.setDownloadProgress(audioFilename, 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                String audioFilename = playlist.getItemUri(position);
                                audioCacheService.setDownloadProgress(audioFilename, 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Queues a plain download for downloadable, non-live items, either directly on the
                // bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(selectedItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound cache service or a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Download-then-play: builds an AudioService PLAY intent for this track, wraps it
                // in a PendingIntent and hands it to the cache service, directly or as the
                // AUTOPLAY_INTENT extra, so playback can start from it.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Two separate request codes come from
                                    // NotificationIds.nextId. With flags 0, a PendingIntent
                                    // with a matching request code and intent would be handed back
                                    // with its old extras, so distinct codes keep the track index
                                    // and playlist id current.
                                    int requestCode = NotificationIds.nextId();

                                    String title = selectedItem.title;

                                    final Intent intent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
                                    // The activity uses player type 3 for every request it sends
                                    // to AudioService.
                                    intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                                    if (playlist != null){
                                        intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    // The playlist manager's action prefix and a pending load
                                    // intent for the playlist JSON travel with the play intent, so
                                    // the service side can reach this screen's playlist manager.
                                    intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX", Radio27018_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", title);
                                    }

                                    Intent listLoadIntent = Radio27018_PlaylistManager.buildLoadIntent(this, "Radio27018_playlist.json");

                                    intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), listLoadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", selectedItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; every group listed above ends by returning
                // true, even when its guards skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            // An item id of -1 carries no track index, so the base class handles it.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target) {
        // Each playback button is forwarded to AudioService as an intent; previous and next fall
        // back to moving the local cursor when the service is not on this playlist.
        if (target != null) {
            int id = target.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist before starting, so the TRACK_INDEX
                    // extra (the current index, or 0 with no playlist) refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder order = getPlaylistMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_on));
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Tears down what onStart set up and stops UI work. Each receiver reference is nulled, so the
     * next onStart registers it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on every stop unless the manager is already
        // saving, which avoids starting two saves.
        if (playlistExpandable) {
            if (!Radio27018_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection completed or is still pending; audioService itself is
        // kept until onDestroy.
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
        // Cached views are dropped, so setTrackTitle and updatePlaybackUi look them up again;
        // updatePlaybackUi resets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Blinking stops, and the time is left visible, because the timer may stop during a hidden
        // phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info task, so it cannot post dialog changes to a destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Every key written here is read back in onCreate under the same name, so a renamed key
        // silently resets that field after recreation.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise it is not
        // written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View w = trackInfoView.findViewById(R.id.scrollview);
                if (w != null) {
                    trackInfoScrollY = w.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // showRefreshProgress is saved under this key, so a pending spinner request survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restoring is done in onCreate instead, because the playlist setup there depends on the
        // restored flags.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from a stop, an expanded list is expanded again, while a saved list is
        // reloaded with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27018_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE creates the service when needed; serviceBinding is set
        // first, so a repeated onStart before the connection arrives does not bind twice.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its reference is null, which onStop guarantees
        // after a stop; the filters list the exact broadcast actions each receiver's onReceive
        // compares against.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing; after a restart the
        // service reference kept from the earlier connection is used.
        updatePlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static shared checker with the fixed key "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio27018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad once the base class signals that delayed ad loading may start.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio27018_activity_title);

        // Inflates the radio controls into their stub; -1 is View.NO_ID, so the inflated root
        // keeps the id from its own layout, and a failed inflate hides the stub.
        final ViewStub section = (ViewStub)findViewById(R.id.music_controls);
        if (section != null) {
            section.setLayoutResource(R.layout.radio_controls);
            section.setInflatedId(-1);
            if (section.inflate() == null) {
                section.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and the activity handles all their
        // clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager, which savePlaybackState and refreshList
        // also use to store and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is resolved once, for share texts that fall back to the app name.
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        // needCheckThumbnails marks that an info fetch was interrupted by recreation; together
        // with showingTrackInfo it selects a load age of 0 below.
        boolean needCheckThumbnails = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needCheckThumbnails = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine what to do at startup
        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not repeat
        // the requested auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, an expandable list is loaded from its saved file
        // and any other list is built directly from the resource arrays. If it is loading, the
        // PLAYLIST_LOADED broadcast will deliver the list later, and the flags are recomputed only
        // on a fresh start, since saved state already holds them.
        if (!Radio27018_PlaylistManager.isLoading(this)) {
            // Expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27018_track_types, R.array.Radio27018_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a normal start loadLimit is 86,400,000 ms; when a track info dialog
                // is being restored it is 0.
                long loadLimit = (showingTrackInfo || needCheckThumbnails) ? 0 : 24 * 60 * 60 * 1000; // Don't expire it when restoring the track info dialog
                loadPlaylist(loadLimit);
            } else {
                // Non-expandable lists are built immediately with the stored order and repeat
                // mode, using the class name as id, and refreshList attaches them to the
                // RecyclerView.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio27018/radio_playlist_253562_137436_27018";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio27018_track_files, R.array.Radio27018_track_titles, R.array.Radio27018_track_descriptions, R.array.Radio27018_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.playbackOrder = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27018_track_types, R.array.Radio27018_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its progress action back, or the request waits until the
            // menu exists.
            if (Radio27018_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the theme until a toolbar swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the two dialogs this screen uses: 2 shows track info and 3 shows progress while
        // it loads; other ids go to the base class.
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int id) {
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
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and removes the
                                // dialog, so no stale callback replaces it with the info dialog;
                                // with no task running it does nothing.
                                if (trackInfoTaskRef != null) {
                                    trackInfoTaskRef.cancel(true);
                                    trackInfoTaskRef = null;
                                    pendingItem = null;
                                    Radio27018.this.removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown, and dialog 3 starts
        // the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                // Each optional section (artist, album, year, Shoutcast stats, description) shows
                // its heading, divider and text only when its string is non-empty, and is GONE
                // otherwise; setTrackInfo sets artist, album and year to "", so those three stay
                // hidden.
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);

                    }

                } else {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);

                    }

                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);

                    }

                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);

                    }

                } else {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; an earlier scrollTo would be clamped against an empty layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Live streams get Shoutcast metadata, and other items get a file or stream info task;
            // each path finishes through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again. Example: after
                    // one failed fetch for a station, opening its info again shows just the title
                    // and description at once.
                    boolean badHtmlChanged = isNewBadHtml(item.uri);
                    if (badHtmlChanged) {
                        pendingItem = item;
                        MetadataFetchTask.Callback afterExecute = new MetadataFetchTask.Callback() {

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failing URL before showing the dialog without
                                // metadata, so the next request for it skips the network.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(afterExecute);
                        trackInfoTaskRef = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    DialogCallback afterExecute = new DialogCallback() {

                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // The loaded TrackInfo is not passed on; the dialog shows the item's
                            // own title and description with empty Shoutcast data.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(afterExecute);
                        trackInfoTaskRef = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset names are relative to the playlist's folder when it has one.
                            // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String commonPath = (playlist != null) ? playlist.folder : null;
                            if (commonPath != null && !"".equals(commonPath)) {
                                fileName = commonPath + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(afterExecute);
                        trackInfoTaskRef = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after recreation without one: the progress dialog
                // is removed by a posted call, so the removal happens after this prepare call
                // returns.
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

    /**
     * Clears the fetch state at once, then posts the dialog swap to the main thread: the progress
     * dialog goes away, the fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTaskRef = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo, for Radio27018$16 and $17.
    static void resetTrackInfo(Radio27018 radio) {
        // Forgets the running task reference without cancelling it.
        radio.trackInfoTaskRef = null;
    }

    static void refreshTrackInfoViews(Radio27018 radio) {
        // Makes the next info dialog open at the top.
        radio.trackInfoScrollY = 0;
    }

    static void updateTrackInfoDialog(Radio27018 radio) {
        // Clears the pending item, as showTrackInfo does before posting.
        radio.pendingItem = null;
    }

    /**
     * Fills the dialog fields from the item and any Shoutcast info.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Info is compared by reference, so only the exact instance returned by
        // ShoutcastInfo.empty() counts as no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item "Jazz FM" with song "Blue" becomes "Jazz FM", two line separators,
                // then "Blue".
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stats block has five lines: online or offline, current and unique listeners,
            // peak, maximum, and bitrate, each formatted from a string resource.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, which hides those sections in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null URL that differs from the last failed one; a null URL gives
        // false, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stores the scroll position, player state and current track in the activity's
        // preferences.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // A background of -1 leaves the controls' colour unchanged; the text colour goes to
        // applyToolbarTheme, which also treats -1 as "use the theme".
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code of the write-settings screen opened by requestWriteSettings. If
        // the permission was granted and both pending values are set, the flow continues with the
        // storage check; otherwise both are cleared.
        if (requestCode == 50) { // WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && ringtoneType != -1) {
                    startSoundSetting(pendingRequestCode, ringtoneType);
                }
            } else {
                pendingRequestCode = -1;
                ringtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed to startSoundSetting; a grant
        // applies the sound to the stored track index, and both pending values are cleared
        // afterwards, whatever the outcome.
        switch (requestCode) {
            case 1: { // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        ringtoneType = -1;
    }

    /**
     * Second step of setting a sound: requestCode is also the permission request code, so
     * onRequestPermissionsResult can tell which sound type the user chose.
     */
    private void startSoundSetting(int requestCode, int rowIndex) {
        pendingRequestCode = requestCode;
        ringtoneType = rowIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean needRequest = true;
            // When a rationale is due, a dialog explains it first and its OK button requests the
            // permission; its negative button and cancellation clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                needRequest = false;
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio27018.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                ringtoneType = -1;
                            }
                        });
            }
            // Without a rationale the permission is requested straight away.
            if (needRequest) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound is set at once and the pending state is cleared.
            switch (requestCode) {
                case 1: // RINGTONE
                    setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // NOTIFICATION
                    setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // ALARM
                    setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            ringtoneType = -1;
        }
    }

    @Override
    protected void onUserLeaveHint(){}

    /**
     * Checks that external storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and a phone radio exists for ringtones. Then it hands the item, folder
     * and type to SetRingtoneService, and the outcome arrives through SetRingtoneReceiver.
     */
    private void setAsSound(int index, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and cancel and tells them apart by the button id; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener positiveOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, positiveOnClickListener)
                .setNegativeButton(android.R.string.cancel, positiveOnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the order to the local list and to the service's list (which may be the same
     * object), then persists it under PLAYLIST_MODE with a synchronous commit, so getPlaylistMode
     * sees it at once.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String ttsMessage) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist listToModify = null;
        if (audioService != null){
            listToModify = audioService.getPlaylist();
        }
        if (listToModify != null) {
            listToModify.playbackOrder = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (ttsMessage != null && ttsMessage.length() > 0) {
            showToast(ttsMessage);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int which) {
        String name = null;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return name;
    }

    private static String eventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The service receives the mode through its setter and the local list directly; the choice
     * persists under REPEAT_MODE, and getRepeatMode reads it back when a playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String ttsMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (ttsMessage != null && ttsMessage.length() > 0) {
            showToast(ttsMessage);
        }
    }

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a valid row: the group id encodes the action and the item
        // id the row index, which onContextItemSelected decodes. The info entry is added only when
        // the item exists, and the ringtone entry only on devices with a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem currentItem = playlist.getItem(index);
                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony())
                    {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
        // means no phone radio, so ringtones are refused.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound: remembers the type and index, then asks whether to open the
     * system write-settings screen for this package.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        ringtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this package, so the settings screen opens on its
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
                                startActivityForResult(intent, 50); // Permission is checked again in onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * are empty, so results have no effect on the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // A freshly loaded list replaces the field and is handed to the service.
            // overwriteQueue is worked out first because isSameAs must compare the service's
            // list with the old playlist, before the field is reassigned.
            if ("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The repeat mode and order come from preferences, so a list loaded from file
                // follows the user's saved choices.
                boolean overwriteQueue = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        overwriteQueue = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio27018_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service is synced before the list is redrawn and written back, so its
                    // current index matches what the rows show.
                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    // overwriteQueue can only be true when audioService was non-null, so the
                    // dereference here is guarded.
                    if (overwriteQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // After a load, a paused service playing this list resumes the blinking time
                    // display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without saving, since the expand request
                // asked the manager to save afterwards; the refresh action is collapsed even when
                // no list arrived.
                boolean overwriteQueue = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        overwriteQueue = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio27018_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (overwriteQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so a name that is not a PlaylistStatus
                // constant throws IllegalArgumentException; only a failed expansion has a visible
                // effect, collapsing the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, the new list is handed over directly. Otherwise, when the
        // service's list does not match and is a different list, the service is left alone. When
        // it is the same list, the new list's current index is set from the service: the service
        // list's index is used if it still points at the playing item, otherwise the playing item
        // is searched in the new list by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = serviceList.getCurrentIndex();
                    // Example: the service list reports -1 while the service holds an item whose
                    // URI sits at index 6 of the new list; indexOfUri returns 6, and the new
                    // list's current index becomes 6.
                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Stopped and Preparing reset the seek bar and time to 0:00 and stop blinking.
                // Stopped shows the play button and blanks a real title; Preparing shows the
                // service's title and the pause button, since updatePlayPauseButtons(true) passes
                // here. Playing refreshes the whole UI and the progress loop, and Paused starts
                // blinking.
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when its view is cached; the time text is updated either
                // way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a title that was
                // already blanked (statusText neither null nor no_track) is replaced by "", so a
                // late title does not reappear after stop.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line with the message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.action.LOAD", null, this, Radio27018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27018_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String describeItem(AudioItem item) {
        // Builds the listening_to share text for one item.
        String itemDescription = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (itemAlbum != null && itemAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (itemArtist != null && itemArtist.length() > 0) {
                    hasArtist = true;
                }
                if (itemYear != null && itemYear.length() > 0) {
                    hasYear = true;
                }

                // Album, artist and year follow the title in parentheses, joined by commas, and
                // empty parts are skipped. Example: title "Song", album "A", no artist, year
                // "1999" gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                itemDescription = itemTitle;

                // Remote items also carry their URI, separated by a space.
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }

            } else {
                // Without a title, the URI alone describes the item.
                String assetName = item.uri;
                if (assetName != null && assetName.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        // Even a null item produces listening_to applied to "".
        itemDescription = getString(R.string.listening_to, itemDescription);
        return itemDescription;
    }

    private void expandPlaylist() {
        // The manager receives a built list shell carrying path, type, order and class-name id,
        // with repeat OFF, through the static holder. The intent carries the resource arrays that
        // fill it and the file to save it to once it is expanded, and PLAYLIST_EXPANDED reports
        // the result.
        Intent intentExpandPlaylist = new Intent("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27018_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio27018/radio_playlist_253562_137436_27018";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio27018_PlaylistManager.setLoadedPlaylist(expander.build());
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27018_track_files);
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27018_track_titles);
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27018_track_descriptions);
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27018_track_types);
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27018_playlist.json");
        intentExpandPlaylist.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpandPlaylist);
        showRefresh();
    }

    private void savePlaylist() {
        // The save intent carries only the file name, so the list itself travels through
        // setLoadedPlaylist, which must run before startService.
        Intent saveIntent = new Intent("com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.action.SAVE", null, this, Radio27018_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27018_playlist.json");
        Radio27018_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {
        /**
         * host must be assigned before execute, because doInBackground dereferences it on the
         * worker thread.
         */
        Radio27018 host;

        @Override
        protected final void onCancelled(){
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Reconciles every cache entry of the playlist with the files on disk and with the
            // service's playback state; it returns true if any entry changed, so onPostExecute
            // knows to redraw.
            boolean result = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // verifyFiles controls whether cached files are checked on disk, and syncOffline
                // whether queued downloads may start now.
                boolean verifyFiles = NetworkUtils.isCacheEnabled();
                boolean syncOffline = NetworkUtils.isAvailable();
                if (host.audioService != null) {
                    boolean isSameList = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item matters only when the service plays this list; otherwise
                    // AudioItem.empty() is used, so no row counts as current.
                    if (isSameList) {
                        currentItem = host.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = host.playlist.size();
                    for (int position = 0; position < trackCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String itemPath = item.uri;
                        boolean itemIsCurrentItem = item.isSameAs(currentItem);
                        if (host.audioCacheService.isPresent(itemPath)) {
                            // Make sure file still exists
                            CacheItem cacheItem = host.audioCacheService.getItem(itemPath);
                            // A downloaded entry keeps its flag only if its file exists. With
                            // verifyFiles false, verified stays false, so the flag is cleared as
                            // well.
                            if (cacheItem.downloaded) {
                                boolean verified = false;
                                if (verifyFiles && host.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = host.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        verified = file.exists();
                                    }
                                }
                                if (!verified) {
                                    host.audioCacheService.setDownloaded(itemPath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verified = false;
                                if (verifyFiles && host.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = host.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        verified = file.exists();
                                    }
                                }
                                if (verified) {
                                    host.audioCacheService.setDownloaded(itemPath, true);
                                } else {
                                    host.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries start downloading when the network allows it,
                            // skipping live streams and non-downloadable items.
                            if (syncOffline && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!isSameList || !itemIsCurrentItem) {
                                    host.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current item's entry mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and untouched when stopped.
                        if (isSameList) {
                            if (itemIsCurrentItem) {
                                CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                boolean doIt = false;
                                if (host.audioService.isPlaying()) {
                                    doIt = true;
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    doIt = true;
                                }
                                if (doIt) {
                                    host.audioCacheService.setItemStatus(itemPath, newState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    int trackCount = host.playlist.size();
                    for (int position = 0; position < trackCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String itemPath = item.uri;
                        if (host.audioCacheService.isPresent(itemPath)) {
                            // Make sure file still exists
                            CacheItem cacheItem = host.audioCacheService.getItem(itemPath);
                            if (cacheItem.downloaded) {
                                boolean verified = false;
                                if (verifyFiles && host.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = host.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        verified = file.exists();
                                    }
                                }
                                if (!verified) {
                                    host.audioCacheService.setDownloaded(itemPath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verified = false;
                                if (verifyFiles && host.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = host.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        verified = file.exists();
                                    }
                                }
                                if (verified) {
                                    host.audioCacheService.setDownloaded(itemPath, true);
                                } else {
                                    host.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean doUpdate = (Boolean)result;
            // A cancelled task never touches the views; otherwise rows are redrawn only when an
            // entry changed.
            if (!isCancelled()) {
                if (doUpdate && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when force is set and the service is on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean playing = false;
        if (force) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares list identity through isSameAs, not whether audio is actually playing; the
        // result is false without a service or a playlist.
        boolean result = false;
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist != null) {
                result = (playlist.isSameAs(serviceList));
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named preference file for repeat and shuffle, separate from the activity preferences
        // that hold the scroll and track state.
        return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
        return Playlist.RepeatMode.valueOf(
                getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // Resolution order: the saved preference, then the local list, then the service, and
        // finally SEQUENTIAL.
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0; refreshList reads
            // listIndex back to restore the scroll.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentPosition);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this screen's row layout, and later calls only swap
     * the playlist. The saved scroll position is restored, then any pending auto-play runs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27018));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playIndex = false;
                    boolean playlistIsMine = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play proceeds only when the service is stopped, or paused on another
                    // list. Example: autoPlayTrack 2 with the service paused on this same list
                    // plays nothing, but the request is still consumed and reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsMine)) {
                        playIndex = true;
                    }
                    if (playIndex) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayFirst = false;
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean playIndex = false;
                    boolean playlistIsMine = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsMine)) {
                        playIndex = true;
                    }
                    if (playIndex) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

    }

    private void showRefresh() {
        // Without a menu item the request is kept in showRefreshProgress for onCreateOptionsMenu;
        // once the action view is expanded, the flag is cleared.
        showRefreshProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is dropped as well, so a later menu creation does not show the
        // spinner.
        showRefreshProgress = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this list. The title is set only while the view is
        // uncached, and an unknown position (-1) shows 0:00. While playing, progressUpdater is
        // scheduled to run one second later.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        timeText = TimeFormatter.format(currentPosition);
                        setTimeText(timeText);
                    } else {
                        setTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing, moving the seek bar
            // when it is cached and always updating the time text, so the loop ends by itself on
            // pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    String timeText = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    String timeText = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        timeText = TimeFormatter.format(currentPosition);
                        setTimeText(timeText);
                    } else {
                        setTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyToolbarTheme(int color) {
        // -1 means no explicit colour, so the theme's primary colour is used when the toolbar
        // theme attribute resolves. iconTint is derived from the theme's secondary colour, while
        // the play, pause and stop icons and both texts use iconColor.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        iconTint = iconColor;
        int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String seekText) {
        // The view is looked up lazily, because onStop drops cached views.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(seekText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even without a view, so the title is still saved and restored.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection the UI is refreshed and blinking resumes if the service is paused on
            // this list. A same, non-empty service list replaces the local one, so both share one
            // current index. A null or empty service list receives the local one, and only then
            // does the pending auto-play run.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private void playTrack(int index) {
        if (playlist != null) {
            // Sets the current index first, so the list handed to the service already points at
            // the requested track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi show the new title.
            trackTitleView = null;
            // If the connection is gone, the play intent is reused to bind again, and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Once connected, the cache service is told which cache file to use and asked to load
            // this screen's cache data.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio27018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheEntry = null;
        }
    };
}

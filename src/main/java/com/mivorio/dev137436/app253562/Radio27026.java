/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService through start intents and follow it through local broadcasts. The
 * playlist is either built at once from resource arrays or, when it needs expanding, loaded,
 * expanded and saved by Radio27026_PlaylistManager. Each playlist that manager delivers replaces
 * the activity's playlist, is synced into the audio service and is handed to the adapter. onStart
 * binds the service and registers three receivers, and onStop undoes both and saves an expandable
 * playlist. Long-press actions set a track as a ringtone through a write-settings then
 * storage-permission chain, share, download or cache it, or open a track-info dialog filled by
 * background metadata tasks.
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

public class Radio27026 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Codes 1 to 3, with the two declared near checkRingtonePermission, are both
	 * runtime-permission request codes and the sound kind to set; 50 is a separate
	 * startActivityForResult code for the write-settings screen, so the two sets must not overlap.
	 */
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed-dialog ids: onCreateDialog builds each dialog and onPrepareDialog fills it; the id 3
	 * progress dialog runs while metadata loads and is swapped for the id 2 result dialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * -1 means not yet resolved; onCreate looks it up once, and both share paths pass it to
	 * AppLabel.getAppName for the fallback message.
	 */
	int appLabelResId = -1;
	private int toolbarColor;
	/**
	 * permissionRequestCode and pendingRingtoneType carry one ringtone request across the
	 * asynchronous settings and permission screens, -1 meaning none; pendingRingtoneType holds the
	 * playlist index of the chosen track, which setAsRingtone resolves to an item.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so a new message replaces the text of the toast already on screen
	 * instead of queuing another one.
	 */
	private Toast toast = null;

	// Actual color is -536870913, just slightly different from FFFFFFFF
	private int color = 0xdfffffff;

	// Actual color is -536870913, just slightly different from FFFFFFFF
	private int toolbarTint = 0xdfffffff;

	/**
	 * True from bindService until onStop; with serviceBound it keeps onStart from binding twice
	 * and tells onStop an unbind is owed even before onServiceConnected has run.
	 */
	private boolean serviceBinding = false;
	/**
	 * True while the track-info dialog is up; it is saved with the instance state, and a restored
	 * true makes onCreate load the playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after the view is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Each flag gates both the matching context-menu entry in onTrackContextMenu and its handler
	 * in onContextItemSelected; while false the entry is not offered and a selected item of that
	 * group is not acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
	 * removed.
	 */
	private boolean shareAllowed = false;
	private boolean shareVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time label; blinkVisible holds the state for the next tick, and
			// the paths that stop the timer force the label back to VISIBLE because a tick may
			// have left it hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Track whose info is being fetched: set before the progress dialog is shown, read by
	 * onPrepareDialog, cleared when results arrive or the dialog is cancelled, and parcelled
	 * across recreation so the fetch restarts.
	 */
	AudioItem pendingTrack;
	/**
	 * URI of the last live stream whose metadata fetch came back empty; isDifferentFromLastBad
	 * compares against it to skip refetching that stream. volatile makes a write from a callback
	 * visible to other threads.
	 */
	volatile String lastBadHtml;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True when the track arrays need the playlist manager; it chooses between loading and
	 * building in onCreate, re-expanding or reloading in onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean pausedForRetain;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that refresh progress should show once the menu item exists, because
	 * expandPlaylist can run before onCreateOptionsMenu has stored refreshItem.
	 */
	private boolean refreshProgressActive;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private AudioCacheEntry statusPoller;

	private boolean cacheBound;
	private MenuItem refreshItem;
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Created on the main thread with the activity; metadata callbacks post their dialog swaps
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected and setupAdapter handles it first resets it to -1 so it plays at most
	 * once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text given to setTrackTitle; it is saved across recreation and lets the Stopped and
	 * now-playing handlers tell whether the no-track message is already showing.
	 */
	private String statusText;

	/**
	 * The activity's playlist; it can be swapped for the manager's or the service's instance, so
	 * comparisons use isSameAs rather than identity.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Metadata task in flight, cancelled from the progress dialog's cancel listener or in
	 * onDestroy.
	 */
	MetadataTask pendingTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service; the code below null-checks
			// audioService rather than assuming the reference resolved.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			// Broadcasts that arrived before binding were dropped by the receiver's
			// isPlayingThisPlaylist check, so the controls are brought up to date here first.
			refreshPlayerState();

			// If paused, restart the blink timer.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();

			}

			// Three outcomes: a service with no playlist or an empty one is given the activity's;
			// a non-empty one that isSameAs the activity's is adopted by the activity; a different
			// non-empty one is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null) {

					// Service has none, so give it the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (servicePlaylist.size() != 0) {

					if (playlist.isSameAs(servicePlaylist)) {

						// Adopting the service's object makes both sides share one current index
						// and player state, and the adapter is repointed to it.
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {

					// The service's playlist is empty, so give it the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				}

				// If deferred playback was requested on startup, start playing the specified track.
				if (autoPlayTrack >= 0) {
					// An explicit launch track wins over autoPlayPending's default of track 0;
					// both are cleared so setupAdapter will not start playback again.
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
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}

	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Runs on every connect, so a reconnect selects the cache file and requests the
			// per-activity load again.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio27026_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			statusPoller = null;
		}
	};

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * False with no service or no playlist; the receiver and button updates check it first so
	 * playback of another screen's playlist leaves these controls alone.
	 */
	private boolean isPlayingThisPlaylist() {
		// We consider the activity's current playlist active if the service has its playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onTrackSelected(final int index) {
		// Negative indexes are ignored; every other index goes to playTrack, which checks it
		// against the adapter.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int resourceId) {
		// The menu item id is the track index and the group id selects the action that
		// onContextItemSelected switches on; an index the playlist rejects gets no entries at all,
		// and a null item still gets the action entries under a generic header.
		if (playlist != null && playlist.isValidIndex(resourceId)) {
			AudioItem item = playlist.getItem(resourceId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, resourceId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone needs a phone radio as well as the flag; notification and alarm
			// sounds need only their flags.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, resourceId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, resourceId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, resourceId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, resourceId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-URI records with the playlist and
	 * player: pinned items whose files are gone are unpinned, cached items become pinned or reset
	 * to NONE, stale playing states become STOPPED, and the current track gets PLAYING, STREAMING
	 * or PAUSED. It returns whether any record changed so onPostExecute can redraw the list; the
	 * activity field must be set before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio27026 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {

				// When this is false every pinned item is unpinned and every cached one reset,
				// because both file checks below require it to be true.
				boolean discardMissingFiles = NetworkUtils.isCacheEnabled();
				boolean downloadPendingFiles = NetworkUtils.isAvailable();
				if (activity.audioService != null) {

					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					// Update cache based on the final status of downloaded items.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (activity.audioCacheService.isPresent(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// Item was previously pinned to cache; reset the pinned state if
									// its file is missing.
									if (!(discardMissingFiles && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item was in the cache, so convert to a pinned item if its file
									// still exists.
									if (discardMissingFiles && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									dirty = true;
								}

								CacheItem.CacheState playStatus = cacheItem.state;

								// Queued downloads resume only while the network is available, and
								// never for live streams or items that are not downloadable.
								if (downloadPendingFiles && playStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}

								} else if (playStatus == CacheItem.CacheState.PLAYING || playStatus == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !current) {
										// Item is not the current track, so should not be playing
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// The current track's state is written even if the cache held no
							// record for it; the continue for a stopped player skips the dirty
							// flag, so an idle current track causes no redraw.
							if (samePlaylist && current) {
								// Item is the current track in the current playlist

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue; // Item is not actually playing
								}

								dirty = true;
							}
						}
					}
				} else {
					// Update cache based on the final status of downloaded items.

					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Without a bound player only the pinned and cached reconciliation
							// runs; stored playback states are left as they are.
							if (activity.audioCacheService.isPresent(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (discardMissingFiles && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);

								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Item is not and was not in cache
										continue;
									}

									if (discardMissingFiles && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								dirty = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// No cache service available, so nothing to do
			}

			// Boxed because the task is typed on Object; onPostExecute casts it back.
			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean dirty = (Boolean) result;
			// The list is redrawn only when some record changed and the task was not cancelled, as
			// onStop cancels it.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * With no TelephonyManager it assumes a phone radio exists, so the ringtone option stays
	 * offered; otherwise any phone type other than NONE counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		int telephonyType = tm.getPhoneType();
		return (telephonyType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot, which is set
	 * before startService; the intent itself carries only the SAVE action and the JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.action.SAVE", null,
				this, Radio27026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27026_playlist.json");
		Radio27026_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Mirrors the audio service's local broadcasts onto the controls and list, but only while the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws for a missing extra or an unknown name, so every
				// STATE_CHANGED broadcast must carry a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
					case Stopped:
						// Looked up lazily because onStop drops the cached seek bar.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							// We stopped the blink timer when playback paused, so make it visible.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopping blanks the title unless it already shows the no-track message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							// We stopped the blink timer when playback paused, so make it visible.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							// We stopped the blink timer when playback paused, so make it visible.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Only Paused starts the blink; Stopped, Preparing and Playing stop it and
					// force the label visible so it cannot be left hidden.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
				}

				// Rows show each track's play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				// A missing SEEK_POSITION extra reads as 0, shown as the start of the track; the
				// seek bar is updated only if it is currently cached.
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));

				} else {
					seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows the no-track message and skips the stopped check
				// below.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					setTrackTitle(getString(R.string.no_track));
					return;
				}

				// If the service is stopped, display the control's rest state.
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Matches the Stopped case: while stopped a new title is blanked unless the
					// no-track message is already up.
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; callers pass the service's state, and ANDing it with
	 * isPlayingThisPlaylist keeps the play button visible here while another screen's playlist is
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		boolean visible;

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			visible = !playing;
			if (visible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			visible = playing;
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maximumAge is in milliseconds, so a day is
	 * 24 * 60 * 60 * 1000 = 86,400,000. The outcome comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.action.LOAD", null,
				Radio27026.this, Radio27026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27026_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * Completes a storage request made by checkRingtonePermission: the request code chooses the
	 * sound type and pendingRingtoneType supplies the track index stored then. Only the first
	 * result is read since one permission is requested, and both pending fields are reset whatever
	 * the outcome, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

		switch (permsRequestCode) {

			case REQUEST_RINGTONE_PERMISSIONS:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSIONS:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSIONS:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this activity's playlist to the service first, replacing whatever it
				// was playing, then starts at the playlist's current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio27026.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio27026.this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio27026.this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			// When the service plays this playlist it does the stepping; otherwise only the local
			// current index moves and the list is redrawn to show the new current row.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio27026.this, audioService.getClass());
				startService(intent);

			} else {
				if (playlist != null) {
					playlist.previous();

					// Redisplay current track in case playlist changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else {
					Toast.makeText(Radio27026.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio27026.this, audioService.getClass());
				startService(intent);

			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Redisplay current track in case playlist changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else {
					Toast.makeText(Radio27026.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// A SEQUENTIAL order switches to SHUFFLE and any other order switches back to
			// SEQUENTIAL, each with its toast.
			if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; statusId stays 0 for
			// any other mode, and then nothing changes.
			Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
			int statusId = 0;
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					statusId = R.string.repeating_current_song;
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					statusId = R.string.repeating_all_songs;
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					statusId = R.string.repeat_is_off;
					break;
			}
			if (statusId != 0) setRepeatMode(newMode, getString(statusId));
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int resourceId = item.getItemId();
		Intent intent = null;

		// The item id is the track index set when the menu was built, and -1 goes straight to
		// super; a handled group whose flag or data check fails falls to break and still returns
		// true below, consuming the click.
		if (resourceId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// View track info
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(resourceId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							// onPrepareDialog for the progress dialog starts the metadata fetch
							// for pendingTrack.
							showDialog(Radio27026.GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;

				// Set as ringtone
				case 1:
					if (ringtoneAllowed) {
						// If user has not expressly allowed writing system settings, must ask now
						if (!canWriteSettings()) {
							// Returning leaves the request pending; onActivityResult continues it
							// with checkRingtonePermission once the user allows writing settings.
							showWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, resourceId);
							return true;
						}

						// If app doesn't have the necessary permissions to write the external
						// storage, ask the user.
						checkRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, resourceId);
						return true;
					}
					break;

				// Set as notification sound
				case 2:
					if (notificationAllowed) {
						// If user has not expressly allowed writing system settings, must ask now
						if (!canWriteSettings()) {
							showWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, resourceId);
							return true;
						}

						// If app doesn't have the necessary permissions to write the external
						// storage, ask the user.
						checkRingtonePermission(REQUEST_NOTIFICATION_PERMISSIONS, resourceId);
						return true;
					}
					break;

				// Set as alarm sound
				case 3:
					if (alarmAllowed) {
						// If user has not expressly allowed writing system settings, must ask now
						if (!canWriteSettings()) {
							showWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, resourceId);
							return true;
						}

						// If app doesn't have the necessary permissions to write the external
						// storage, ask the user.
						checkRingtonePermission(REQUEST_ALARM_PERMISSIONS, resourceId);
						return true;
					}
					break;

				// Share
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(resourceId);
							if (audioItem != null) {
								String shareMessage = describeTrack(audioItem);

								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
								}

								// The share goes out as an ACTION_SEND plain-text intent built
								// from describeTrack, or from the app name when the description is
								// empty.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				// Play immediately
				case 14:
				case 15:
					playTrack(resourceId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Download and play
				case 11:
					// Download and play: builds a PLAY intent for the audio service carrying the
					// track index, player type, playlist id, the manager's action prefix, the
					// title, and a nested PendingIntent that loads the saved playlist file, then
					// hands it to the cache as the autoplay PendingIntent.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resourceId);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							int requestCode;
							// Fresh request codes keep each PendingIntent distinct; with flags 0,
							// getService with a repeated code and an equal intent would return the
							// existing PendingIntent, and extras are not part of that equality.
							requestCode = NotificationIds.nextId();
							Playlist currentPlaylist = playlist;
							String trackTitle = trackItem.title;
							final Intent play = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null,
									Radio27026.this, AudioService.class);

							play.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", resourceId);
							play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
									Radio27026_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								play.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", trackTitle);
							}

							final Intent load = Radio27026_PlaylistManager.createLoadIntent(Radio27026.this,
									"Radio27026_playlist.json");
							play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Radio27026.this, NotificationIds.nextId(), load, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(Radio27026.this, requestCode, play, 0);
							if (autoplayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// With the cache bound the call is direct; otherwise the same request
							// is sent as a DOWNLOAD intent through startService.
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
							} else {
								final Intent download = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", trackItem.uri);
								download.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(download);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;

				// Download
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resourceId);
						// Live streams and items that are not downloadable fall through to break
						// and still return true.
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(trackItem.uri);
									return true;
								}
								final Intent p = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								p.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", trackItem.uri);
								p.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
								startService(p);
								return true;
							}
						}
					}
					break;

				// Unpin
				case 13:
					// Unpinning needs the bound cache service; there is no intent fallback, so
					// without it the case falls to break.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resourceId);
						if (trackItem != null && audioCacheService != null) {
							audioCacheService.cancelDownload(trackItem.uri);
							return true;
						}
					}
					break;

				// Delete
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resourceId);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
								return true;
							}
							final Intent d = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							d.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", trackItem.uri);
							startService(d);
							return true;
						}
					}
					break;

				// Pause
				case 16:
					// Pause and stop act only on the row that is current in the playlist the
					// service is playing; any other row falls through without effect.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						int index = resourceId;
						if (playlist.isCurrentIndex(index)) {

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, Radio27026.this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				// Stop
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						final int index = resourceId;
						if (playlist.isCurrentIndex(index)) {

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, Radio27026.this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				// Resets the row's download progress to 0, and when it is the current track of the
				// service's playlist resets playback too. It returns true whether or not the
				// redraw ran, and breaks only when there is no service or playlist.
				case 18:

					boolean dirty = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resourceId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPlayback();

							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.getItemUri(resourceId), 0);
							}
							dirty = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.getItemUri(resourceId), 0);
								dirty = true;
							}
						}

						if (dirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
						return true;
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the URI for remote
	 * items, falls back to the URL for an untitled item, and wraps the result in the listening_to
	 * string. For example title "A", artist "B" and year "1999" give "A (B, 1999)", followed by a
	 * space and the URI when the item is remote.
	 */
	private String describeTrack(AudioItem audioItem) {
		String shareMessage = "";
		if (audioItem != null) {
			String title = audioItem.title;
			String url = audioItem.uri;
			boolean isTracked = (title != null && title.length() > 0);
			// An item with no title but a URL is shared as its bare URL; with neither, the
			// listening_to string is formatted with an empty string.
			boolean isLiveStream = (!isTracked && (url != null && url.length() > 0));

			if (isTracked) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isAlbum = (album != null && album.length() > 0);
				boolean isYear = (year != null && year.length() > 0);

				if (isArtist || isAlbum || isYear) {
					shareMessage = title + " (";
					if (isArtist) {
						shareMessage += artist;
						if (isAlbum) shareMessage += ", " + album;
						if (isYear) shareMessage += ", " + year;
					} else if (isAlbum) {
						shareMessage += album;
						if (isYear) shareMessage += ", " + year;
					} else if (isYear) {
						shareMessage += year;
					}
					shareMessage += ")";
				} else {
					shareMessage = title;
				}

				if (audioItem.isRemote()) {
					if (shareMessage.length() > 0) shareMessage = shareMessage + " ";
					shareMessage = shareMessage + audioItem.uri;
				}
			} else if (isLiveStream) {
				shareMessage = url;
			}
		}

		shareMessage = getString(R.string.listening_to, shareMessage);
		return shareMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio27026_activity_title);

		// The controls come from a ViewStub replaced by the radio_controls layout;
		// setInflatedId(-1) leaves the inflated root with the id from its own layout rather than
		// assigning one.
		final ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			final View view = musicControls.inflate();
			if (view == null) musicControls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) appLabelResId = AppLabel.getLabelRes(this);

		boolean showingTrackInfoFromState = false;

		// Restores the dialog, status and refresh-menu state; a saved pendingTrack means the
		// progress dialog was up, which also counts as showing track info when the load age is
		// chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoFromState = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) showingTrackInfoFromState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch intent's autoplay index is read only on a fresh start, so recreation does not
		// start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not busy, an expandable playlist is requested from its saved file
		// and a fixed one is built at once from the resource arrays; while it is loading or
		// expanding no new request is sent and PlaylistManagerReceiver picks up the result.
		if (!Radio27026_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio27026_track_types, R.array.Radio27026_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Force a fresh playlist when the track info was showing; otherwise accept one up
				// to a day old.
				long maximumAge = (!showingTrackInfo && !showingTrackInfoFromState) ? (24L * 60 * 60 * 1000) : 0L;
				loadPlaylist(maximumAge);

			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio27026/radio_playlist_253562_137436_27026";
				// Built with the stored repeat mode and playback order, whereas expandPlaylist
				// starts its playlist with repeat OFF.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio27026_track_files,
						R.array.Radio27026_track_titles, R.array.Radio27026_track_descriptions,
						R.array.Radio27026_track_types);
				tracks.type = Playlist.PlaylistType.AUTOMATIC;
				tracks.playbackOrder = getPlaybackOrder();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a running load the flags are still computed so the
				// refresh item appears; after recreation they were restored from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27026_track_types,
						R.array.Radio27026_track_files);
			}
			if (Radio27026_PlaylistManager.isExpanding(this)) updateRefreshItem();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// -1 makes applyToolbarTheme take the color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the adapter on first use and afterwards repoints it at the current playlist,
	 * restores the saved top row, then honours any pending autoplay; called when the playlist is
	 * first built and each time the manager delivers one.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27026)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topRow = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(topRow);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				// Autoplay starts only if the service is stopped, or paused on some other
				// playlist; a paused track of this same playlist stays paused. The request is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named store holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences, which holds
	 * this activity's list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved order wins; without one it falls back to the playlist's, then the service's, then
	 * SEQUENTIAL. An unknown saved name makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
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

	/**
	 * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(
				getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first fully visible row, 0 when none is, for setupAdapter to scroll back to, plus
	 * the playlist's player state and current index; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Radio");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int resourceId = R.menu.radio_list_options_menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(resourceId, menu);

		// Share is pinned to the toolbar with its icon when shareVisible is set and removed
		// otherwise.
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

		// refreshItem is kept so updateRefreshItem can show progress on it; a refresh started
		// before the menu existed is shown now through refreshProgressActive.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) updateRefreshItem();

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Set repeat mode
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Set shuffle mode; left unhandled so the superclass also sees it
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			// Stop
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio27026.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Refresh the playlist
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Radio27026.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String track = "";

				// Prefers the service's now-playing text plus the URI of a remote current item;
				// otherwise describes this playlist's current track, and with neither falls back
				// to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (track.length() > 0) track = track + " ";
						track = track + audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					track = describeTrack(playlist.getCurrentItem());
				}

				String shareMessage = track;

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}

		// Unhandled items, shuffle among them, go to the superclass, and its answer is returned
		// only when true.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return handled;
	}

	/**
	 * Puts a playlist built with repeat OFF into the manager's static slot and sends the four
	 * resource array ids, the JSON file name and SAVE_AFTER_EXPANDING; the result arrives as
	 * PLAYLIST_EXPANDED, where the stored repeat mode and order are reapplied.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio27026_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio27026/radio_playlist_253562_137436_27026";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio27026_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio27026_track_files);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio27026_track_titles);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio27026_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio27026_track_types);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27026_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Progress shows now, or once onCreateOptionsMenu finds the refresh item.
		updateRefreshItem();
	}

	/**
	 * Expands the refresh item's action view as the progress indicator when the item exists;
	 * otherwise it sets refreshProgressActive so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			refreshProgressActive = false;

		} else {
			refreshProgressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Always cleared, so a finished or failed refresh never shows progress when the menu is
		// rebuilt.
		refreshProgressActive = false;
	}

	/**
	 * Return from the system write-settings screen: its result code is ignored and permission is
	 * rechecked with canWriteSettings; on success the saved request continues to the
	 * storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
						checkRingtonePermission(permissionRequestCode, pendingRingtoneType);
					}

				} else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause so the list position and player state are stored before the activity
		// can be stopped.
		savePlaybackState();
		pausedForRetain = false;
	}

	/**
	 * Applies the mode to the service, the playlist and the preferences, so the next load or build
	 * picks it up; a null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Writes the order to the activity's playlist and to the service's, which can be the same
	 * object after adoption, then stores it under PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(final Playlist.PlaybackOrder order, final String toastMessage) {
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Handles the manager's outcomes: a loaded or expanded playlist replaces the activity's, takes
	 * the stored repeat mode and order, is synced into the service and shown; not-loaded falls
	 * back to expanding; an expansion error hides the progress. PLAYLIST_SAVED is registered but
	 * matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed against the old playlist before it is replaced: true when the
					// service has no playlist or the same one.
					boolean serviceHasSamePlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
					isPlaying = serviceHasSamePlaylist;
				}

				// A loaded playlist always starts with the saved repeat mode and the current
				// playback order, whatever was stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getPlaybackOrder();

				Playlist activityPlaylist = Radio27026_PlaylistManager.getCurrentPlaylist();
				if (activityPlaylist != null) {
					playlist = activityPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;

					syncServicePlaylist(playlist);
					setupAdapter();
					// Only a freshly loaded playlist is saved back here; the expanded branch below
					// does not call savePlaylist.
					savePlaylist();

					// Give the service the newly loaded playlist so the track status is available.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerState();

					// If paused, restart the blink timer.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}

			} else if ("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean serviceHasSamePlaylist = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
					isPlaying = serviceHasSamePlaylist;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getPlaybackOrder();

				Playlist activityPlaylist = Radio27026_PlaylistManager.getCurrentPlaylist();
				if (activityPlaylist != null) {
					playlist = activityPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;

					syncServicePlaylist(playlist);
					setupAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();

			} else if ("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track over to the new playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// At both call sites, playlist has already been set to newPlaylist, so the matches
		// check below compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			// When the service's playlist does not match but isSameAs the new one, its current
			// index is carried over: the service's own index if it still points at the current
			// item, otherwise that item's position in the new list by identity and then by URI.
			// For example, an item now at position 4 of the new list makes 4 the current index.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A playlist unrelated to the new one keeps playing untouched; neither the
						// player state nor setPlaylist below is reached.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state whether or not an index was
				// carried over; a service with no playlist gets the new one without either step.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False without a bound cache or a non-empty file name; otherwise the cache resolves the name
	 * to a path and the file must exist.
	 */
	private boolean hasCachedFile(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getFilePath(localPath)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Coming back from the background refreshes an expandable playlist from the manager's last
	 * status: EXPANDED expands again, SAVED reloads it if no older than a day; any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio27026_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Keys mirror the reads in onCreate, so renaming one side loses that value on recreation; the
	 * scroll offset is saved only while the dialog is showing, otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action and registers the three local receivers, each
	 * guarded so a repeated onStart without onStop neither binds nor registers twice;
	 * refreshPlayerState then updates from an already bound service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27026.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerState();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is busy saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached views
	 * so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio27026_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			// serviceBinding alone is enough to unbind, so a connection whose callback has not yet
			// arrived is released too.
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels any metadata task and stops the blink timer before super; audioService is dropped
	 * since the binding already ended in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkTimer != null) blinkTimer.stop();

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A backgroundColor of -1 keeps the controls strip's current color; bottomColor goes on to
	 * applyToolbarTheme, where -1 means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bottomColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(bottomColor);
	}

	/**
	 * Sets this.color from the argument, or from the toolbar theme's primary color when it is -1;
	 * if the theme attribute does not resolve, the previous color stays. toolbarTint is derived
	 * from it, while the icons and texts below are tinted with this.color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeTypeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeTypeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeTypeResId));
				this.color = color;
			}
		} else {
			this.color = color;
		}

		toolbarTint = this.color;

		int themeTypeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeTypeResId != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeTypeResId), this.color);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(this.color);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(this.color);

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
	}

	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;

	/**
	 * Second step after write-settings: stores the request, then asks for storage permission,
	 * behind a confirm dialog when a rationale should be shown, with the answer arriving in
	 * onRequestPermissionsResult; when already granted it sets the sound at once. resId here is
	 * the track index.
	 */
	private void checkRingtonePermission(int permissionCode, int resId) {
		permissionRequestCode = permissionCode;
		pendingRingtoneType = resId;

		int granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (granted != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio27026.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(
					Radio27026.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			return;
		}

		switch (permissionCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
				setAsRingtone(resId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSIONS:
				setAsRingtone(resId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				setAsRingtone(resId, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		// Automatically allowed on SDK < 23
		return true;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones only; each failure shows a toast, naming the sound kind where
	 * relevant. On success SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int id, final int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(id)) ? playlist.getItem(id) : null;
				if (selectedItem != null) {
					if (!selectedItem.type.isLiveStream()) {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent ringtoneService = new Intent(this, SetRingtoneService.class);
							ringtoneService.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneService.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneService.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneService);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
	 * only the three types.
	 */
	private String ringtoneTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * First step of the ringtone flow: records the request, and OK opens the system write-settings
	 * screen for this package, which returns to onActivityResult with REQUEST_WRITE_SETTINGS;
	 * cancel or dismissal clears the pending fields.
	 */
	private void showWriteSettingsPermission(int permissionCode, int resId) {
		permissionRequestCode = permissionCode;
		pendingRingtoneType = resId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;

					}
				});
	}

	/**
	 * OK and Cancel share one listener that tells them apart by its which argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio27026.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Pulls title, position and button state from the service for this activity's playlist only;
	 * while playing it posts progressTicker one second later on the time view, and the ticker
	 * keeps reposting itself while playback continues. The title is written only when titleView
	 * has been dropped, as onStop and playTrack do.
	 */
	private void refreshPlayerState() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				int seekPosition;
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

				// getPosition returns -1 when no position is known, shown as 0:00.
				seekPosition = audioService.getPosition();
				if (seekPosition != -1) setTimeText(TimeFormatter.format(seekPosition));
				else setTimeText("0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressTicker, 1000);
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {

		// statusText is recorded even when the view is missing, so the text still survives
		// recreation.
		statusText = title;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setTimeText(String position) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(position);
	}

	/**
	 * Polls the service once a second and stops reposting as soon as isPlaying is false; it posts
	 * to the seek bar when one is cached and to the time view otherwise. A -1 position goes to the
	 * seek bar, which clamps it to 0, and the text shows 0:00.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int seekPosition;

				if (seekBar != null) {
					seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));

					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}

				} else {
					seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));

					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Moves the playlist to index, then, if the adapter has an item there and the service is set,
	 * hands the playlist to the service and sends PLAY with that index. titleView is dropped so
	 * refreshPlayerState rewrites the title, and with no live binding the same intent is used to
	 * bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (clickedItem != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio27026.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", index);

				startService(intent);

				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;

					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

				} else {
					refreshPlayerState();
				}
			}
		}
	}

	private void showToast(String m) {
		if (m == null || m.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(m);
			toast.show();
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;

		// Runs each time a managed dialog is shown, so the info dialog is refilled from the
		// trackInfo fields and the progress dialog starts a new fetch on every show.
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each labelled section shows heading, rule and text together when its value is
				// non-empty and hides all three otherwise; an empty title shows a placeholder
				// string instead.
				if (showingTrackInfo && trackInfoView != null) {
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position of the dialog.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				// Live streams use MetadataFetchTask unless their URI failed last time, assets are
				// read through an AssetFileDescriptor, and other tracks use StreamInfoTask; every
				// result is posted to the handler, which swaps the progress dialog for the info
				// dialog.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						if (isDifferentFromLastBad(track.uri)) {
							pendingTrack = track;
							MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
								@Override
								public void onLoaded(final ShoutcastInfo info) {
									if (info == null) {
										// Remembering the URI makes the next request for this
										// stream skip the fetch and show only the basic info.
										lastBadHtml = track.uri;
									}
									showTrackInfo(track, info != null ? info : ShoutcastInfo.empty());
								}

								@Override
								public void onError(final String url, final int code) {
									// Errors take the same path as an empty result, so the failed
									// URI is remembered too.
									onLoaded(null);
								}
							};

							MetadataFetchTask fetcher = new MetadataFetchTask(listener);
							pendingTask = fetcher;
							fetcher.execute(new String[]{track.uri});

						} else {
							// The stream's info page failed before, so just show the basic info.
							showTrackInfo(track, ShoutcastInfo.empty());
						}

					} else {
						pendingTrack = track;
						DialogCallback listener = new DialogCallback() {
							@Override
							public void onTrackInfoLoaded(final TrackInfo info) {
								final String title = (info != null) ? info.title : null, album = (info != null) ? info.album : null,
										artist = (info != null) ? info.artist : null, year = (info != null) ? info.year : null;
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

											// An empty title falls back to the playlist item's own
											// title; album, artist and year may stay null, and
											// onPrepareDialog hides null sections.
											trackInfoTitle = (title != null && title.length() > 0)
													? title : track.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						};

						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String path = track.uri;
								String filePath = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path, so folder
								// "radio" and uri "a.mp3" give "radio/a.mp3".
								boolean filenameIsRelative = (filePath != null && !"".equals(filePath));
								if (filenameIsRelative) path = filePath + "/" + path;
								// openFd throws IOException for a missing or compressed asset; the
								// catch then closes the progress dialog and shows the basic info.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

							} catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
											showTrackInfo(track, ShoutcastInfo.empty());
										}
									});
								}
							}

						} else {
							StreamInfoTask remoteTask = new StreamInfoTask(listener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[]{track.uri});
						}
					}

				} else {
					// Called but pendingTrack is null
					if (handler != null) {
						// The progress dialog is still removed so it does not stay up with nothing
						// loading.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the pending fetch and, on the handler, replaces the progress dialog with the info
	 * dialog. The title gets the stream's song title after a blank line when there is one, and the
	 * stats block lists status, listeners, peak, maximum and bitrate one per line; the empty
	 * placeholder, compared by identity, yields neither.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					String nl = System.getProperty("line.separator");

					trackInfoTitle = (info != null && info != ShoutcastInfo.empty() && info.getSongTitle().length() > 0)
							? track.title + nl + nl + info.getSongTitle()
							: track.title;

					String infoStr = "";
					if (info != null && info != ShoutcastInfo.empty()) {
						infoStr = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = infoStr;
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastBad(track.uri);
				}
			});
		}
	}

	// The three steps of showTrackInfo that the track-info callbacks ($16, $17) run around the dialog swap.
	void updateIcon() {
		pendingTask = null;
	}

	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	void updatePlayButton() {
		pendingTrack = null;
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml, so a null URI is treated like a
	 * failed one.
	 */
	private boolean isDifferentFromLastBad(String s) {
		if (s != null && !s.equals(lastBadHtml)) return true;
		else return false;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		ProgressDialog gettingInfoDialog;
		Dialog dialog = null;

		// Each dialog is created once per id until removeDialog; the info dialog inflates a fresh
		// trackInfoView, which onPrepareDialog and onSaveInstanceState then read, and OK or cancel
		// clears showingTrackInfo.
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				// Cancelling cancels an in-flight task and removes the dialog so the next request
				// builds a new one; with no task the cancel only dismisses it.
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = gettingInfoDialog;
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}

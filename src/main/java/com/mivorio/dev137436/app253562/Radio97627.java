/*
 * Runs a playlist screen for streamed and stored audio. The playlist is built straight from
 * resource arrays, or, when the arrays make it expandable, by Radio97627_PlaylistManager, which
 * loads, expands and saves it and answers with local broadcasts. AudioService is bound in onStart
 * and unbound in onStop; playback commands go to it as startService intents carrying a track
 * index, and its local broadcasts drive the buttons, title, time label and the time label's
 * blinking while paused. A track's context menu offers track info, ringtone, notification or alarm
 * sound, sharing, and cache actions; the sound actions first pass the write-settings and
 * storage-permission checks. Shuffle and repeat modes are kept in a shared-preferences file and
 * copied onto every playlist this activity adopts.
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
 * Implements the click and playlist-adapter callbacks itself, so refreshPlaylistView can hand this
 * activity to PlaylistAdapter as both the track-click and the track-menu listener.
 */
public class Radio97627 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean loggingEnabled = true;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppLabel.getLabelRes, and the share
	 * actions use it to name the app when they have no track text.
	 */
	int appNameRes = -1;
	
	/**
	 * Set in onCreate; onStart registers all three receivers with it and onStop unregisters them,
	 * so they only hear broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Looked up lazily, only in the Stopped branch of AudioServiceReceiver; onStop nulls it so the
	 * next start finds the view again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Hold the menu action (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and the track position
	 * while the user is away on the write-settings screen or in a permission dialog; -1 means
	 * nothing is pending, and each cancel, refusal or completion puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds a track position: every caller passes the context menu's item id
	 * here, and setRingtoneFromTrack later reads it as the playlist index.
	 */
	private int pendingRingtoneType = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView consumes it resets it to -1 so the track starts
	 * only once.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private AudioCacheEntry pendingSession;

	/**
	 * A single Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Keeps this starting value until applyToolbarTheme resolves a colour from the toolbar theme
	 * or receives one from onToolbarSwatchReady.
	 */
	private int tintColor = -536870913;
	private int derivedTintColor = -536870913;
	
	/**
	 * The refresh menu item, null until onCreateOptionsMenu keeps it; while it is null,
	 * startRefreshSpinner only records a deferred request.
	 */
	private MenuItem refreshItem;

	/**
	 * Each of these gates both adding the matching entry in onTrackContextMenu and acting on it in
	 * onContextItemSelected, so a stale menu item cannot trigger a disabled action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item stays in the menu.
	 */
	private boolean shareVisible = false;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
	 * it for null first, since playback controls can be pressed before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Together with serviceBinding, this guards onStart against a second bind. Both are reset in
	 * onStop when bound or binding.
	 */
	private boolean serviceBound = false;
	/**
	 * onServiceConnected does not clear this, so after a successful bind both flags are true until
	 * onStop resets them together.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder hands the service back through serviceReference; if get() yields null,
			// audioService stays null and the checks below skip all service work.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs first so the buttons and time label reflect the service state; it does nothing
			// unless this activity's playlist is the one the service plays.
			refreshPlaybackUi();
			
			// A paused service gets the same blinking time label as a Paused broadcast would
			// produce, so reconnecting to a paused player looks the same as pausing live.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playState = audioService.getState();
				if (playState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// When the service already holds a non-empty list equal to ours, its object is adopted
			// so activity, adapter and service share one instance with one current index; when it
			// holds none or an empty one, ours is handed over; a different non-empty list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over pendingAutoStart, which means
				// track 0; both are cleared so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					playTrackAt(0);
					pendingAutoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps the old reference, which onDestroy
			// finally drops.
			serviceBound = false;
		}

	};

	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio97627_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingSession = null;
		}

	};

	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the label: blinkOn starts false, so the first tick hides it, the
			// next shows it, and so on for as long as the timer runs.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Puts the label back to VISIBLE so stopping mid-blink never leaves the time hidden; with no
	 * label looked up yet there is nothing to restore and the timer is left as is.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from metadata task
	 * callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds "Title (Artist, Album, Year)" from the parts that are present, adds the uri for
	 * remote items, and falls back to the uri alone when there is no title. Example: title "Song",
	 * no artist, album "Live", year "1999", remote uri "s1" gives "Song (Live, 1999) s1", wrapped
	 * by the listening_to string. With neither title nor uri, the string is formatted with "".
	 */
	private String describeNowPlaying(AudioItem item) {

		String what = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// present; a bare title stays as it is.
				if (gotArtist || gotAlbum || gotYear) {
					title += " (";
					if (gotArtist) {
						title += artist;
						if (gotAlbum) {
							title += ", " + album;
						}
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotAlbum) {
						title += album;
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				what = title;
			} else {
				String from = item.uri;
				if (from != null && from.length() > 0) {
					what = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, what);
	}

	private int lastRotation = -1;

	private boolean configChanging;

	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;

	private boolean pendingAutoStart;

	/**
	 * Walks the playlist on a background thread, reconciles each item's cache record with the
	 * files on disk and with the service's playback state, and reports whether anything changed;
	 * onPostExecute then redraws the list. owner must be set before execute, because every field
	 * is read through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
		
		Radio97627 owner;

		@Override
		protected final Object doInBackground(Object... params) {

			// cacheDir, from NetworkUtils.isCacheEnabled, decides whether a downloaded file may
			// count as valid; cacheEnabled, from NetworkUtils.isAvailable, decides whether queued
			// downloads may start.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheDir = NetworkUtils.isCacheEnabled();
				boolean cacheEnabled = NetworkUtils.isAvailable();

				if (owner.audioService != null) {
					// Only when this playlist is the one the service plays is the service's
					// current item used; otherwise the placeholder from AudioItem.empty() stands
					// in, and since each use of isCurrentItem is paired with playingList, the
					// placeholder's comparison result never decides anything.
					boolean playingList = owner.playlist
							.isSameAs(owner.audioService.getPlaylist());

					AudioItem current;
					if (playingList) {
						current = owner.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int total = owner.playlist.size();
					// isCancelled is checked on each pass, so the cancel(true) from onStop ends
					// the walk at the next item.
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							if (owner.cacheService.isPresent(from)) {
								CacheItem ci = owner.cacheService.getItem(from);
								// A record flagged downloaded whose file name is missing, whose
								// file is gone, or for which cacheDir is false loses the flag.
								// Example: fileName "a.mp3" with no file at getFilePath("a.mp3")
								// clears the flag and marks the list as changed.
								if (ci.downloaded) {
									boolean valid = cacheDir
											&& owner.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& (new File(owner.cacheService
													.getFilePath(ci.fileName))).exists();
									if (!valid) {
										owner.cacheService.setDownloaded(from, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheDir
											&& owner.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& (new File(owner.cacheService
													.getFilePath(ci.fileName))).exists();
									if (valid) {
										owner.cacheService.setDownloaded(from, true);
									} else {
										owner.cacheService.setItemStatus(from,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Read from the record fetched before the updates above, so the
								// branches below act on the state as it was when the record was
								// fetched.
								CacheItem.CacheState newState = ci.state;
								// Queued items start downloading only when cacheEnabled is true
								// and the item is downloadable and not a live stream; starting a
								// download does not count as a change.
								if (cacheEnabled
										&& newState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
										&& (!playingList || !isCurrentItem)) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current item of this playlist is stale and becomes
									// STOPPED.
									owner.cacheService.setItemStatus(from,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs even for items with no cache record, so the current item always
							// gets its live mark: STREAMING or PLAYING while playing, PAUSED while
							// paused; a stopped current item keeps whatever state it had.
							if (playingList && isCurrentItem) {
								if (owner.audioService
										.isPlaying()) {
									CacheItem.CacheState state;
									if (owner.audioService
											.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									owner.cacheService.setItemStatus(from, state);
									changed = true;
								} else if (owner.audioService
										.isPaused()) {
									owner.cacheService.setItemStatus(from,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run; play-state marks are left
					// untouched because there is no player state to compare with.
					int total = owner.playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (owner.cacheService.isPresent(from)) {
								CacheItem ci = owner.cacheService.getItem(from);
								if (ci.downloaded) {
									boolean valid = cacheDir
											&& owner.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& (new File(owner.cacheService
													.getFilePath(ci.fileName))).exists();
									if (!valid) {
										owner.cacheService.setDownloaded(from, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheDir
											&& owner.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& (new File(owner.cacheService
													.getFilePath(ci.fileName))).exists();
									if (valid) {
										owner.cacheService.setDownloaded(from, true);
									} else {
										owner.cacheService.setItemStatus(from,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null && owner.cacheService == null) {
				changed = false;
			}
			// The flag travels back boxed and is cast to Boolean again in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled walk changes nothing on screen; otherwise the whole list is redrawn,
			// since any row may have changed.
			if (!isCancelled()) {
				if (((Boolean) result) && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Sends the manager an EXPAND request. A template playlist carrying the path, type, current
	 * shuffle order and id is placed in the manager's static slot first, then the intent names the
	 * four resource arrays, the JSON file name and asks for a save after expanding. The result
	 * arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which replaces the repeat mode OFF
	 * set here with the saved one.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.EXPAND", null, this
						.getApplicationContext(),
				Radio97627_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97627/radio_playlist_253562_137436_97627";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The template goes into Radio97627_PlaylistManager's static slot before the EXPAND intent
		// is sent.
		Playlist temp = expander.build();
		Radio97627_PlaylistManager.setCurrentPlaylist(temp);

		intent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97627_track_files);

		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97627_track_titles);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97627_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97627_track_types);

		intent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio97627_playlist.json");

		intent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows progress on the refresh item, or defers it until the menu exists;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it again.
		startRefreshSpinner();
	}

	int trackInfoScrollY;

	/**
	 * Asks the manager to load the saved JSON playlist; maxAge goes along as MAX_AGE_MILLISECS.
	 * The answer is PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls
	 * back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent(
				"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.LOAD", null, this,
				Radio97627_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio97627_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and filled in each onPrepareDialog;
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; it is saved in the instance
	 * state so a recreated activity refills the reshown dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The running metadata task, if any; the progress dialog's cancel listener and onDestroy
	 * cancel it through this reference.
	 */
	MetadataTask trackInfoTask;
	/**
	 * The item whose info is being fetched; saved as a parcelable so a fetch that was interrupted
	 * by recreation runs again when the progress dialog is prepared.
	 */
	AudioItem trackInfoItem;
	/**
	 * The uri of a live stream whose status page failed; marked volatile so a value written from a
	 * task callback is seen by the thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Text shown by the track info dialog, all saved and restored with the instance state.
	 * showTrackInfo resets album, artist and year to empty, so those rows stay hidden unless
	 * restored values fill them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Called from the metadata callbacks. The task and item are forgotten at once; the rest is
	 * posted to the main thread, where the progress dialog is removed, the dialog texts are
	 * composed and the info dialog is shown.
	 */
	void showTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final AudioItem item = trackItem;
			final ShoutcastInfo info = shoutcastInfo;
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String line = System.getProperty("line.separator");
					// The stream's current song is added below the item title after one empty
					// line. Example: title "Radio A" and song "Track B" give "Radio A", a blank
					// line, then "Track B".
					trackInfoTitle = item.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					if (info != null && info != ShoutcastInfo.empty()) {
						boolean gotTitle = info.getSongTitle().length() > 0;
						trackInfoTitle = gotTitle ? item.title + line + line
								+ info.getSongTitle() : item.title;
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, each from its own format
						// string.
						trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
								+ getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners })
								+ line
								+ getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners })
								+ line
								+ getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners })
								+ line
								+ getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
					}
					trackInfoDescription = item.description;
					// A fresh dialog opens at the top of its description; only a restored value
					// from onSaveInstanceState keeps a scrolled position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to this activity's playlist and to the service's playlist, which may be
	 * the same object, then stores the enum name under PLAYLIST_MODE with a synchronous commit so
	 * getShuffleMode sees it at once. The options menu passes null, which skips the toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String announce) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.playbackOrder = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (announce != null && announce.length() > 0) {
			showToast(announce);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
		// The service applies the repeat mode through its own setter rather than a field write, so
		// it can act on the change itself; the value is then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (announce != null && announce.length() > 0) {
			showToast(announce);
		}
	}

	/**
	 * Both buttons share one listener, so callers switch on which to tell OK from Cancel;
	 * dismissing the dialog with back or outside touch reaches only cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Radio97627.this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing this activity's playlist; while another
		// playlist plays, this screen keeps showing play.
		int showState = isPlaying && isPlayingPlaylist() ? 1 : 0;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showState != 0) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showState != 0) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not different, so a live stream without a uri skips the fetch and gets
	 * empty stream info.
	 */
	private boolean differsFromLastBadHtml(String htmlFrom) {
		return htmlFrom != null && !htmlFrom.equals(lastBadHtml);
	}

	// Brings a freshly loaded playlist in line with the one the service plays.
	private void syncWithService(Playlist newList) {
		// If the service's list neither matches the current playlist nor equals newList, nothing
		// is handed over. Otherwise the service's current item is located in newList, its player
		// state copied, and newList given to the service.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Playlist.prepare runs before these comparisons; index recovery is needed only
				// when the service's list no longer matches the list this activity had.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					// The service list's index is trusted only if the item there is still the
					// service's current item; otherwise newList is searched by item, then by uri.
					// Example: index 3 now holds another item and the current item sits at 5 in
					// newList, so newList's index becomes 5.
					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newList.indexOf(item);
							if (newIndex == -1) {
								newIndex = newList.indexOfUri(item.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index that could not be recovered leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(newIndex)) {
						newList.setCurrentIndex(newIndex);
					}
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Records the action and position, then asks the user first. OK opens the system
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
	 * picks the pending action up again; Cancel, any other button or dismissal clears it.
	 */
	private void requestWriteSettingsThen(final int action, int ringtoneType) {

		pendingRequestCode = action;
		pendingRingtoneType = ringtoneType;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A package: URI opens the settings screen directly on this app's entry
					// instead of a list of all apps.
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored, so callers may pass an optional announcement unchecked.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Resolves the tint and applies it to the play, pause and stop icons and the title and time
	 * text. With -1 the primary colour of the toolbar theme is used; if the theme attribute
	 * resolves to 0, the previous tintColor is applied unchanged.
	 */
	private void applyToolbarTheme(int tcolor) {
		
		int ttheme;
		
		// -1 takes the tint from the toolbar theme.
		if (tcolor == -1) {
			ttheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (ttheme != 0) {
				tcolor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, ttheme));
				this.tintColor = tcolor;
			}
		} else {
			this.tintColor = tcolor;
		}

		// derivedTintColor starts equal to the tint and becomes the theme's secondary colour for
		// it when the toolbar theme resolves.
		this.derivedTintColor = this.tintColor;

		ttheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (ttheme != 0) {
			derivedTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ttheme), this.tintColor);
		}
		
		ImageView imageView;
		TextView textView;
		
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its colours with the tint.
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted. Granted: the menu action
	 * maps to a RingtoneManager type and the pending state is cleared. Not granted: the permission
	 * is requested, behind an explanation dialog when the system asks for one; the request code is
	 * the menu action itself, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void applyWithStoragePermission(final int action, int ringtoneType) {
		
		pendingRequestCode = action;
		pendingRingtoneType = ringtoneType;

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			boolean gotRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (gotRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds the action set above, unless the
							// dialog was dismissed first.
							ActivityCompat.requestPermissions(Radio97627.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			}
		} else {
			// ringtoneType carries the track position here, so it is passed on as
			// setRingtoneFromTrack's which argument.
			switch (action) {
			case MENU_RINGTONE:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * which is a track position. The checks run in order: external storage mounted, a playlist, a
	 * valid index, not a live stream, telephony for the ringtone type. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the type; each failure shows a
	 * long toast naming the reason.
	 */
	private void setRingtoneFromTrack(int which, int type) {
		
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

		} else if (playlist != null) {
			
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(which)) {
				selectedItem = playlist.getItem(which);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				boolean hasPhone = hasPhoneService();
				// Only the ringtone type needs telephony; notification and alarm sounds may still
				// be set on devices whose phone type is PHONE_TYPE_NONE.
				if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 no runtime check exists, so the answer is true; from 23 on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void setTrackTitle(String title) {
		
		// statusText keeps the shown title even when the view is missing, so it can be saved,
		// restored and compared with no_track.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist to the track and, when the service is known, hands it the playlist and
	 * sends a play intent with TRACK_INDEX. Nothing plays if the adapter has no item at that
	 * position or audioService is still null.
	 */
	private void playTrackAt(int track) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// Before refreshPlaylistView has set an adapter this yields null, and the track is not
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem foundItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (foundItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", track);
			startService(intent);
			// Dropping the view reference makes refreshPlaybackUi look the title up again, since
			// it sets the title only when trackTitleView is null.
			trackTitleView = null;
			// Reached with audioService known but serviceBound false, after a disconnect; the play
			// intent doubles as the bind intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameRes;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		default:
			// Each caller passes one of the three RingtoneManager constants, so this is reached
			// only with an unexpected type.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist; pause and stop only
	 * forward to the service. Previous and next move the service when it plays this playlist,
	 * otherwise they move only the local cursor and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {

		case R.id.play:
			
			// Before the service connects a play press does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(
						audioService.getPlayAction(), null, this, 
						audioService.getClass());
				startIntent.putExtra(
						"com.mivorio.dev137436.app253562.extra.TRACK_INDEX",
						playlist != null ? playlist
								.getCurrentIndex() : 0);
				startIntent.putExtra(
						"com.mivorio.dev137436.app253562.extra.PLAYER_TYPE",
						3);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, 
						audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(stopIntent);
			}
			break;

		case R.id.prev:
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this, 
						audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this, 
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle: {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// two states.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat: {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the mode is
			// read as OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				// A single track is repeating.
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// All tracks are repeating.
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// Repeat is off.
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions such as RecyclerView.NO_POSITION come from rows no longer bound and
		// are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Used as context menu group ids; MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also serve
	 * as permission request codes, so they must stay distinct from REQUEST_WRITE_SETTINGS and from
	 * codes handled by super.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * The MENU_TRACK_ group ids from here on are handled by onContextItemSelected.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_TRACK_PLAY = 11;
	private static final int MENU_TRACK_DOWNLOAD = 12;
	private static final int MENU_TRACK_CANCEL_DOWNLOAD = 13;
	private static final int MENU_TRACK_START = 14;
	private static final int MENU_TRACK_RESUME = 15;
	private static final int MENU_TRACK_PAUSE = 16;
	private static final int MENU_TRACK_STOP = 17;
	private static final int MENU_TRACK_RESTART = 18;
	private static final int MENU_TRACK_DELETE = 19;

	/**
	 * Each entry carries its action as the group id and the track position as the item id. The
	 * header shows the track title, and track info is offered only when the item exists; the sound
	 * and share entries also need their allowed flags.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int which) {
		
		if (playlist != null && playlist.isValidIndex(which)) {
			
			AudioItem item = playlist.getItem(which);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO,
						which, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// A ringtone needs telephony, so the entry is hidden on devices without it, matching
			// the check in setRingtoneFromTrack.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_RINGTONE, which, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION, which, 0,
						R.string.audio_context_menu_notification_sound);
			}
		
			if (alarmAllowed) {
				menu.add(MENU_ALARM, which, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_SHARE, which, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// onTrackContextMenu puts the track position in the item id and the action in the group id. An id
		// of -1 is not a track, so it goes to super.
		int mover = item.getItemId();
		if (mover == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
			// Only the item is stored here; the progress dialog's onPrepareDialog starts the
			// actual fetch, so it also runs again when the dialog is reshown after recreation.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(mover);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
		
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					// With write-settings access the flow goes straight to the storage permission
					// step; otherwise the settings screen comes first and onActivityResult
					// continues. The track position travels in the ringtoneType parameter.
					if (canWriteSettings()) {
						applyWithStoragePermission(MENU_RINGTONE, mover);
					} else {
						requestWriteSettingsThen(MENU_RINGTONE, mover);
					}
				}
				return true;
			
			case MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(MENU_NOTIFICATION, mover);
					} else {
						requestWriteSettingsThen(MENU_NOTIFICATION, mover);
					}
				}
				return true;
			
			case MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(MENU_ALARM, mover);
					} else {
						requestWriteSettingsThen(MENU_ALARM, mover);
					}
				}
				return true;

			case MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(mover);
						if (shareItem != null) {
							// describeNowPlaying gives the same wording as the toolbar share uses
							// for a track from the playlist.
							String shareText = describeNowPlaying(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appNameRes)); 
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			case MENU_TRACK_PLAY: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(mover);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream()) {
						// Downloads the track and plays it once the download completes, through a
						// PendingIntent aimed at AudioService's PLAY action.
						int notificationId = NotificationIds.nextId();

						// Play once the download has completed.
						Playlist onCompletePlaylist = playlist;
						
						String clickTitle = downloadItem.title;
						
						// The completion intent carries what AudioService needs to play without
						// this activity: track index, player type, playlist id, the manager's
						// action prefix, an optional title and a nested PendingIntent that loads
						// the playlist file.
						Intent onCompleteIntent = new Intent(
								"com.mivorio.dev137436.app253562.audio.action.PLAY", null,
								this, AudioService.class);
						onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", mover);
						onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
						
						if (onCompletePlaylist != null) {
							onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", onCompletePlaylist.id);
						}
						onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
								Radio97627_PlaylistManager.getActionPrefix());
						if (clickTitle != null && !clickTitle.isEmpty()) {
							onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", clickTitle);
						}
						
						Intent loadPlaylist = Radio97627_PlaylistManager
								.createLoadIntent(this, "Radio97627_playlist.json");

						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId, since PendingIntents with equal intents and
						// equal codes are matched and reused, and with flags 0 an existing one
						// would keep its old extras.
						onCompleteIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this,
									NotificationIds.nextId(),
									loadPlaylist, 0));

						PendingIntent clickIntent = PendingIntent
								.getService(this, 
										notificationId, 
										onCompleteIntent, 
										0);

						// A bound cache service takes the PendingIntent directly; otherwise the
						// same request goes as a DOWNLOAD intent with AUTOPLAY set to true.
						if (clickIntent != null) {
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, true,
										clickIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", clickIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			// Caches the file only; AUTOPLAY false means nothing plays when the download finishes.
			case MENU_TRACK_DOWNLOAD: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(mover);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(downloadItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			case MENU_TRACK_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(mover);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				return true;
			}
		
			// Start and resume both play the row from its start position through playTrackAt.
			case MENU_TRACK_START:
			case MENU_TRACK_RESUME:
				playTrackAt(mover);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		
			case MENU_TRACK_PAUSE:
				// Pause and stop act only on the row that is the service's current track of this
				// playlist; choosing them on another row does nothing.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(mover)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
		
			case MENU_TRACK_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(mover)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case MENU_TRACK_RESTART: {
				boolean updateList = false;
				// For the current track the service's playback is reset and the cached progress
				// set to 0; for any other row only the progress is reset. The list is redrawn only
				// when one of these happened.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(mover)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setDownloadProgress(playlist.getItemUri(mover), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setDownloadProgress(playlist.getItemUri(mover), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Without a bound cache service the delete goes as a DELETE intent carrying the item's
			// uri.
			case MENU_TRACK_DELETE: {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(mover);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null, 
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
	
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Puts the playlist in the manager's static slot, then sends the SAVE intent;
	 * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED answer.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.action.SAVE", null, this, 
				Radio97627_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio97627_playlist.json");

		Radio97627_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Last title set through setTrackTitle; saved and restored so the title survives recreation.
	 */
	private String statusText;

	/**
	 * Sets up the controls, buttons and list, restores the saved fields, and starts or awaits the
	 * playlist. Results from the manager arrive later as broadcasts, handled once onStart has
	 * registered the receiver.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle((R.string.Radio97627_activity_title));

		// The ViewStub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) leaves
		// the inflated root with the id its own layout gives it.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicBox = musicControls.inflate();
			if (musicBox == null) {
				musicControls.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView its size does not depend on the adapter's contents, so item
		// changes skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameRes == -1) {
			appNameRes = AppLabel.getLabelRes(this);
		}

		// True when a track info fetch was in progress at save time; it forces maxAge 0 below, as
		// an open info dialog does.
		boolean savedInstanceTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				savedInstanceTrack = true;
			}
			// Restore track info.
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			// Restore status label.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent launchIntent = getIntent();
		// Launch extras count only on first creation, so a rotation cannot replay the auto-play
		// track.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		
		// Each creation starts with no implicit auto-start of track 0; only autoPlayTrack can
		// start playback.
		pendingAutoStart = false;

		// While the manager is already loading or expanding, no second request is sent; the
		// broadcast for the running one will deliver the playlist.
		if (!Radio97627_PlaylistManager
				.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio97627_track_types,
							R.array.Radio97627_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day; 0 is sent instead while a track info dialog is shown or
				// being fetched.
				long maxAge = 0;
				if (!showingTrackInfo && !savedInstanceTrack) {
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			} else {
				// The non-expandable list is built synchronously from four resource arrays, with
				// the saved repeat mode applied here directly.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97627/radio_playlist_253562_137436_97627";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio97627_track_files,
						R.array.Radio97627_track_titles,
						R.array.Radio97627_track_descriptions,
						R.array.Radio97627_track_types);
				loaded.type = Playlist.PlaylistType.AUTOMATIC;
				loaded.playbackOrder = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// Only on first creation are the flags worked out again; after recreation the saved
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio97627_track_types,
								R.array.Radio97627_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio97627_PlaylistManager
					.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, ad);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 resolves the tint from the toolbar theme; onToolbarSwatchReady may apply another
		// colour later.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The saved name wins; without one the order comes from the playlist, then from the service,
	 * then defaults to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException for a stored name that no longer exists.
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
	 * Unlike getShuffleMode there is no fallback chain; without a saved value the mode is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(
				getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Ids for the activity's managed dialogs, shown with showDialog and discarded with
	 * removeDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	
	/**
	 * Managed dialogs are created once and reused; onPrepareDialog runs before every showing. The
	 * info dialog's OK and cancel both end showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog result;
		
		switch (dialog) {
		case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(Radio97627.this).setTitle(
						R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate spinner shown while metadata loads; cancelling it also cancels the
			// task and removes the dialog, so the next showDialog builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			String getting = getString(R.string.getting_track_info);
			progressDialog.setMessage(getting);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
					    trackInfoTask.cancel(true);
					    trackInfoTask = null;
					    trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(dialog);
		}
		
		return result;
	}

	/**
	 * For DIALOG_TRACK_INFO it fills the rows from the trackInfo fields. For
	 * DIALOG_GETTING_TRACK_INFO it starts the fetch that suits the item: live streams query the
	 * stream's status, assets are read from the APK, other items are read from their uri.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog theDialog) {
		super.onPrepareDialog(dialog, theDialog);
		if (dialog == DIALOG_TRACK_INFO) {
			// After recreation the system reshows a managed dialog, and this flag decides whether
			// the restored texts are put into it.
			if (showingTrackInfo && trackInfoView != null) {

				String title;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? 
							trackInfoTitle : 
								getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional row has a heading, a divider line and a text; all three are shown
				// only when the text is non-empty and hidden with GONE otherwise, so no empty
				// heading is left.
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
						// Scrolling is posted because the text has not been laid out yet;
						// scrolling straight away would stop at the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								// Restore the scroll position once the dialog is laid out.
								@Override
								public final void run() {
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
		} else if (dialog == DIALOG_GETTING_TRACK_INFO) {
			// Captured in a final local so the callbacks below show the item that was current when
			// the fetch started.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri whose status page failed before is not queried again; the dialog opens
					// with empty stream info instead.
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						// Both outcomes end in showTrackInfo; a failure first records the uri in
						// lastBadHtml.
						MetadataFetchTask.Callback metadataCallback = new MetadataFetchTask.Callback() {
							
							@Override
							public final void onLoaded(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String url, int code) {
								// Remember the failing status page so it is not queried again.
								lastBadHtml = item.uri;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// The TrackInfo result is not used for the texts; showTrackInfo gets null
					// stream info, so the stream row stays empty.
					DialogCallback metadataCallback = new DialogCallback() {
						
						@Override
						public final void onTrackInfoLoaded(TrackInfo result) {
							showTrackInfo(item, null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// The asset path is folder plus "/" plus uri, or the uri alone when
							// the folder is null or empty. Example: folder "tracks" and uri
							// "a.mp3" give "tracks/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and the
							// spinner removed through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			
			} else if (handler != null) {
				// With no item to fetch, the spinner is removed through a post, because removing
				// it from inside its own prepare step would act on a dialog that is still being
				// shown.
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Kept apart from the menu ids 1 to 3, which are the request codes for the storage permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The screen's result code is not consulted; the permission is read again, since
				// the user may leave the screen either way.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						applyWithStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes here are the menu actions sent by applyWithStoragePermission. An empty
	 * grantResults, as when the request is interrupted, counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared whatever the outcome, so a later settings result cannot
		// replay it.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in afterwards, then scrolls to
	 * the row saved by savePlaybackState. Auto-play fires only when the service is stopped, or
	 * paused on a different playlist, so it does not interrupt what the user is playing.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio97627));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		
		// The activity's own preferences hold listIndex, separate from the shared audio
		// preferences file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			// Scroll to previous position.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				// autoPlayTrack is cleared below even when this test fails, so a busy player
				// discards the request instead of deferring it.
				if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoStart) {
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			
			pendingAutoStart = false;
		}
	}

	/**
	 * Shuffle and repeat live in this named file, separate from the activity's own preferences
	 * that keep list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view here, because the field holds only
		// the value from the last restore or reset.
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saves the list position and playlist state each time the activity leaves the foreground,
		// not only when it stops.
		savePlaybackState();

		// Reset configuration-change flag.
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as a toolbar action with its own icon when shareVisible is set,
		// and removed otherwise.
		if (shareVisible) {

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
		
		// The refresh item exists only for manager-built playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}

		} else {
			
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items need a playlist and report handled only when one exists. Shuffle items are
	 * applied but still reported unhandled, so they also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Playlist.RepeatMode mode;
		Playlist.PlaybackOrder order;
		boolean handled;
		
		switch (item.getItemId()) {
		
		case R.id.repeat_mode_off:
			mode = Playlist.RepeatMode.OFF;
			if (playlist != null) { 
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			mode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) { 
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			mode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			order = Playlist.PlaybackOrder.SEQUENTIAL;
			setShuffleMode(order, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			order = Playlist.PlaybackOrder.SHUFFLE;
			setShuffleMode(order, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, Radio97627.this, 
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position and state are saved before a fresh expansion replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share: {
			String shareText = "";
			// The service's now-playing text is preferred unless it is the no_track placeholder;
			// remote items add their uri. Without a service track the playlist's current item is
			// described, and the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String statusTitle = audioService.getNowPlayingText();
				if (statusTitle != null && statusTitle.length() > 0) {
					if (statusTitle
							.equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to,
								statusTitle);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
			} else if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					shareText = describeNowPlaying(item2);
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppLabel.getAppName(Radio97627.this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		}
		// This item only reports that there is no current track to scroll to.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		boolean result;
		if (!handled) {
			result = super.onOptionsItemSelected(item) ? true : false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding auto-creates the service; the START action and player type 3 ride on the bind
		// intent.
		if (!serviceBound && !serviceBinding) {
			Intent intent;

			serviceBinding = true;
			intent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, 
					Radio97627.this, AudioService.class);

			intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so a start-stop cycle registers each once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Covers the case where the service was still bound from before, when no
		// onServiceConnected call would refresh the controls.
		refreshPlaybackUi();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, unregisters the receivers and drops view references so the next
	 * start rebuilds them.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Radio97627_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// unbindService also cancels a bind that has not connected yet, so both flags are reset
		// together.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The metadata task is cancelled so its callback cannot post dialog work for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Writes the first fully visible row, the playlist's player state and current index with a
	 * synchronous commit; NO_POSITION, which an empty or not yet laid out list returns, is stored
	 * as 0.
	 */
	private void savePlaybackState() {
		
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97627_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The reference to this activity's playlist is compared with the service's by isSameAs, which
	 * is what gates every playback broadcast and control update here.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 

	private boolean hasPhoneService() {
		
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If no TelephonyManager is available the device is assumed to have a phone; only
		// PHONE_TYPE_NONE means none.
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (!"com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * updates the buttons, time and blinking, POSITION_CHANGED the seek bar and time,
	 * NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			int position;
			
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
				String playbackName = intent
						.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
				PlaylistAdapter adapter;
				intent.getIntExtra(
						"com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
				// The state arrives as the enum constant's name, so a name unknown to
				// PlaybackState throws here.
				switch (AudioService.PlaybackState
						.valueOf(playbackName)) {
				// Stopped resets the seek bar and time to the start, shows play, ends blinking and
				// blanks the title unless it is the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing already shows pause and the new title, so the controls respond before
				// audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// refreshPlaybackUi also schedules progressUpdater, which keeps the time moving
				// once per second.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows play and starts blinking the time; the next Playing or Stopped
				// state ends the blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row marks follow the player.
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Without a seek bar only the time is shown.
				if (seekBar != null) {
					// The position extra defaults to 0 when missing, which shows the start of the
					// track.
					position = intent.getIntExtra(
							"com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra(
							"com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// A missing or empty text becomes the no_track placeholder.
				String text = intent.getStringExtra(
						"com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, a new text replaces a real title with "", so a stopped player
					// does not show the last track's name; the placeholder itself is left in
					// place.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; TRACK_CHANGED is received but changes
				// nothing here.
				String error = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
    }
	
	/**
	 * This receives the manager's broadcasts. Loaded and expanded playlists always get the saved
	 * repeat mode and the current shuffle order, whatever the file held.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean update = false;
			
			if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced: the new list goes to the service
				// only if the service has none or is playing the old one.
				update = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist newPlaylist = Radio97627_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					
					// Sync comes before the service hand-off, so the new list already carries the
					// service's current index and player state.
					syncWithService(playlist);

					refreshPlaylistView();
					// Saved again right away so the file holds the repeat and shuffle modes just
					// applied.
					savePlaylist();
					
					if (update && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playState = audioService.getState();
						if (playState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else
			if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();

			} else
			if ("com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-off as PLAYLIST_LOADED, but without the extra save, since the expand
				// request already asked for one.
				update = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist newPlaylist = Radio97627_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					
					syncWithService(playlist);
	
					refreshPlaylistView();
					
					if (update && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			} else
			if (!"com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev137436.app253562.Radio97627.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an expanding error has a visible effect, stopping the spinner; loading and
				// saving errors are passed over.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Collapses the action view and drops any deferred start, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner; without the menu item the
	 * request is recorded and onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpinner() {

		boolean defer = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			// The menu is not ready yet; start once it is created.
			defer = true;
		}
		startProgressWhenReady = defer;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only manager-built playlists are re-read when the activity comes back from being
		// stopped.
		if (playlistExpandable) {
			AdManager.refresh();
			// EXPANDED repeats the expansion; SAVED reloads the file with a one-day maximum age;
			// other statuses leave the playlist as it is.
			PlaylistStatus status = Radio97627_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Does nothing unless the service plays this playlist. A service without a track shows "0:00";
	 * with one, the time comes from getPosition, where -1 also shows as "0:00".
	 */
	private void refreshPlaybackUi() {

		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is fetched only when the view reference has been dropped, as
				// playTrackAt and onStop do, so an existing title is not overwritten on each
				// refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String displayText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(displayText);
				// Playing starts the once-per-second updater on the time label.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Update the progress again in one second.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Reposts itself every second only while the service reports playing, so a pause or stop ends
	 * the loop after one more run. It posts on the seek bar when there is one, otherwise on the
	 * time label.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 shows "0:00" in the label.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress again in one second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress again in one second.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {

		// -1 means no swatch colour; the controls keep their background and only the tint is
		// applied.
		if (color != -1) {
			swatchColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		
		// A tintColor of -1 makes applyToolbarTheme fall back to the toolbar theme's colour.
		applyToolbarTheme(tintColor);
	}
	
	/**
	 * Background colour last applied to the music controls by onToolbarSwatchReady.
	 */
	private int swatchColor;

	// Steps of showTrackInfo, for Radio97627$16 and $17: forget the task, reset the scroll,
	// forget the item.
	void dismissTrackInfoLoading() {
		// Only the reference is dropped; the task keeps running, unlike when the progress dialog's
		// cancel listener cancels it.
		trackInfoTask = null;
	}

	void refreshTrackInfoLabels() {
		// The next description shown in the info dialog scrolls back to the top.
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		// Without an item, preparing DIALOG_GETTING_TRACK_INFO only removes the spinner and starts
		// no fetch.
		trackInfoItem = null;
	}
}

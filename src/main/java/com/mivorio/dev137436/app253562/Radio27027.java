/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start intents
 * and direct calls, mirroring its state in a seek bar, elapsed time, title and play/pause buttons.
 * The playlist is either built straight from four resource arrays or loaded, expanded and saved by
 * Radio27027_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver applies playback broadcasts only while the service
 * holds this screen's playlist. Binding and receiver registration happen in onStart and are undone
 * in onStop. An autoplay request waits until both the playlist and the service exist, and
 * whichever of refreshAdapter or onServiceConnected runs with both present consumes it. Ringtone,
 * notification and alarm actions pass through a write-settings step and a storage permission step,
 * carrying the pending type and track index in fields.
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

import com.mivorio.dev137436.app253562.AudioService.PlaybackState;
import com.mivorio.dev137436.app253562.CacheItem.CacheState;
import com.mivorio.dev137436.app253562.Playlist.AdvanceReason;
import com.mivorio.dev137436.app253562.Playlist.PlaybackOrder;
import com.mivorio.dev137436.app253562.Playlist.PlaylistType;
import com.mivorio.dev137436.app253562.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one radio playlist; it is also the click listener for the control buttons and the
 * row and context-menu listener for the playlist adapter.
 */
public class Radio27027 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt only binds
	 * again when this is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives; onStop unbinds when either this or serviceBound is set, then clears
	 * both.
	 */
	private boolean serviceBinding = false;

	/**
	 * Bound cache service, or null; several context-menu actions fall back to starting
	 * AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService cacheService = null;

	private boolean cacheBound = false;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask = null;

	private SeekBar seekBar = null;

	private TextView timeCurrentView = null;

	protected RecyclerView recyclerView = null;

	private TextView trackTitleView = null;

	private ImageButton playButton = null;

	private ImageButton pauseButton = null;

	private ImageButton stopButton = null;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view cannot be found, saved in
	 * the instance state and compared with the no_track string before clearing the title.
	 */
	private String statusText;

	/**
	 * Track whose info is being fetched for progress dialog 3; saved as a parcelable, and a
	 * non-null value on recreation makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * Running info fetch; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	MetadataTask infoTask;

	private Playlist playlist = null;

	/**
	 * Stream URL whose metadata fetch last reported an error; differsFromLastBad uses it to skip a
	 * repeat fetch of the same URL. Being volatile, a write on one thread is visible to reads on
	 * others.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * When true, the first track is played once the playlist and the service both exist; cleared
	 * whether or not it played.
	 */
	private boolean autoPlayPending = false;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
	 * precedence over autoPlayPending and is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Permission step in progress, one of the PERMISSION_RESULT constants 1 to 3, or -1 for none;
	 * it is also passed as the request code of the storage permission request.
	 */
	private int pendingRingtoneType = -1;

	
	private AudioServiceReceiver audioReceiver = null;

	private SetRingtoneReceiver ringtoneReceiver = null;

	private PlaylistManagerReceiver playlistReceiver = null;

	/**
	 * True while info dialog 2 is open; the dialog's OK and cancel listeners clear it, and it is
	 * saved so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo = false;

	private AudioService audioService = null;

	private Toast toast = null;

	/**
	 * Content view of info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView = null;

	/**
	 * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
	 * restored in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;

	/**
	 * Info dialog fields, filled by showTrackInfo and saved across recreation; a null or empty
	 * value hides that section's heading, divider and text.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;
	
	String trackDescription;

	/**
	 * ARGB color used to tint the controls; the 0xdf alpha makes it slightly translucent until
	 * applyToolbarTheme replaces it.
	 */
	private int textColor = 0xdfffffff;

	private int iconColor = 0xdfffffff;

	/**
	 * Refresh item of the options menu, or null when the menu has not been built or the item was
	 * removed; expanding its action view shows refresh progress.
	 */
	private MenuItem refreshMenuItem = null;

	/**
	 * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu can
	 * replay it; saved across recreation.
	 */
	private boolean progressWhenReady = false;

	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh = false;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager instead of built directly.
	 */
	private boolean playlistExpandable = false;

	protected LinearLayoutManager linearLayout = null;

	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean timeVisible = false;

	// Toggles the elapsed time text while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Starting from false, the first tick hides the time and flips the flag, the second
			// shows it, and so on; callers that stop the blinker set the view visible themselves.
			if (timeCurrentView != null)
			{
				if (timeVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * Feature switches: shareInMenu keeps the share item in the options menu, and the other four
	 * decide which context-menu entries are added and acted on.
	 */
	private boolean shareInMenu = false;

	private boolean shareSupported = false;

	private boolean alarmSupported = false;

	private boolean notificationSupported = false;

	private boolean ringtoneSupported = false;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// started from another playlist does not change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown state name, so every STATE_CHANGED
				// broadcast needs a valid STATE extra.
				switch (PlaybackState.valueOf(stateName))
				{
					case Stopped:
						// seekBar is cleared in onStop, so it is looked up again before resetting
						// it.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it is showing something other than the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updatePlaybackUi refreshes the time and reschedules the one-second progress
					// poll.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null)
						{
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused, the elapsed time flashes; each of the other states stops the
					// blinker and makes the time visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn so their playing or paused marks follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			// An empty text becomes no_track; a non-empty text received while the service is
			// stopped and the title shows something other than no_track becomes empty instead.
			if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			// Error messages replace the track title; a missing message leaves the title as it is.
			if ("com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests this screen
	 * sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{

				// playerHasPlaylist must be computed before the playlist field is replaced below.
				// isSameAs compares against the playlist this screen held until now. It is
				// true when the service has no playlist or is already on this screen's source.
				Boolean playerHasPlaylist = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the playlist field is replaced, since getPlaylistOrder
				// falls back to the old playlist's order.
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getPlaylistOrder();
				Playlist currentPlaylist = Radio27027_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// The manager's current playlist becomes this screen's playlist. Repeat is the
					// saved mode, and the order comes from getPlaylistOrder, so a loaded file never
					// brings its own modes.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Hands the new playlist to the service, keeping its current track, before the
					// adapter shows it.
					applyPlaylistToService(playlist);
					refreshAdapter();

					// The loaded playlist is written back under the same file name.
					savePlaylist();

					// When the service had no playlist or was on this screen's source, it is given
					// the new instance again and playerType is set to 3, the value used each time
					// this screen hands over its playlist.
					if (playerHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through an expand request.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{

				// Same handling as a load, without saving here because the expand request asked
				// the manager to save afterwards; the refresh progress stops whether or not a
				// playlist came back.
				Boolean playerHasPlaylist = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getPlaylistOrder();
				Playlist currentPlaylist = Radio27027_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistToService(playlist);
					refreshAdapter();
					if (playerHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed with valueOf; only an expansion error needs work here,
				// stopping the refresh progress.
				final String errorType = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
				if (errorType != null)
				{
					switch (PlaylistStatus.valueOf(errorType))
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the track it is on
	private void applyPlaylistToService(final Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a playlist to give it.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match this screen's and comes from a
				// different source, the method returns early, leaving the service on the other
				// screen's playlist.
				if (!previousPlaylist.matches(playlist))
				{
					if (!previousPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The old index is kept if it still points at the service's current item;
					// otherwise the current item is looked up in the new list, first by item then
					// by URI. Example: a track at index 4 that moved to index 2 after a refresh is
					// found by indexOf and index 2 becomes current.
					int oldIndex = previousPlaylist.getCurrentIndex();
					if (oldIndex == -1
							|| !AudioItem.areSame(previousPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem oldAudioItem = audioService.getCurrentItem();
						if (oldAudioItem != null)
						{
							oldIndex = newPlaylist.indexOf(oldAudioItem);
							if (oldIndex == -1)
							{
								oldIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
							}
						}
						else
						{
							oldIndex = -1;
						}
					}
					// An index of -1 or one past the end of the new list leaves the new playlist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The service's state is copied so savePlaybackState can store it with the
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only acts while the service holds this playlist. The title is set only when the cached title
	 * view is null, which playTrackAt and onStop arrange to force a refresh; a position of -1
	 * shows 0:00, and a playing service schedules the progress poll one second later.
	 */
	private void updatePlaybackUi()
	{
		final AudioService svc = audioService;
		if (svc != null && isPlayingThisPlaylist())
		{
			if (svc.hasTrack())
			{
				if (null == trackTitleView)
				{
					setTrackTitle(svc.getNowPlayingText());
				}
				final int position;
				if (-1 != (position = svc.getPosition()))
				{
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				if (svc.isPlaying())
				{
					if (null != timeCurrentView)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(svc.isPlaying());
		}
	}

	/**
	 * Created on the activity's thread, so runnables posted to it can open and remove dialogs.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and player
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved order wins; without one, the current playlist's order is used, then the service's,
	 * then SEQUENTIAL. A saved name that is not a PlaybackOrder constant makes valueOf throw.
	 */
	private PlaybackOrder getPlaylistOrder()
	{
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		PlaybackOrder playbackOrder = savedOrder != null ? PlaybackOrder.valueOf(savedOrder) : null;
		if (null == playbackOrder)
		{
			if (null != playlist)
			{
				playbackOrder = playlist.playbackOrder;
			}
			else if (null != audioService)
			{
				playbackOrder = audioService.getPlaybackOrder();
			}
			else
			{
				playbackOrder = PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Reads only the saved preference, defaulting to OFF; the playlist's own mode is not
	 * consulted.
	 */
	private RepeatMode getRepeatMode()
	{
		return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The order is applied to this screen's playlist and to whatever playlist the service holds,
	 * then saved with commit, which writes synchronously. The toast is skipped for a null or empty
	 * message, as menu items pass null.
	 */
	private void setShuffleMode(final PlaybackOrder playbackOrder,
			final String message)
	{
		if (null != playlist)
		{
			playlist.playbackOrder = playbackOrder;
		}
		Playlist p = null;
		if (null != audioService)
		{
			p = audioService.getPlaylist();
		}
		if (null != p)
		{
			p.playbackOrder = playbackOrder;
		}
		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString("PLAYLIST_MODE", playbackOrder.name());
				ed.commit();
			}
		}

		if (null != message && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service takes the mode through setRepeatMode rather than a
	 * field write on its playlist.
	 */
	private void setRepeatMode(final RepeatMode repeatMode,
			final String message)
	{
		final AudioService svc = audioService;
		if (null != svc)
		{
			svc.setRepeatMode(repeatMode);
		}
		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (null != message && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so the
	 * loop ends on its own after a pause or stop; it posts on the seek bar when there is one,
	 * otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position;
					if (-1 != (position = audioService.getPosition()))
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position;
					if (-1 != (position = audioService.getPosition()))
					{
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * False when unbound or when no playlist has been built yet.
	 */
	private boolean isPlayingThisPlaylist()
	{
		final AudioService svc = audioService;
		return null != svc && null != playlist && playlist.isSameAs(svc.getPlaylist());
	}

	/**
	 * Caches the title view after its first successful lookup; onStop and playTrackAt clear the
	 * cache so the next call looks it up again.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		TextView tv = trackTitleView;
		if (null == tv)
		{
			trackTitleView = tv = (TextView) findViewById(R.id.track_title);
		}
		if (null != tv)
		{
			tv.setText(text);
		}
	}

	private void setCurrentTime(final String text)
	{
		TextView tv = timeCurrentView;
		if (null == tv)
		{
			timeCurrentView = tv = (TextView) findViewById(R.id.time_current);
		}
		if (null != tv)
		{
			tv.setText(text);
		}
	}

	/**
	 * Pause is shown only when playback is on and the service holds this playlist; otherwise play
	 * is shown. Example: the service playing another screen's playlist leaves play visible and
	 * pause hidden.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean isPlayingThis = playing && isPlayingThisPlaylist();
		ImageButton playBtn = playButton;
		if (null == playBtn)
		{
			playButton = playBtn = (ImageButton) findViewById(R.id.play);
		}
		if (null != playBtn)
		{
			if (isPlayingThis)
			{
				playBtn.setVisibility(View.GONE);
			}
			else
			{
				playBtn.setVisibility(View.VISIBLE);
			}
		}
		ImageButton pauseBtn = pauseButton;
		if (null == pauseBtn)
		{
			pauseButton = pauseBtn = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseBtn)
		{
			if (isPlayingThis)
			{
				pauseBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is published through
	 * setCurrentPlaylist before the manager is started.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.action.SAVE", null, this,
				Radio27027_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio27027_playlist.json");
		Radio27027_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; callers pass 0 or 86,400,000 (24 * 60
	 * * 60 * 1000, one day).
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.action.LOAD", null, this,
				Radio27027_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio27027_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Publishes a placeholder playlist with this screen's path, automatic type, saved order and
	 * the class name as id, then asks the manager to expand it from the four resource arrays and
	 * save the result; the reply arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist()
	{
		final Context ctx = getApplicationContext();
		final Intent serviceIntent = new Intent("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.action.EXPAND", null, ctx,
				Radio27027_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio27027/radio_playlist_253562_137436_27027";
		builder.type = PlaylistType.AUTOMATIC;
		builder.playbackOrder = getPlaylistOrder();
		// Repeat is OFF here; the receiver applies the saved repeat mode when the expanded list
		// comes back.
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio27027_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio27027_track_files);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio27027_track_titles);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio27027_track_descriptions);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio27027_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME",
				"Radio27027_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		// Shows refresh progress, or remembers to show it once the menu exists.
		updateRefreshItem();
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter yields an item and the service
	 * is bound; with no service the call only changes the cursor.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem selectedTrack = null;
		final RecyclerView listView = recyclerView;
		// The adapter is always the PlaylistAdapter installed by refreshAdapter, so the cast holds
		// once a playlist has been shown.
		final PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		if (null != adapter)
		{
			selectedTrack = (AudioItem) adapter.getItem(trackIndex);
		}
		if (null != selectedTrack)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// The play intent carries the index, and the service is started as well as bound
				// so playback survives unbinding in onStop.
				final Intent i = new Intent(audioService.getPlayAction(), null, Radio27027.this,
						audioService.getClass());
				i.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", trackIndex);
				startService(i);
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Installs or updates the adapter, restores the saved scroll row, then consumes any pending
	 * autoplay.
	 */
	private void refreshAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (null == adapter)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio27027));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != playlistAdapter)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from savePlaybackState; with nothing saved the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (linearLayout != null)
			{
				linearLayout.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			// Autoplay starts only if the service is stopped, or paused on a different playlist,
			// so playback already running is not interrupted. Example: autoPlayTrack 2 while the
			// service plays plays nothing, yet the request is cleared to -1.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
				return;
			}
		}
	}

	/**
	 * Wires the bound service into the screen once binding completes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder carries a reference to the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (null != audioService)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == PlaybackState.Paused)
					{
						BlinkTimer bt = timeBlinker;
						if (null != bt)
						{
							bt.start();
						}
					}
				}
			}
			if (null != playlist && null != audioService)
			{
				Playlist p = audioService.getPlaylist();
				// An empty service gets this screen's playlist; a service already on the same
				// source hands its own instance back, so this screen sees the service's live index
				// and state.
				if (null == p || p.size() == 0)
				{

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{

					boolean plEquals = playlist.isSameAs(p);
					if (plEquals)
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				// Unlike refreshAdapter, autoplay here does not check the service's state first.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file and asks for this screen's cache file to be
	 * loaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio27027_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// The cached playback entry is dropped together with the connection.
			playbackTask = null;
		}
	};
	
	private AudioCacheEntry playbackTask = null;

	/**
	 * Clears the fetch markers at once, then on the UI handler removes progress dialog 3, fills
	 * the info fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (null != uiHandler)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					String trackShoutcast;
					// Stats are shown only when info is neither null nor the same object as
					// ShoutcastInfo.empty(); the comparison is by reference.
					if (info != null && info != ShoutcastInfo.empty())
					{
						final String nl = System.getProperty("line.separator");
						String trackTitle = item.title;
						// A non-empty stream song title is appended after a blank line. Example:
						// title "Jazz FM" and song "Blue" give "Jazz FM", two line breaks, "Blue".
						if (info.getSongTitle().length() > 0)
						{
							trackTitle += nl + nl + info.getSongTitle();
						}
						Radio27027.this.trackTitle = trackTitle;
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum, and bitrate.
						trackShoutcast = getString(info.online != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Radio27027.this.trackTitle = item.title;
						trackShoutcast = "";
					}
					Radio27027.this.trackShoutcast = trackShoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	// The three steps of showTrackInfo that the track-info callbacks ($16, $17) run around the dialog swap.
	static void clearTrackInfoTask(final Radio27027 radio)
	{
		radio.infoTask = null;
	}

	static void resetTrackInfoScroll(final Radio27027 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	static void clearPendingTrack(final Radio27027 radio)
	{
		radio.pendingItem = null;
	}

	private boolean differsFromLastBad(final String newBad)
	{
		return (null != newBad) && !newBad.equals(lastBadHtml);
	}

	/**
	 * Background pass that reconciles each cache record with the file on disk and with the
	 * service's live state, returning whether anything changed so onPostExecute can redraw the
	 * list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio27027 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			if (null != activity.playlist && null != activity.cacheService)
			{
				// When caching is disabled, no file counts as existing, so every downloaded item
				// is marked not downloaded.
				final boolean enabled = NetworkUtils.isCacheEnabled();
				final boolean allowed = NetworkUtils.isAvailable();
				if (null != activity.audioService)
				{
					// When the service holds a different playlist, samePlaylist is false and the
					// live-state block below is skipped for every item.
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (null == item)
						{
							continue;
						}
						final String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.isPresent(uri))
						{
							CacheItem result = activity.cacheService.getItem(uri);
							// A downloaded flag whose file is missing is cleared.
							if (result.downloaded)
							{
								boolean exists = (enabled && null != activity.cacheService &&
										null != result.fileName &&
										result.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(result.fileName)).exists());
								if (!exists)
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else
							{
								// A record in DOWNLOADED state without the flag gets the flag if
								// the file exists and goes back to NONE if not.
								if (result.state == CacheState.DOWNLOADED)
								{
									boolean exists = (enabled && null != activity.cacheService &&
											null != result.fileName &&
											result.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(result.fileName)).exists());
									if (exists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheState state = result.state;
							// Queued items start downloading only while the network is available,
							// and never for live streams or items that cannot be downloaded.
							if (allowed && state == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
								if (!samePlaylist || !isCurrentItem)
								{
									activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current item takes STREAMING, PLAYING or PAUSED from the
						// live service state; a stopped service leaves it unchanged.
						if (samePlaylist && isCurrentItem)
						{
							AudioService audioSvc = activity.audioService;
							if (audioSvc.isPlaying())
							{
								if (audioSvc.isStreaming())
								{
									activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioSvc.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (null == item)
						{
							continue;
						}
						final String uri = item.uri;
						if (activity.cacheService.isPresent(uri))
						{
							CacheItem result = activity.cacheService.getItem(uri);
							if (result.downloaded)
							{
								boolean exists = (enabled && null != activity.cacheService &&
										null != result.fileName && result.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(result.fileName)).exists());
								if (!exists)
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else
							{
								if (result.state == CacheState.DOWNLOADED)
								{
									boolean exists = (enabled && null != activity.cacheService &&
											null != result.fileName && result.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(result.fileName)).exists());
									if (exists)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (null != activity.playlist && null == activity.cacheService)
			{
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task or a pass with no changes leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (null != activity.recyclerView)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		}
	}

	/**
	 * One Toast is created and reused, with only its text replaced, so quick successive messages
	 * share it.
	 */
	private void showToast(final String message)
	{
		if (null != message && message.length() > 0)
		{
			Toast t = toast;
			if (null == t)
			{
				toast = t = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != t)
			{
				t.setText(message);
				t.show();
			}
		}
	}

	/**
	 * A color of -1 means none was given, so the primary color of the toolbar theme attribute is
	 * used when that attribute resolves; iconColor is derived from the theme's secondary color.
	 */
	private void applyToolbarTheme(final int defaultForegroundColor)
	{
		int primaryTextColor = defaultForegroundColor;
		if (-1 == primaryTextColor)
		{
			int toolbarThemeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (0 != toolbarThemeRes)
			{
				primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				textColor = primaryTextColor;
			}
		}
		else
		{
			textColor = primaryTextColor;
		}
		iconColor = textColor;
		int toolbarThemeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (0 != toolbarThemeRes)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), textColor);
		}

		int iconRes;
		ImageView v;
		// Each view is tinted only if it is found; play, pause and stop get textColor through
		// SRC_IN, and the title and time text get it as their text color.
		if (0 != (iconRes = R.id.play) &&
			null != (v = (ImageView) findViewById(iconRes)))
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		if (0 != (iconRes = R.id.pause) &&
			null != (v = (ImageView) findViewById(iconRes)))
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;
		if (0 != (iconRes = R.id.track_title) &&
			null != (tv = (TextView) findViewById(iconRes)))
		{
			tv.setTextColor(textColor);
		}
		if (0 != (iconRes = R.id.time_current) &&
			null != (tv = (TextView) findViewById(iconRes)))
		{
			tv.setTextColor(textColor);
		}

		if (0 != (iconRes = R.id.stop) &&
			null != (v = (ImageView) findViewById(iconRes)))
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private int toolbarColor;

	/**
	 * A background of -1 means no swatch color, so only the text and icon colors are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarBgColor,
			final int primaryTextColor)
	{
		if (toolbarBgColor != -1)
		{
			toolbarColor = toolbarBgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControls)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(primaryTextColor);
	}

	private int appLabelResId = -1;
	
 	private static boolean enabled = true;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio27027_activity_title);
	}

	/**
	 * Sets up the controls and list, restores saved state, and starts obtaining the playlist
	 * either directly or from the manager.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio27027_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (null != musicControls)
		{
			// The control bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID)
			// leaves the id from the layout on the inflated view.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if( null == view)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		linearLayout = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayout);
		if (appLabelResId == -1)
		{
			appLabelResId = AppLabel.getLabelRes(this);
		}

		boolean badInfoWasVisible = false;
		// badInfoWasVisible is true when the info dialog was open or an info fetch was pending.
		if (null != savedInstanceState)
		{
			badInfoWasVisible = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if (null != (pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")))
			{
				badInfoWasVisible = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// No load is in flight: an expandable playlist is loaded from its file, any age when the
		// info dialog was up (0) and otherwise up to 86,400,000 ms; a plain one is built from the
		// resource arrays with the saved modes and shown at once.
		if (!Radio27027_PlaylistManager.isLoading(this))
		{

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Radio27027_track_types,
							R.array.Radio27027_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(badInfoWasVisible ? 0 : (24 * 60 * 60 * 1000));
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio27027/radio_playlist_253562_137436_27027";
				final Playlist.PlaylistExpander tracksBuilder = builder
						.addTracks(
								this,
								R.array.Radio27027_track_files,
								R.array.Radio27027_track_titles,
								R.array.Radio27027_track_descriptions,
								R.array.Radio27027_track_types);
				tracksBuilder.type = PlaylistType.AUTOMATIC;
				tracksBuilder.playbackOrder = getPlaylistOrder();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// A load is already running and its result arrives through the receiver; on a fresh
			// start the refresh item is still decided by whether the playlist is expandable.
			if (null == savedInstanceState)
			{

				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio27027_track_types,
								R.array.Radio27027_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio27027_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display)
		{
			rotation = display.getRotation();
		}
		applyToolbarTheme(-1);

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancels the info fetch, stops the blinker and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dlg, final int which)
							{
								// Both OK and cancel clear the flag so the dialog is not refilled
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(final DialogInterface dlg)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and discards the dialog
						// so it is rebuilt next time.
						if (null != infoTask)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
		}
		if (null == dialog)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section's heading, divider and text are shown only when its value is
				// non-empty.
				if (!showingTrackInfo || null == trackInfoView)
				{
					break;
				}
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (null != text)
				{
					text.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackArtist && trackArtist.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (null != text)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != line)
					{
						line.setVisibility(View.GONE);
					}
					if (null != text)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackAlbum && trackAlbum.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (null != text)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != line)
					{
						line.setVisibility(View.GONE);
					}
					if (null != text)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackYear && trackYear.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (null != text)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != line)
					{
						line.setVisibility(View.GONE);
					}
					if (null != text)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackShoutcast && trackShoutcast.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (null != text)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != line)
					{
						line.setVisibility(View.GONE);
					}
					if (null != text)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				// An empty description, or a missing description text view, ends preparation
				// before the scroll restore.
				if (null != trackDescription && trackDescription.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (null != text)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
					}
					else
					{
						break;
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != line)
					{
						line.setVisibility(View.GONE);
					}
					if (null != text)
					{
						text.setVisibility(View.GONE);
					}
					break;
				}
				ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (null != scroller)
				{
					final ScrollView sv = scroller;
					// The scroll is posted so it runs after the dialog has laid out its content.
					scroller.post(new Runnable()
					{
						public void run()
						{
							sv.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				// With nothing to fetch, removal of the progress dialog is posted rather than done
				// while it is being prepared.
				if (null == item)
				{
					if (null != uiHandler)
					{
						uiHandler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					break;
				}
				// Live streams get Shoutcast metadata unless their URL matches the last failure,
				// in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream())
				{
					if (differsFromLastBad(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask.Callback ourTl = new MetadataFetchTask.Callback()
						{
							public void onLoaded(final ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							// A failure records the URL and still opens the dialog, through
							// onLoaded with null info.
							public void onError(final String url, final int code)
							{
								lastBadHtml = url;
								onLoaded(null);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(ourTl);
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					break;
				}
				pendingItem = item;
				DialogCallback ourTl = new DialogCallback()
				{
					public void onTrackInfoLoaded(final TrackInfo info)
					{
						// Asset and remote tracks open the dialog with the item's own fields and
						// empty stream info.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(ourTl);
					infoTask = task;
					try
					{
						String assetPath = item.uri;
						String folderPath = playlist.folder;
						// The playlist folder, when set, prefixes the asset path. Example: folder
						// "audio" and URI "a.mp3" open "audio/a.mp3".
						if (null != folderPath && !("".equals(folderPath)))
						{
							assetPath = folderPath + "/" + assetPath;
						}
						task.execute(getAssets().openFd(assetPath));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (null != uiHandler)
						{
							uiHandler.post(new Runnable()
							{
								public void run()
								{
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
				}
				else
				{
					StreamInfoTask task = new StreamInfoTask(ourTl);
					infoTask = task;
					task.execute(item.uri);
				}
				break;
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return (("Radio").toLowerCase() +"_event");
	}

	/**
	 * Binds to the service with the START action and player type 3, then registers each of the
	 * three receivers once; references left from an earlier start prevent a second registration.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = com.mivorio.dev137436.app253562.PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent i = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (null == audioReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver)
			{
				BroadcastReceiver r = audioReceiver;
				broadcastManager
						.registerReceiver(r, filter);
			}
		}
		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				BroadcastReceiver r = ringtoneReceiver;
				broadcastManager
						.registerReceiver(r, filter);
			}
		}

		if (null == playlistReceiver)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app253562.Radio27027.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				BroadcastReceiver r = playlistReceiver;
				broadcastManager
						.registerReceiver(r, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the cache pass,
	 * unbinds, unregisters the receivers and drops cached views so they are looked up again after
	 * restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio27027_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when binding has been requested but onServiceConnected has not arrived yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (null != audioReceiver)
		{
			broadcastManager
					.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver)
		{
			broadcastManager
					.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver)
		{
			broadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The scroll offset is read from the live dialog, since trackInfoScrollY holds only the last
	 * restored value.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (null != pendingItem)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (null != scroller)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The list position and playback state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * When coming back to an expandable playlist, a last status of EXPANDED triggers a new expand
	 * and SAVED a reload of files up to one day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio27027_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{

				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{

				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * player state name and current index, in the activity's private preferences that
	 * refreshAdapter reads.
	 */
	private void savePlaybackState()
	{
		LinearLayoutManager lm = linearLayout;
		if (lm != null)
		{
			int listIndex = lm.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (null != ed)
				{
					ed.putInt("listIndex", listIndex);
					Playlist playlist;
					if (null != (playlist = this.playlist))
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * From API 23 the user must grant the write-settings permission; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel share one listener that tells them apart by which; dismissing the dialog goes
	 * to the cancel listener.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog d;
		d = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		d.show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, the device has telephony; the item, folder
	 * and type then go to SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType)
	{
		String state;
		AudioItem item = null;
		state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (null != playlist)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
								Radio27027.this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Radio27027.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent i =
									new Intent(Radio27027.this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
					}
				}
				else
				{
					Toast.makeText(
							Radio27027.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio27027.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio27027.this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also true when no TelephonyManager is available.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type.
	 */
	private String ringtoneTypeName(final int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private int rotation = -1;

	/**
	 * Second step of setting a sound: with storage permission already granted it acts at once and
	 * clears the pending values; otherwise it requests the permission, explaining first when the
	 * platform advises it, using the type as request code so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void handleSetAsPermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dlg, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio27027.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener()
				{
					public void onCancel(final DialogInterface dlg)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			switch (type)
			{
				case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when writing settings is not yet allowed: after confirmation it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the flow.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlg, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent perms = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						perms.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
						startActivityForResult(perms, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener()
		{
			public void onCancel(final DialogInterface dlg)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private int pendingTrackIndex = -1;

	/**
	 * When the user has granted write settings and a request is pending, the flow continues with
	 * the storage permission step; otherwise the pending values are dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					handleSetAsPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static final int PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;

	private static final int PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;

	private static final int PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	/**
	 * Uses the track index saved by handleSetAsPermission; a denied or empty result does nothing,
	 * and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records that progress should
	 * start when the menu is built.
	 */
	private void updateRefreshItem()
	{
		boolean stopProgress = false;
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			stopProgress = false;
		}
		else
		{
			stopProgress = true;
		}
		progressWhenReady = stopProgress;
	}

	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles the control bar buttons; play hands this playlist to the service and asks it to play
	 * the current index, 0 when there is no playlist.
	 */
	@Override
	public void onClick(final View v)
	{
		if (null != v)
		{
			switch (v.getId())
			{
				case R.id.play:
					final AudioService svc = audioService;
					if (null != svc)
					{
						svc.setPlaylist(playlist);
						svc.playerType = 3;
						final Intent i =
								new Intent(svc.getPlayAction(), null, Radio27027.this, svc.getClass());
						i.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX",
								(null != playlist) ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
						startService(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (null != audioService)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio27027.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (null != audioService)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, Radio27027.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// Previous and next go through the service only while it holds this playlist;
					// otherwise they move the playlist's own cursor and redraw the list.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, Radio27027.this,
								audioService.getClass());
						startService(intent);
					}
					else if (null != playlist)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio27027.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, Radio27027.this,
								audioService.getClass());
						startService(intent);
					}
					else if (null != playlist)
					{
						playlist.next(AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio27027.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved order.
					if (getPlaylistOrder() == PlaybackOrder.SEQUENTIAL)
					{
						setShuffleMode(PlaybackOrder.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(PlaybackOrder.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, taken as OFF
					// when there is no playlist.
					switch ((null != playlist) ? playlist.repeatMode : RepeatMode.OFF)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Builds the share text from a track. Example: title "Song", artist "A", year "1999" give
	 * "Song (A, 1999)"; a remote item adds a space and its URI; an item without a title uses its
	 * URI alone. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem pendingItem1)
	{
		String nowPlaying = "";
		if (null != pendingItem1)
		{
			final String title = pendingItem1.title;
			if (null != title && title.length() > 0)
			{
				final String artist = pendingItem1.artist;
				final String album = pendingItem1.album;
				final String year = pendingItem1.year;
				final boolean hasArtist = null != artist && artist.length() > 0;
				final boolean hasAlbum = null != album && album.length() > 0;
				final boolean hasYear = null != year && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += title + " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else
				{
					nowPlaying += title;
				}

				if (pendingItem1.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += pendingItem1.uri;
				}
			}
			else
			{
				final String filename = pendingItem1.uri;
				if (null != filename && filename.length() > 0)
				{
					nowPlaying = pendingItem1.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(final int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id so onContextItemSelected can recover the
	 * track, and its group id to select the action; the track info entry is added only when the
	 * item exists.
	 */
	@Override
	public void onTrackContextMenu(final ContextMenu menu, final int position)
	{

		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);

				menu.add(PLAYLIST_INFO_GROUP_ID, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneSupported && hasTelephony())
			{
				menu.add(RINGTONE_GROUP_ID, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSupported)
			{
				menu.add(NOTIFICATION_GROUP_ID, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSupported)
			{
				menu.add(ALARM_GROUP_ID, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareSupported)
			{
				menu.add(SHARE_GROUP_ID, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that tell the context menu actions apart; the row position travels in the item id.
	 */
	private static final int RINGTONE_GROUP_ID = 1;

	private static final int NOTIFICATION_GROUP_ID = 2;

	private static final int ALARM_GROUP_ID = 3;

	private static final int SHARE_GROUP_ID = 4;

	private static final int PLAYLIST_INFO_GROUP_ID = 6;

	private static final int PLAYLIST_PLAY_AFTER_DOWNLOAD_GROUP_ID = 11;

	private static final int PLAYLIST_DOWNLOAD_MENU_GROUP_ID = 12;

	private static final int PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID = 13;

	private static final int PLAYLIST_PLAY_GROUP_ID = 14;

	private static final int PLAYLIST_RESUME_GROUP_ID = 15;

	private static final int PLAYLIST_PAUSE_GROUP_ID = 16;

	private static final int PLAYLIST_STOP_GROUP_ID = 17;

	private static final int PLAYLIST_STOP_DOWNLOAD_GROUP_ID = 18;

	private static final int PLAYLIST_DELETE_FILE_GROUP_ID = 19;

	/**
	 * Dispatches by group id. Any group that breaks out of the switch still returns true; only
	 * unknown groups, or an item id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();
		if (position != -1)
		{

			AudioItem selectedTrack = null;
			Intent intent = null;
			int groupId;

			groupId = item.getGroupId();
			switch (groupId)
			{
				case RINGTONE_GROUP_ID:
					// Sound entries check write-settings permission first and storage permission
					// second.
					if (ringtoneSupported)
					{
						if (canWriteSettings())
						{
							handleSetAsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						}
						return true;

					}
					break;
				case NOTIFICATION_GROUP_ID:
					if (notificationSupported)
					{
						if (canWriteSettings())
						{
							handleSetAsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
									position);
						}
						return true;
					}
					break;
				case ALARM_GROUP_ID:
					if (alarmSupported)
					{
						if (canWriteSettings())
						{
							handleSetAsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_RESULT_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
						}
						return true;
					}
					break;
				case SHARE_GROUP_ID:
					if (!shareSupported)
					{
						break;
					}
					if (null != playlist)
					{
						selectedTrack = (AudioItem) playlist.getItem(position);
						if (null != selectedTrack)
						{
							String nowPlaying = buildNowPlayingText(selectedTrack);
							if (nowPlaying.length() == 0)
							{
								nowPlaying =
										getString(R.string.listening_to,
												AppLabel.getAppName(this, appLabelResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(Radio27027.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(Radio27027.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent)
					{
						startActivity(intent);
						return true;
					}
					break;
				case PLAYLIST_INFO_GROUP_ID:
					if (null != playlist)
					{
						AudioItem track = playlist.getItem(position);
						if (null != track)
						{
							track.type.isLiveStream();
							// The track is stored before showDialog(3), because onPrepareDialog
							// starts the fetch for pendingItem.
							pendingItem = track;
							showDialog(3);
						}
					}
					return true;
				case PLAYLIST_DOWNLOAD_MENU_GROUP_ID:
					if (null != playlist)
					{
						final AudioItem track = playlist.getItem(position);
						if (null != track)
						{
							if (track.isDownloadable() && !track.type.isLiveStream())
							{
								if (null != cacheService)
								{
									cacheService.downloadFile(track.uri);
								}
								else
								{
									intent =
											new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(),
													AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
					}
					break;
				case PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID:
					if (null != playlist && null != cacheService)
					{

						final AudioItem track = playlist.getItem(position);
						if (null != track)
						{
							cacheService.cancelDownload(track.uri);
							return true;
						}
					}
					break;
				case PLAYLIST_PLAY_GROUP_ID:
				case PLAYLIST_RESUME_GROUP_ID:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case PLAYLIST_PAUSE_GROUP_ID:
					if (null == audioService || null == playlist)
					{
						break;
					}
					final boolean isCurrentPl = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPl && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent svct =
								new Intent(audioService.getPauseAction(), null, Radio27027.this,
										audioService.getClass());
						startService(svct);
						return true;
					}
					break;
				case PLAYLIST_STOP_GROUP_ID:
					if (null == audioService || null == playlist)
					{
						break;
					}
					final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent svct =
								new Intent(audioService.getStopAction(), null, Radio27027.this,
										audioService.getClass());
						startService(svct);
						return true;
					}
					break;
				case PLAYLIST_STOP_DOWNLOAD_GROUP_ID:
					if (null == audioService || null == playlist)
					{
						break;
					}
					boolean done = false;
					final boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
					// For the service's current track on this playlist, playback is reset before
					// the download progress is zeroed; for other tracks only the progress is
					// zeroed, and only when the cache service is bound.
					if (isCurrentlyPlaying && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (null != cacheService)
						{
							cacheService.setDownloadProgress(playlist.getItemUri(position), 0);
						}
						done = true;
					}
					else if (null != cacheService)
					{
						cacheService.setDownloadProgress(playlist.getItemUri(position), 0);
						done = true;
					}

					if (done)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
					break;
				case PLAYLIST_DELETE_FILE_GROUP_ID:
					if (null != playlist)
					{
						final AudioItem track = playlist.getItem(position);
						if (null == track)
						{
							break;
						}
						if (null != cacheService)
						{
							cacheService.deleteCachedFile(track.uri);
						}
						else
						{
							intent =
									new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", track.uri);
							startService(intent);
						}
						return true;
					}
					break;
				case PLAYLIST_PLAY_AFTER_DOWNLOAD_GROUP_ID:
					if (null != playlist)
					{
						final AudioItem track = playlist.getItem(position);
						if (null != track)
						{
							if (track.isDownloadable() && !track.type.isLiveStream())
							{
								// Builds a play PendingIntent for the service carrying track
								// index, player type, playlist id, manager prefix, title and a
								// nested PendingIntent that reloads the playlist file; each
								// PendingIntent takes a fresh request code from NotificationIds so
								// it does not match an existing one. The download then starts with
								// autoplay using it.
								final int requestCode = NotificationIds.nextId();
								final Playlist playlist1 = playlist;
								PendingIntent playbackIntent = null;
								intent =
										new Intent(
												"com.mivorio.dev137436.app253562.audio.action.PLAY", null, Radio27027.this,
												AudioService.class);
								intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
								if (null != playlist1)
								{
									intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID",
											playlist1.id);
								}
								intent.putExtra(
										"com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
										Radio27027_PlaylistManager.getPrefix());

								final String trackTitle = track.title;
								if (null != trackTitle && !trackTitle.isEmpty())
								{
									intent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", trackTitle);
								}

								Intent loadIntent =
										Radio27027_PlaylistManager.createLoadIntent(
												Radio27027.this,
												"Radio27027_playlist.json");
								intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												Radio27027.this,
												NotificationIds.nextId(), loadIntent,
												0));
								playbackIntent =
										PendingIntent.getService(Radio27027.this, requestCode,
												intent,
												0);
								if (null != playbackIntent)
								{
									if (null != cacheService)
									{
										cacheService.download(track.uri, false, true, playbackIntent);
									}
									else
									{
										intent =
												new Intent(
														"com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(),
														AudioCacheService.class);
										intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI",
												track.uri);
										intent.putExtra(
												"com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
										intent.putExtra(
												"com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT",
												playbackIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(
											Radio27027.this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG)
											.show();
								}
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is forced into the action bar when shareInMenu is set and removed otherwise;
	 * the refresh item is kept only when needRefresh, and pending refresh progress is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Repeat items act only with a playlist; shuffle items leave handled false, so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			default:
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{

					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{

					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{

					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio27027.this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// The share text comes from the service's now-playing text plus the URI of a
				// remote item, otherwise from the playlist's current item, and falls back to the
				// app name when both give nothing.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !(trackTitle.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2;
					item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				}
				else if (playlist != null)
				{
					int currentIndex;
					if (-1 != (currentIndex = playlist.getCurrentIndex()))
					{
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying =
							getString(R.string.listening_to, AppLabel.getAppName(this, appLabelResId));
				}
				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (null != audioService)
				{
					Intent svct = new Intent(audioService.getStopAction(), null, Radio27027.this,
							audioService.getClass());
					startService(svct);
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared ParentChecker with the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	private static ParentChecker parentResolver = new ParentChecker();

	/**
	 * Loads the content ad again once the base class signals the delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

}

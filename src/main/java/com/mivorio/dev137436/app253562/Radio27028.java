/*
 * Runs a radio playlist screen that lists tracks and controls playback through an audio service,
 * with a cache service for downloads and a playlist manager service that loads, saves and expands
 * the playlist file. onStart binds the audio service and registers local broadcast receivers.
 * onStop saves an expandable playlist, unbinds the service and unregisters the receivers, so
 * service state reaches the screen through the binding callbacks or through those broadcasts. The
 * playlist field is shared with the service: when the service already holds a matching list, the
 * activity adopts the service's object; otherwise it hands its own list over. Sound actions from
 * the context menu pass a write-settings check and a storage permission request, with the pending
 * action held in pendingRequestType and pendingTrackType until a result arrives. Track info is
 * fetched by background tasks behind progress dialog 3 and then shown in dialog 2, whose fields
 * survive recreation through the saved instance state.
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
 * The activity is its own click listener for the play, pause and stop buttons, and it receives
 * track taps and context menu requests from PlaylistAdapter.
 */
public class Radio27028 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	
	/**
	 * The list shown in the recycler view. It is null until it is built from resources or loaded
	 * by the manager. It may be swapped for the service's own instance when the two match, or for
	 * the manager's list when a loaded or expanded broadcast arrives.
	 */
	private Playlist playlist;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback fires. serviceBinding is set as soon as a
	 * bind is requested. onStop clears both, and onStart checks both so it does not bind twice
	 * while a bind is still outstanding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask metadataTask;

	/**
	 * -1 means the label resource has not been looked up yet. onCreate fills it, and share text
	 * falls back to the app name built from it.
	 */
	int appLabelResId = -1;

	/**
	 * Callbacks for the audio service binding. Connecting syncs the UI, shares the playlist in one
	 * direction or the other, and then starts any playback that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. The result may be null, which is why
			// the later steps test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs first so the title, time and buttons show what the service is already doing
			// before any new playback starts.
			syncPlayerUi();
			// The time display blinks while the service is paused on this screen's list, and the
			// blinking resumes on reconnect.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// With a non-empty service list that matches, the activity adopts the service's
				// object so both share the current index and state, and the adapter is repointed.
				// A non-empty but different list is left alone. A null or empty service list
				// receives the activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An autoplay track from the launching intent takes precedence over
				// startPlaybackPending, and both are cleared after use. This only runs when both
				// the playlist and the service exist, so a track requested before the playlist
				// loads is kept for setupList.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference here.
			serviceBound = false;
		}
	};
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheEntry pendingWork;
	/**
	 * Callbacks for the cache service. Connecting selects the cache data file and asks the service
	 * to load this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio27028_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingWork = null;
		}
	};

	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation, and it is
	 * compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Phase of the blink. Each tick applies the current phase to the time view and then flips it,
	 * so the view alternates between visible and invisible. stopBlinking forces it visible again.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkHelper = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	
	/**
	 * Refreshes the seek bar and time text from the service position. It reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends on its own after pause or stop.
	 * A position of -1 means none is known and is shown as 0:00. Without a seek bar, only the time
	 * text is updated and the repost goes through the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
			    } else {
					int ms = audioService.getPosition();
					if (ms != -1) {
						setCurrentTimeText(TimeFormatter.format(ms));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}			    	
			    }
			}
		}
	};
	
	/**
	 * Builds the share line from the item's tags. For title "Song", artist "A" and year "1999" it
	 * gives "Song (A, 1999)". With a title but no tags it gives just "Song". A remote item gets a
	 * space and its uri appended. Without a title it uses the uri alone. The result is then
	 * formatted into the listening_to string, and a null item formats an empty string into it.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					shareText = title + " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText = title;
				}
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}
	
	/**
	 * The type values 1, 2 and 3 stand for ringtone, notification and alarm. They are also used as
	 * the permission request code, so onRequestPermissionsResult can map a grant back to the sound
	 * type. The action and track are saved first, so a later result or a cancel can use or clear
	 * them.
	 */
	private void setAsSoundWithPermission(int type, int itemIndex) {
		// Save what the user is trying to do.
		pendingRequestType = type;
		pendingTrackType = itemIndex;

		// See if we have permission from the user already.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks before requesting again. A positive answer requests
				// with the saved type as the code. Any other button, or a cancel, clears the
				// pending action.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// showConfirmDialog attaches this same listener to both buttons,
								// so the negative button lands in the default branch.
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio27028.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestType);
									break;
								default:
									// Clear out the pending request.
									pendingRequestType = -1;
									pendingTrackType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear out the pending request.
								pendingRequestType = -1;
								pendingTrackType = -1;
							}
						});
			} else {
				// Otherwise request it directly.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// We have permission, so perform the action.
			switch (type) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Clear out the pending request.
			pendingRequestType = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Task callbacks
	 * use it to change dialogs and state on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
	 * applies it once the item is available.
	 */
	private boolean refreshProgressing;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	
	/**
	 * playlistExpandable decides whether the playlist goes through the manager (load, expand,
	 * save) or is built directly from resource arrays. needRefresh decides whether the refresh
	 * menu item is kept.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	
	/**
	 * Content of track info dialog 2. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and they are saved and restored with the instance state so the dialog can reappear
	 * after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info dialog 3 is fetching, and it is saved as a parcelable.
	 * pendingTask is the running fetch. A cancel of dialog 3 and onDestroy both cancel it.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	
	/**
	 * Uri of the last live stream whose metadata fetch failed; that stream is not fetched again.
	 * Declared volatile so a write made from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The sound action and track index waiting on a permission or settings result. -1 in both
	 * fields means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tint for the controls and titles. applyToolbarTheme replaces it with a theme or swatch
	 * color.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	private static boolean enabled = true;
	
	private int textColor = 0xDFFFFFFF;
	/**
	 * These flags gate both the entries added in onTrackContextMenu and the actions run in
	 * onContextItemSelected, so a flag must be true for its action to appear and to run.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	/**
	 * Indicates whether the 'share' button in the overflow menu should be
	 * visible.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * The same click listener is attached to OK and Cancel, so callers tell the buttons apart by
	 * the which value. Canceling goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Play is shown unless the service is playing and the list is this screen's own. Pause is
	 * shown exactly when play is hidden. The buttons are looked up lazily because the fields may
	 * still be null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlay = !(playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Returns true if the cached file at the given path exists.
	private boolean cachedFileExists(String path) {
		// The path is resolved through the cache service's file path. The result is false when the
		// service is absent or the path is null or empty.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isNewBadHtml(String urlString) {
		// A null uri yields false, so it never starts a fetch. A uri equal to lastBadHtml also
		// yields false.
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	/**
	 * Saves the pending action, then offers the system write-settings screen for this package with
	 * request code 50. onActivityResult resumes from there. Declining or canceling clears the
	 * pending action.
	 */
	private void requestWriteSettings(int type, int itemIndex) {
		// Save what the user is trying to do.
		pendingRequestType = type;
		pendingTrackType = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app253562"));
							startActivityForResult(intent, 50);
							break;
						default:
							// Clear out the pending request.
							pendingRequestType = -1;
							pendingTrackType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear out the pending request.
						pendingRequestType = -1;
						pendingTrackType = -1;
					}
				});
	}

	// Hands the given playlist to the service, keeping the current track when the service plays a matching list.
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();
				// matches compares against the activity's current list. When the service already
				// holds that list, no index is carried over and only the playback state is copied.
				if (!oldList.matches(playlist)) {
					// The service holds a list that differs from the activity's current one and is
					// not the same as the new one either. The service's unrelated list is kept,
					// and nothing is handed over.
					if (!oldList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is carried over when it still points at the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by uri. For example, a current item found at position 4
					// makes 4 the new index, and no match leaves -1, so the index is not set.
					int oldIndex = oldList.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							oldIndex = newPlaylist.indexOf(oldItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The playback state is copied only when the service already had a list. The new
				// list is then given to the service in either case.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Screen rotation recorded in onCreate; -1 until a display is found.
	 */
	private int displayRotation = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackType != -1) {
					// Carry out the pending request to set the ringtone.
					setAsSoundWithPermission(pendingRequestType,
							pendingTrackType);
				}
			} else {
				// Clear out the pending request.
				pendingRequestType = -1;
				pendingTrackType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Play gives the activity's list to the service and starts it at the list's current index.
	 * Pause and stop send the service's own actions. Previous and next go to the service only when
	 * it holds this list; otherwise they move the local list's cursor and redraw. Shuffle and
	 * repeat change modes and show a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    // With no playlist, index 0 is sent.
			    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		        intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", currentIndex);
		        intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
			    startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
			    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// The argument 1 is Toast.LENGTH_LONG.
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, using the mode read from preferences, then
			// the playlist, then the service.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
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
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track position, so the item goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those given to menu.add in onTrackContextMenu, and the item id is
		// the track position. Each sound or share action is also gated by its allowed flag.
		switch (item.getGroupId()) {
		// Sound actions first check write-settings access. Without it, the system settings screen
		// is offered and the action resumes in onActivityResult.
		case 1: // Ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
			}
			break;
		case 2: // Notification
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
			}
			break;
		case 3: // Alarm
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, itemId);
				} else {
					requestWriteSettings(3, itemId);
				}
			}
			break;
		case 4: // Share
			if (shareAllowed) {
				// The intent stays null when the item or the playlist is missing, so only a toast
				// appears and no chooser starts.
				Intent intent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String shareText = buildShareText(selected);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppLabel.getAppName(this, appLabelResId));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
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
		// Sets pendingItem and opens progress dialog 3. onPrepareDialog then starts the fetch for
		// that item.
		case 6: // Track info
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingItem = item1;
					showDialog(3);
				}
			}
			break;
		// Starts a download whose completion can start playback. A play intent with the track
		// index, playlist id, manager prefix, title and a pending reload intent is wrapped in a
		// PendingIntent and handed to the cache service. Each PendingIntent gets a fresh id from
		// NotificationIds, so one download does not reuse another's intent. Live streams and items
		// that are not downloadable are skipped.
		case 11: // Stream download
			if (playlist != null) {
				AudioItem cacheItem2 = playlist.getItem(itemId);
				if (cacheItem2 != null && cacheItem2.isDownloadable() && !cacheItem2.type.isLiveStream()) {
				    int id1 = NotificationIds.nextId();
				    Playlist currentPlaylist = playlist;
				    String title = cacheItem2.title;
				    Intent playIntent = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null, this, AudioService.class);
				    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", itemId);
				    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
				    if (currentPlaylist != null) {
				    	playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", currentPlaylist.id);
				    }
				    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX",
				    		Radio27028_PlaylistManager.getPackagePrefix());
				    if (title != null && !title.isEmpty()) {
				    	playIntent.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", title);
				    }
				    Intent loadIntent = Radio27028_PlaylistManager.createLoadIntent(this, "Radio27028_playlist.json");
				    playIntent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
				    		PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
				    PendingIntent prepareIntent1 = PendingIntent.getService(this, id1, playIntent, 0);
				    if (prepareIntent1 != null) {
					    // Calls the bound cache service directly when it is connected. Otherwise
					    // it starts the service with a DOWNLOAD intent carrying the same uri and
					    // autoplay intent.
					    if (audioCacheService != null) {
					    	audioCacheService.download(cacheItem2.uri,
									false,
									true,
									prepareIntent1);
					    } else {
					    	Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", cacheItem2.uri);
				            intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", true);
				            intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", prepareIntent1);
				            startService(intent);
					    }
						getEventName();
						getActivityTitleForAnalytics();
				    } else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    }
				}
			}
			break;
		// Download for keeping only: no autoplay intent is attached, and live streams and items
		// that are not downloadable are skipped.
		case 12: // File download
			if (playlist != null) {
				AudioItem cacheItem2 = playlist.getItem(itemId);
				if (cacheItem2 != null && cacheItem2.isDownloadable() && !cacheItem2.type.isLiveStream()) {
				    if (audioCacheService != null) {
				    	audioCacheService.downloadFile(cacheItem2.uri);
				    } else {
				    	Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", cacheItem2.uri);
			            intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
			            startService(intent);
				    }
				}
			}
			break;
		// Needs the bound cache service; without it nothing happens.
		case 13: // Remove/Cancel
			if (playlist != null && audioCacheService != null) {
				AudioItem cacheItem2 = playlist.getItem(itemId);
				if (cacheItem2 != null) {
				    audioCacheService.cancelDownload(cacheItem2.uri);
				}
			}
			break;
		case 14: // Play
		case 15:
			playTrack(itemId);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this list and the chosen row is its
		// current track, so a menu on another row has no effect.
		case 16: // Pause
			if (audioService != null && playlist != null) {
				boolean actuallyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (actuallyPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(intent);
				}
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean actuallyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (actuallyPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Resets playback when the row is the current track of this list in the service, and
		// resets the row's download progress to 0 whenever the cache service is bound. The list is
		// redrawn only when something was reset.
		case 18: { // Reset
				if (audioService != null && playlist != null) {
					boolean actuallyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean reset = false;
					
					if (actuallyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							String itemId2 = playlist.getItemUri(itemId);
					    	audioCacheService.setDownloadProgress(itemId2, 0);
					    }
						reset = true;
					} else if (audioCacheService != null) {
						String itemId2 = playlist.getItemUri(itemId);
				    	audioCacheService.setDownloadProgress(itemId2, 0);
						reset = true;
					}
					
					if (reset) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
					    	adapter.notifyDataSetChanged();
			            }
					}
				}
			}
			break;
		// Deletes the cached file directly through the bound service, or through a DELETE intent
		// when it is not bound.
		case 19: // Delete
			if (playlist != null) {
				AudioItem cacheItem2 = playlist.getItem(itemId);
				if (cacheItem2 != null) {
				    if (audioCacheService != null) {
				    	audioCacheService.deleteCachedFile(cacheItem2.uri);
				    } else {
				    	Intent intent = new Intent("com.mivorio.dev137436.app253562.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", cacheItem2.uri);
			            startService(intent);
				    }
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the event as consumed, even when its gate or a missing
		// playlist blocked the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio27028_activity_title);
		
		// Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) lets the
		// inflated layout keep its own root id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are found after the stub inflates, because they live in the inflated controls
		// layout.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppLabel.getLabelRes(this);
		}

		boolean pending = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState. A saved
		// pendingItem means a track info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pending = true;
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
			refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

    	Intent intent = getIntent();
    	// The AutoPlayTrack extra is read only on a fresh launch, so recreation does not replay
    	// it.
    	if (intent != null && savedInstanceState == null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

		startPlaybackPending = false;
		// When the manager is not already loading, an expandable list is requested from the file
		// with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). While track info is
		// showing or pending, the age passed is 0. A list that cannot be expanded is built
		// directly from the resource arrays and shown at once.
		if (!Radio27028_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio27028_track_types, R.array.Radio27028_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 0;
				if (!showingTrackInfo && !pending) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio27028/radio_playlist_253562_137436_27028";
				expander = expander.addTracks(this, R.array.Radio27028_track_files, R.array.Radio27028_track_titles, R.array.Radio27028_track_descriptions, R.array.Radio27028_track_types);				
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.playbackOrder = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				setupList();
			}
		} else {
			// The playlist is being loaded.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this,
						R.array.Radio27028_track_types, R.array.Radio27028_track_files);
				playlistExpandable = needRefresh;
			}
			
			if (Radio27028_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume on this
		// screen.
		int volumeStreamType = 3;
		setVolumeControlStream(volumeStreamType);
		
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take its color from the theme.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		case 3:
			ProgressDialog metadataDialog = new ProgressDialog(this);
			metadataDialog.setMessage(getString(R.string.getting_track_info));
			metadataDialog.setIndeterminate(true);
			metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return metadataDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressing) {
				updateRefreshItem();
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
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			result = false;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The placeholder no_track text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
		    	AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					if (item1.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
			}
			
			// When nothing could be built, the share line falls back to the app's own name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppLabel.getAppName(this, appLabelResId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			break;
		default:
			result = false;
			break;
		}
		// Items marked unhandled return whatever the superclass returns; handled items return
		// true.
		if (!result) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View infoElement = trackInfoView.findViewById(R.id.artist_heading);
			View infoLine = trackInfoView.findViewById(R.id.artist_line);
			TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (infoElement != null) {
					infoElement.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoArtist);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoElement != null) {
					infoElement.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}
			
			infoElement = trackInfoView.findViewById(R.id.album_heading);
			infoLine = trackInfoView.findViewById(R.id.album_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (infoElement != null) {
					infoElement.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoAlbum);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoElement != null) {
					infoElement.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			infoElement = trackInfoView.findViewById(R.id.year_heading);
			infoLine = trackInfoView.findViewById(R.id.year_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (infoElement != null) {
					infoElement.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoYear);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoElement != null) {
					infoElement.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			infoElement = trackInfoView.findViewById(R.id.shoutcast_heading);
			infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (infoElement != null) {
					infoElement.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoShoutcast);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoElement != null) {
					infoElement.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			infoElement = trackInfoView.findViewById(R.id.description_heading);
			infoLine = trackInfoView.findViewById(R.id.description_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (infoElement != null) {
					infoElement.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoDescription);
					infoTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out. An
						// immediate scrollTo would be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (infoElement != null) {
					infoElement.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}			
			break;
		case 3:
			final AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				// A live stream is fetched only when its uri differs from lastBadHtml. An error
				// records the uri and then shows the dialog with empty info, so the next request
				// for that stream shows empty info at once.
				if (currentItem.type.isLiveStream()) {
					// Live streams get their metadata from the stream server unless the URL already failed.
					if (isNewBadHtml(currentItem.uri)) {
						pendingItem = currentItem;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Callback() {
							@Override
							public void onError(String url, int code) {
								lastBadHtml = currentItem.uri;
								showTrackInfo(currentItem, ShoutcastInfo.empty());
							}
							@Override
							public void onLoaded(ShoutcastInfo info) {
								showTrackInfo(currentItem, info);
							}
						});
						pendingTask = task;
						task.execute(new String[] { currentItem.uri });
					} else {
						showTrackInfo(currentItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = currentItem;
					DialogCallback listener = new DialogCallback() {
						@Override
						public void onTrackInfoLoaded(TrackInfo fileInfo) {
							if (fileInfo == null) {
								showTrackInfo(currentItem, ShoutcastInfo.empty());
								return;
							}
							showTrackInfo(currentItem, fileInfo);
						}
					};
					
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String filename = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when it is set. For
							// example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty
							// or null folder opens "a.mp3".
							String assetName = folder != null && !"".equals(folder) ? (folder + "/" + filename) : filename;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();

							// On an open failure, the pending state is cleared, and the dialog
							// removal and toast are posted to run after the current dialog
							// preparation.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { currentItem.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: { // Ringtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: { // Notification
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: { // Alarm
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// Clear out the pending request.
		pendingRequestType = -1;
		pendingTrackType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio27028_PlaylistManager.readStatus(this);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null) {
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Connect to the service which plays the audio.
	    if (!serviceBound && !serviceBinding) {
	    	serviceBinding = true;
		    Intent intent = new Intent("com.mivorio.dev137436.app253562.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
		
		// Create a receiver to hear about playback state changes.
		if (audioReceiver == null) {
		    IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED");
		    iFilter.addAction("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    iFilter.addAction("com.mivorio.dev137436.app253562.broadcast.POSITION_CHANGED");
		    iFilter.addAction("com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED");
		    iFilter.addAction("com.mivorio.dev137436.app253562.broadcast.ERROR");
		    iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
		    }
		}
		
		// Create a receiver to hear when ringtones are set or fail.
		if (ringtoneReceiver == null) {
		    IntentFilter rFilter = new IntentFilter("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET");
		    rFilter.addAction("com.mivorio.dev137436.app253562.SetRingtoneService.ERROR");
		    rFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, rFilter);
		    }
		}

		// Create a receiver to hear when playlist files are saved, loaded, expanded and errors.
		if (playlistReceiver == null) {
		    IntentFilter pmFilter = new IntentFilter("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    pmFilter.addAction("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    pmFilter.addAction("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    pmFilter.addAction("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    pmFilter.addAction("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.ERROR");
		    pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, pmFilter);
		    }
		}
		
		// Update the UI based on the current player details.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio27028_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinding happens once a bind has been requested or completed. Both flags are reset so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27028_activity_title);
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
	 * Hands the manager a fresh playlist shell carrying this screen's path, id and playback order,
	 * with repeat set to OFF. It then sends the resource array ids and file name, asking the
	 * manager to save after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast, and
	 * the refresh item shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27028_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio27028/radio_playlist_253562_137436_27028";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.playbackOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio27028_PlaylistManager.setLastPlaylist(expander.build());
		
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27028_track_files);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27028_track_titles);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27028_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27028_track_types);
        
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27028_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}
	/**
	 * Track index requested by the launching intent, or -1 for none; used once the service and the
	 * playlist are both ready.
	 */
	private int autoPlayTrack = -1;
	private boolean startPlaybackPending;

	/**
	 * Creates the adapter on first call, and afterwards repoints it at the current list. It
	 * restores the scroll position saved by savePlaylistState, then runs any autoplay request that
	 * was waiting for both the service and the playlist.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27028));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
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
			if (autoPlayTrack >= 0) {
				boolean actuallyPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay only fires while the player is stopped or is paused on another list,
				// so an active session is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !actuallyPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No autoplay track and no pending start, so there is nothing to play.
				if (!startPlaybackPending) {
					return;
				}
				boolean actuallyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !actuallyPlaying)) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}
	/**
	 * Picks the tint: the theme's primary color for -1, otherwise the given color. textColor is
	 * derived from it through the theme's secondary color. The tint is applied to the play, pause
	 * and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int textColor2) {
		if (textColor2 == -1) {
			int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			toolbarThemeColor = textColor2;
		}

		textColor = toolbarThemeColor;
		int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), toolbarThemeColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarThemeColor); 
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarThemeColor); 
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Asks the manager to load the playlist file, no older than the given age. The reply is a
	 * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
	 * instead.
	 */
	private void loadPlaylist(long cacheTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.action.LOAD", null, this, Radio27028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27028_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
		startService(intent);
	}
	private SharedPreferences getPrefs() {
		// Named preferences hold the repeat and shuffle modes. They are separate from
		// getPreferences, which holds the scroll position and track state.
		return getSharedPreferences("com.mivorio.dev137436.app253562.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * A saved preference wins, then the playlist's order, then the service's, and SEQUENTIAL is
	 * the default. valueOf throws for an unknown saved name; it never returns null, so the
	 * fallbacks apply only when nothing is saved.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder mode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// OFF is used when nothing is saved, and valueOf throws for an unknown stored name.
		return Playlist.RepeatMode.valueOf(
				getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row. -1, meaning no row is fully visible, is saved as
			// 0. commit writes synchronously before onPause continues.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	// Returns true if the service is playing this activity's playlist.
	private boolean isPlayingThisPlaylist()
	{
		// Checks only that the service holds this same list, so it is also true while the service
		// is paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no write-settings permission to check, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Counts as having telephony when no TelephonyManager is available, or when the phone type
		// is not PHONE_TYPE_NONE (0).
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Moves the list to the position first, then reads the row through the adapter. Playback
	 * starts only when both the row and the service exist. Clearing trackTitleView makes the next
	 * syncPlayerUi rewrite the title. Without a live binding, the play intent is also used to
	 * bind, and the connection callback syncs the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", position);
		    startService(intent);
		    trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}
	
	// Updates the UI for the current player.
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void stopBlinking() {
		// Blinking stops only when the time view has been found, and the view is left visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks up the time view lazily and caches it.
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
	 * The list is passed through the manager's static slot, and then the SAVE request names the
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.action.SAVE", null, this, Radio27028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", "Radio27028_playlist.json");
        Radio27028_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Applies the mode to the service and the list, persists it, and shows the message when one is
	 * given. The options menu passes null, so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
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
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}
	/**
	 * Sets the order on the activity's list and on the service's list, which may be different
	 * objects, and then persists it for the next getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playlistMode, String messageText) {
		if (playlist != null) {
			playlist.playbackOrder = playlistMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playlistMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// A negative position means no row was hit.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
	    }
	}
	
	/**
	 * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
	 * for any other.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	// Set the given sound as the selected sound.
	private void setAsSound(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						    Intent audioServiceIntent = new Intent(Radio27028.this, SetRingtoneService.class);
					        audioServiceIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_ITEM", item);
					        audioServiceIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        audioServiceIntent.putExtra("com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_TYPE", type);
					        startService(audioServiceIntent);
						} else {
							Toast
							.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast
							.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast
					.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast
					.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
				.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}
	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text still reaches the saved
		// state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void showToast(String text)
	{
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
	 * Shows progress on the refresh item by expanding its action view. Without the item, the
	 * request is remembered in refreshProgressing for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressing = false;
		} else {
			refreshProgressing = true;
		}
	}
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressing = false;
	}
	// Gets the analytics event name.
	private static String getEventName()
	{
		String eventName =  "Radio".toLowerCase() + "_event";
		return eventName;
	}
	// Brings the cache state of each playlist item in line with the files on disk and the player.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and both services
		 * through it on a background thread.
		 */
		Radio27028 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean mediaAvailable = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isAvailable();
				if (activity.audioService != null) {
					boolean actuallyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When another list is playing, an empty item is used, so no row here counts
					// as current.
					AudioItem currentItem = actuallyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String itemId = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.isPresent(itemId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
							if (cacheItem.downloaded) {
								if (!(mediaAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									// Reset the downloaded flag if the file was deleted.
									activity.audioCacheService.setDownloaded(itemId, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(itemId, true);
								} else {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							
							CacheItem.CacheState currentState = cacheItem.state;
							if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
									&& (!actuallyPlaying || !isCurrentItem)) {
								// Only the current item may show as playing.
								activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						
						// Fix the icons on the current item.
						if (actuallyPlaying && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
								}
								dirty = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flag and state are
					// reconciled. The continue statements skip items already consistent, so dirty
					// is set only on a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String itemId = item.uri;
						if (activity.audioCacheService.isPresent(itemId)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
							if (cacheItem.downloaded) {
								if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(itemId, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(itemId, true);
								} else {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service2 = activity.audioCacheService;
			}
			return new Boolean(dirty);
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean boolObj = (Boolean)o;
			if (!isCancelled() && boolObj.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if (!"com.mivorio.dev137436.app253562.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app253562.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Broadcast receiver to listen for playlist errors and status changes.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the player is actually playing a playlist from this file.
				boolean playerMatchesFile = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder loadedPlaylistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio27028_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playbackOrder = loadedPlaylistMode;
					applyPlaylistToService(playlist);
					setupList();
					savePlaylist();
					if (playerMatchesFile) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the player is actually playing a playlist from this file.
				boolean playerMatchesFile = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder loadedPlaylistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio27028_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playbackOrder = loadedPlaylistMode;
					applyPlaylistToService(playlist);
					setupList();
					if (playerMatchesFile) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app253562.Radio27028.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String statusText = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS");
		    	if (statusText != null) {
			    	// valueOf throws for a status name PlaylistStatus does not define.
			    	PlaylistStatus status = PlaylistStatus.valueOf(statusText);
			    	switch (status) {
			    	case ERROR_LOADING:
				    	break;
			    	case ERROR_SAVING:
				    	break;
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
	
	// Broadcast receiver to listen for playback state changes from the service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!isPlayingThisPlaylist()) {
	        	// Ignore broadcasts for playlists other than ours.
				return;
	        }
	        
	        if ("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED".equals(action)) {
			    String stateText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.STATE");
			    intent.getIntExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 0);
			    switch (AudioService.PlaybackState.valueOf(stateText)) {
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
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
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
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev137436.app253562.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev137436.app253562.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev137436.app253562.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app253562.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}
	
	/**
	 * Clears the pending fetch at once, then on the main thread replaces progress dialog 3 with
	 * info dialog 2. A song title from the stream is placed after the item title with a blank line
	 * between them; for example, "Jazz" and "Tune" give "Jazz", an empty line, then "Tune". The
	 * status, listener, peak, max and bitrate lines fill the stream section. Info equal by
	 * reference to ShoutcastInfo.empty() shows only the item title.
	 */
	void showTrackInfo(AudioItem item2, ShoutcastInfo info) {
		final ShoutcastInfo info1 = info;
		final AudioItem item = item2;
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					
					if (info1 != null && info1 != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = info1.getSongTitle().length() > 0 ? (item.title + sep + sep + info1.getSongTitle()) : item.title;
						
						shoutcastInfo =
								getString(info1.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += sep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info1.currentListeners, info1.uniqueListeners);
						shoutcastInfo += sep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info1.peakListeners);
						shoutcastInfo += sep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info1.maxListeners);
						shoutcastInfo += sep;
						shoutcastInfo += getString(R.string.metadata_bitrate, info1.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Same flow for file tags: the progress dialog is replaced by the info dialog filled from the
	 * tag fields, and the stream section is left empty.
	 */
	private void showTrackInfo(AudioItem item2, TrackInfo info) {
		final TrackInfo info1 = info;
		final AudioItem item = item2;
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// The file's own title tag wins when non-empty, otherwise the item's title is
					// used. The description is the item's.
					trackInfoTitle = info1.title.length() > 0 ? info1.title : item.title;
					trackInfoArtist = info1.artist;
					trackInfoAlbum = info1.album;
					trackInfoYear = info1.year;
					trackInfoDescription = item.description;
					trackInfoShoutcast = "";
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	// Steps of showTrackInfo, for Radio27028$16 and $17: forget the task, reset the scroll,
	// forget the item.
	void analyticsSetScreenName() {
		pendingTask = null;
	}
	void finishTrackInfoBeforeShow() {
		trackInfoScrollY = 0;
	}
	void stopFetchingTrackInfo() {
		pendingItem = null;
	}
}

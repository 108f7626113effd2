/*
 * Runs playlist work one request at a time on a background worker thread: it loads a saved
 * playlist file with an age check, expands the current playlist with tracks taken from
 * string-array resources, and saves it back to a file. Each step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so other components can poll it through readStatus
 * and its helpers, and each outcome is announced as a local broadcast. A loaded or expanded
 * playlist is first handed to AudioService and then kept in a static field. Cancel requests act at
 * once in onStartCommand by flagging the loader and expander the worker is using.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27025_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
	 * stays UNKNOWN until the first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or of the latest save, because savePlaylist reuses this
	 * field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by the same service instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public final static String ACTION_LOAD = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.action.SAVE";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.broadcast.ERROR";
	public final static String EXTRA_STATUS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared-preferences file that keeps the last status under the STATUS key.
	 */
	public final static String PREFERENCES_FILE_NAME = "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager";
	public final static String STATUS = "STATUS";

	public Radio27025_PlaylistManager() {
		// The name given here is the name of the worker thread.
		super("Radio27025_PlaylistManager");
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which lack
	 * the Radio27025 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app253562.Radio27025.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile holds the loader that writes the file, so it is left alone;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a file may be at most one day old; a value of 0 or less, as
				// createLoadIntent sends, accepts any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A loader or expander flagged by a cancel request turns the result into a
					// cancellation even if a playlist was read.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// AudioService is told first and the static playlist is set before
								// sending, so receivers that call getCurrentPlaylist see the new
								// playlist.
								AudioService.onPlaylistLoaded(playlist);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static playlist so the whole expansion works on one
				// playlist even if setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist = Radio27025_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					boolean saveAfter = false;
					final String currentPlaylistId = currentPlaylist.id;
					Playlist playlist = null;
					// Each id falls back to 0, which is not a valid resource id, so all four
					// extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist later rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfter = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// The constructor takes only the id and title, so the remaining
							// metadata is copied below.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] streams = r.getStringArray(filesResId);
								final String[] trackTitles = r.getStringArray(titlesResId);
								final String[] trackDescriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								playlist = playlistExpander.expand(streams, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during expand counts as a cancellation even if a
					// playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio27025_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling takes
		// effect while the worker is still busy; the intent still reaches onHandleIntent, which
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loads without cancel or failure and passes the age
	 * check; in every other case it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				final long startTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// startTime, fileAge exceeds maxAge, so the result is STALE; a timestamp later
					// than startTime gives a negative age, which is also STALE.
					final long fileAge = startTime - playlistFile.timestamp;
					// a non-positive max age accepts a file of any age
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader, stored in playlistFile so that onDestroy can see a
	 * save is in progress, and broadcasts either PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// valueOf throws if the stored text names no PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Always reports the current status; the filename and playlist id are added only when they are
	 * known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio27025_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(Radio27025_PlaylistManager.ACTION_LOAD, null, context, Radio27025_PlaylistManager.class);
		intent.putExtra(Radio27025_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}

/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reports each
 * outcome with a local broadcast, and stores a status name in shared preferences so other
 * components can poll it through readStatus and the is... helpers. Load, expand and save intents
 * reach onHandleIntent one at a time. The static sharedPlaylist carries the result between them: a
 * successful load fills it, expand reads it and replaces it, and save writes it out, so expand and
 * save need a prior load or setSharedPlaylist. Cancel is handled in onStartCommand, which runs on
 * the main thread while a queued job may still be running on the worker thread.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27017_PlaylistManager extends IntentService {
	
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with LocalBroadcastManager rather than the system context.
	 */
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Static, so it outlives each service instance and is shared between successive intents and
	 * with the static getter and setter.
	 */
	private static Playlist sharedPlaylist;
	
	
	/**
	 * Also the base of every broadcast action, so receivers build their filters from it or from
	 * getActionPrefix.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev137436.app253562.Radio27017.PlaylistManager.";
	
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_FILENAME = "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * The prefix without its trailing dot is used as the preferences file name.
	 */
	private final static String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private final static String PREF_STATUS = "STATUS";
	
	
	public Radio27017_PlaylistManager() {
		super("Radio27017_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Setting the flags here lets work already running on the worker thread see the cancel
			// at its next isCancelled check.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}			
		// The super call still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// Stop a load that is still running, but never interrupt a save
		if (status != PlaylistStatus.SAVING  &&  playlistStore != null  &&  (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null  &&  (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/*
	 * Interpret the action-specific fields of the intent to
	 * load, expand or save a playlist and broadcast the results
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which loadPlaylist treats as no limit.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 24 hrs
				Playlist playlist = null;
				// An empty or missing filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename == null  ||  "".equals(filename)) {										

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Ignore the just-loaded playlist (if we got one) if this service, the loader
					// or the expander has been cancelled
					if (!cancelled  &&  (playlistStore == null || !playlistStore.isCancelled())  &&
											(playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null playlist carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						if (playlist != null) {										
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// AudioService gets the playlist before sharedPlaylist changes and
								// before the broadcast is sent.
								AudioService.onPlaylistLoaded(playlist);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {															
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}	
				}															
			} 
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by the last load or setSharedPlaylist;
				// if none exists, the outer else reports ERROR_EXPANDING.
				Playlist slimListPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (slimListPlaylist != null) {										
					playlistId = slimListPlaylist.id;					
					// All four array ids must be supplied, because each is passed straight to
					// getStringArray; the default of 0 names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist still
					// runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This catches a cancel that arrived before expansion started, so no expander
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, slimListPlaylist.id);
						return;
					}
					else if (slimListPlaylist != null){
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it mid-expand. It receives only the id and title, so the
							// other metadata is copied over below.
							playlistExpander = new Playlist.PlaylistExpander(slimListPlaylist.id, slimListPlaylist.title);
							if (playlistExpander != null) {
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = slimListPlaylist.description;
								playlistExpander.imageUrl = slimListPlaylist.imageUrl;
								playlistExpander.author = slimListPlaylist.author;
								playlistExpander.link = slimListPlaylist.link;
								expandedPlaylist = playlistExpander.expand(fileUrls, titles, descriptions,
										                              trackTypes).build();
							}
						}										 
					}
					// A cancel during expansion takes precedence, so any built result is
					// discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist lets a later save write the
								// expanded version.
								sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save the playlist if that was requested.
							// Only save if expansion succeeded and not cancelled.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}																	
			}
			
			else if  (ACTION_SAVE.equals(action)) {
					
				// Saves whatever sharedPlaylist holds at this point, which may be null;
				// savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));							
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Put together an intent to load a playlist given the filename passed to it
     * that can then be used to start up this service
	 * 
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio27017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the load succeeds and the stored timestamp is new enough.
	 * Every other case returns null with the status recording why. The loader is stored in a field
	 * first so that a cancel can reach it during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {	
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {			
				long start = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// After a cancel or a failure without an exception, the status stays LOADING and
				// null is returned.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, with the default limit of 86,400,000 ms and a timestamp two
					// hours before start, the age is 7,200,000, so the result is FRESH. A
					// timestamp later than start gives a negative age, which is STALE unless the
					// limit is 0 or less.
					long playlistAge = start - playlistStore.timestamp;									
					if ((maxAgeMilliSecs <= 0)  ||  ((playlistAge >= 0)  &&  (playlistAge <= maxAgeMilliSecs))) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		return playlist;
	}

	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE, the same file that setStatus writes.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences != null  &&  sharedPreferences.contains(PREF_STATUS)) {
			String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException all end in an ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {			
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			// Held in playlistStore while saving; onDestroy leaves it alone because the status is
			// SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) { 
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Updates both the in-memory status used in broadcasts and the persisted copy. commit writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {								
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends the current status name, so callers set the failing status first, as every caller here
	 * does, and receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}	

	
	/**
     * @return true if the passed contextWrapper indicates we are currently expanding a playlist
     */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so the answer reflects the last setStatus even after the
		// service has stopped.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * @return true if the passed contextWrapper indicates we are currently loading/expanding a playlist
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true if the passed contextWrapper indicates we are currently saving/expanding a playlist
	 */	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;	
}

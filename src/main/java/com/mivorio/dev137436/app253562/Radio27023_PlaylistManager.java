/*
 * Runs load, expand, save and cancel requests for playlists on the IntentService worker thread,
 * one intent at a time, and reports each outcome as a local broadcast whose action begins with
 * getActionPrefix(). Every status change goes through setStatus, which sets the volatile field and
 * also commits it to shared preferences, so the static status checks can read it from any
 * component without a running instance. A loaded or expanded playlist is handed to AudioService
 * and kept in the static currentPlaylist, which the expand and save actions later read.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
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

// The PlaylistManager is an IntentService that loads, expands and saves
// playlists, reporting the results through local broadcasts.
public class Radio27023_PlaylistManager extends IntentService {
	// The current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; each holds the instance from the most recent operation only.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset, so once true it makes later LOAD results, and EXPAND
	 * requests that have a current playlist, report cancellation for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate and used by every broadcast path, so all results are delivered inside
	 * the app process only.
	 */
	private LocalBroadcastManager lbm;
	
    /**
     * The name passed to super names the worker thread.
     */
    public Radio27023_PlaylistManager() {
        super("Radio27023_PlaylistManager");
    }
    
    // Handy method for creating a bundle for the "Load" intent.
    static Intent createLoadIntent(Context c, String filename) {
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
		// accepted; without this extra, onHandleIntent would apply its one-day default.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, c, Radio27023_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    // Actually performs the loading, updating playlist manager status along the
    // way. A playlist older than maxAgeMillis (when positive) is reported as stale.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null whenever the playlist is not accepted; on cancellation or loader failure no
    	// status is set here, so the LOADING status set by the caller stays until onHandleIntent
    	// reacts.
    	Playlist result = null;

    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// now is taken before the load, so the load time is not counted in the age.
        		// Example: now 10,000 and timestamp 4,000 give delta 6,000; with max age 5,000 the
        		// result is STALE, with max age 0 it is FRESH, and a timestamp later than now
        		// gives a negative delta, which is STALE whenever max age is positive.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            	long deltaMillis = now - playlistLoader.timestamp;
	            	if (maxAgeMillis <= 0L || (deltaMillis >= 0L && deltaMillis <= maxAgeMillis)) {
	            		result = playlistLoader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	} else
	            		setStatus(PlaylistStatus.STALE);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
    	return result;
    }
    
    // Gets the last recorded status of the playlist manager from the shared
    // preferences.
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		// Returns UNKNOWN when nothing has been stored yet; a stored value is a constant name
		// written by setStatus, and PlaylistStatus.valueOf would throw IllegalArgumentException
		// for any other string.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev137436.app253562.Radio27023.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.contains("STATUS") ?
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null; 
			if (value != null)
				result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	// Prefix shared by the actions and broadcasts of the playlist manager.
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app253562.Radio27023.PlaylistManager.";
	}
	
	/**
	 * Lets other components replace the shared playlist that EXPAND and SAVE read; the field is
	 * static, so it outlives any one service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an ERROR broadcast carrying the filename; only a successful save returns
	 * early after SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
				lbm.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously before returning, so getStoredStatus in another component sees
	 * the new value at once; the field copy is what broadcastError and onDestroy read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app253562.Radio27023.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is currently held, so callers must call setStatus first; a null
	 * filename or playlist ID is simply left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		lbm.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * These checks read the persisted status rather than a service field, so they work from any
     * component, even when no service instance exists, and reflect the last status that was set.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast path uses it.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, so a save in progress is not cut off
	 * when the service is destroyed; the expander is stopped through its own cancel method.
	 */
	@Override
	public void onDestroy() {
		// If there's an outstanding PlaylistLoader and it hasn't completed
		// yet, tell it to stop.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
	    super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	    // A null intent is ignored. Each action sets its in-progress status first, so the stored
	    // status shows the work while it runs.
	    if (intent != null) {
	        String action = intent.getAction();
	        if ((getActionPrefix() + "action.LOAD").equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
	        	// Without the extra, a playlist older than 86,400,000 ms (24 hours) counts as
	        	// stale; createLoadIntent always passes 0 instead.
	        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // Cancellation is checked before the result, so a playlist that finished
		            // loading just before a CANCEL is dropped and reported through an ERROR
		            // broadcast with CANCELLED_LOADING.
		            if (cancelled || 
		            		playlistLoader != null && playlistLoader.isCancelled() ||
		            		playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
		            	Intent broadcast = new Intent();
		        		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// AudioService is told first and currentPlaylist is set before sending, so
		        		// receivers of PLAYLIST_LOADED find the new playlist through
		        		// getCurrentPlaylist.
		        		AudioService.onPlaylistLoaded(playlist);
		        		currentPlaylist = playlist;
		        		broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
		        		broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		lbm.sendBroadcast(broadcast);
		            } else {
		            	// A null result without cancellation covers STALE, NOT_FOUND,
		            	// ERROR_LOADING, or a failed loader with status still LOADING; the STATUS
		            	// extra tells these apart.
		            	Intent broadcast = new Intent();
		        		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS", status.name());
		        		broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME", filename);
		        		lbm.sendBroadcast(broadcast);
		            }
	            } else {
	            	// A missing or empty filename is an error; the ERROR broadcast carries the
	            	// filename only when it is non-null.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist current = getCurrentPlaylist();
	        	String playlistId = null;
	        	boolean savePlaylist = false;
	        	if (current != null) {
	        		playlistId = current.id;
	            	// Each resource ID defaults to 0 when its extra is absent and is passed
	            	// unchanged to getStringArray.
	            	int filesResId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
	            	// The test is true for a null filename, which savePlaylist later rejects with
	            	// ERROR_SAVING.
	            	savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
	            			"com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	// The expanded playlist is built as a new playlist rather than
	            	// changing the current one.
	            	Playlist playlist = null;
	            	// Checked only once before expansion starts; a cancel that arrives during
	            	// expand is seen below through playlistExpander.isCancelled.
	            	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, current.id);
	        			return;
	                } else if (current != null) {
	                	Resources res = getResources();
	                	if (res != null) {
	                		// The expander takes the current playlist's id and title and copies
	                		// its kind, origin, settings and position, so the expanded playlist
	                		// carries the same id.
	                		playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
	                		if (playlistExpander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                			playlistExpander.kind = current.kind;
	                			playlistExpander.origin = current.origin;
	                			playlistExpander.settings = current.settings;
	                			playlistExpander.position = current.position;
	                			playlist = playlistExpander.expand(
	                					files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }
	                	
	                // A cancelled expander takes priority over a built playlist, so nothing
	                // reaches AudioService or currentPlaylist after a cancel.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	                } else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist. currentPlaylist is swapped
	                    // to the expanded one only afterwards.
	                    AudioService.onPlaylistExpanded(playlist);
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlist;
	                    broadcast.putExtra("com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                    lbm.sendBroadcast(broadcast);
	                	// Saving runs only after the EXPANDED broadcast, and its own status
	                	// changes replace EXPANDED in the stored status.
	                	if (savePlaylist)
	                		savePlaylist(playlist, filename);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	                } 
	        	} else {
	            	// With no current playlist there is nothing to expand, so the error broadcast
	            	// carries neither filename nor playlist ID.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	        	}	            	
	        	
	        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(
	        			"com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME");
	    		// Saves whatever playlist is current at this moment; if none has been loaded or
	    		// expanded, savePlaylist reports ERROR_SAVING.
	    		savePlaylist(getCurrentPlaylist(), filename);
	        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        	// Nothing to do here
	        }
	    }
    }
    
	/**
	 * Runs on the main thread as soon as the intent arrives, before it waits in the worker queue,
	 * so a CANCEL can stop a loader or expander that is still working; the intent is still handed
	 * to super.onStartCommand, and the CANCEL branch of onHandleIntent has nothing left to do.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        	cancelled = true;
	        	if (playlistLoader != null)
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. A successful load or expand stores its result in the static
 * loadedPlaylist, which later expand and save requests use as their input, so a load has to
 * succeed before either has anything to work on. Cancel requests are acted on in onStartCommand on
 * the main thread, because queued intents reach onHandleIntent only after the running job ends.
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

public class Radio27018_PlaylistManager
	extends IntentService
{
	// Instance fields.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so for the rest of this service instance every
	 * load reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel the current work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance and is shared with other classes
	 * through the accessors below.
	 */
	private static Playlist loadedPlaylist;
	
	// Constants.
	private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app253562.PlaylistManager.";
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.";
	
	/**
	 * Private, so other classes start a load through buildLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
	/**
	 * A value of zero or less turns off the age check; if the extra is absent, onHandleIntent uses
	 * a default of one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This preferences file holds only the persisted status.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev137436.app253562.Radio27018.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Constructor.
	public Radio27018_PlaylistManager()
	{
		// Names the worker thread.
		super("Radio27018_PlaylistManager");
	}
	
	// Return the action prefix.
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	// Get the loaded playlist.
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	// Set the loaded playlist.
	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio27018_PlaylistManager.loadedPlaylist = playlist;
	}
	
	// Build "load" intent.
    static Intent buildLoadIntent(Context context, String filename)
    {
    	// Create intent.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio27018_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Zero accepts a playlist of any age and overrides the one-day default.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }
	
	// Read persisted status.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read "status".
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		// Without a stored value the status stays UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
    // Return true if loading is in progress, otherwise false.
    static boolean isLoading(ContextWrapper context)
    {
    	// Is loading or expanding in progress?
    	PlaylistStatus status = Radio27018_PlaylistManager.readStatus(context);
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    // Return true if expanding is in progress, otherwise false.
    static boolean isExpanding(ContextWrapper context)
    {
    	// Is expanding in progress?
    	PlaylistStatus status = Radio27018_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    // Return true if saving is in progress, otherwise false.
    static boolean isSaving(ContextWrapper context)
    {
    	// Is saving or expanding in progress?
    	PlaylistStatus status = Radio27018_PlaylistManager.readStatus(context);
    	// EXPANDING also counts as saving, because an expand can be followed by a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    // Load playlist.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	
    	// Create loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Load playlist.
		        final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				
	        	// Cancelled?
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Determine if not older than max age.
		        	final long ageMillis = timeNow - loader.timestamp;
					// A negative age, meaning the timestamp is later than timeNow, is treated as
					// stale unless maxAge disables the check.
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge))
					{
						// Initialize playlist. 
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
						
					}
					else
					{
						// Playlist is out of date.
						setStatus(PlaylistStatus.STALE); 
					}
				}
			}
			catch (FileNotFoundException fnfe)
		    {
				// Not found.
				setStatus(PlaylistStatus.NOT_FOUND); 
		    }
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				// Error loading playlist.
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
			
    	return playlist;
    }
	
	// Save playlist.
    private void savePlaylist(Playlist playlist, String filename)
    {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Update status.
			setStatus(PlaylistStatus.SAVING);

			// Create loader for save operation.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Save playlist.
				loader.save(this, filename);
				
				// Playlist saved.
				setStatus(PlaylistStatus.SAVED); 
				
				// Broadcast saved.
				Intent broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the failure report below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		// Failed to save playlist.
		setStatus(PlaylistStatus.ERROR_SAVING); 
		// filename may be null here, and in that case the broadcast carries no filename extra.
		broadcastError(filename, null);
    }
	
	@Override
    public void onCreate()
    {
    	super.onCreate();
    	// Every broadcast needs this manager, and onCreate runs before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel?
			final String intentAction = intent.getAction();
			// A cancel is handled here on the main thread, because onHandleIntent would only see
			// it after the current job finishes; the intent is still passed to super and queued,
			// and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intentAction))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any in-progres load or expand.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		// Call base implementation.
		super.onDestroy();
	}
	
	// * BEGIN: Methods that run in a non-main thread.

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Update status
				setStatus(PlaylistStatus.LOADING); 
				
				// Get load details (default max age is one day).
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Load playlist.
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}			
				else
				{
					// No filename provided.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
	        	// Cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Indicate that the operation was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						// Broadcast playlist loaded.
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService gets the playlist and the static field is set before
							// the broadcast goes out, so receivers can fetch it with
							// getLoadedPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Broadcast playlist could not be loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
						// loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Update status.
				setStatus(PlaylistStatus.EXPANDING);

				// Get load details.
				Playlist playlist = null;
				// Expanding needs a playlist that was loaded earlier; without one the status
				// becomes ERROR_EXPANDING and the broadcast carries no ids.
				Playlist originalPlaylist = getLoadedPlaylist();
				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;
					// Each missing array id defaults to 0, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not disable saving; with the flag set, savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand original playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigning the field lets onStartCommand and onDestroy cancel this
							// expander.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								// Get asset lists.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
							
								// Set meta-data.
								expander.description = originalPlaylist.description;
							    expander.genre = originalPlaylist.genre;
								expander.author = originalPlaylist.author;
								expander.imageUrl = originalPlaylist.imageUrl;

								// Expand.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled())
					{
						// Indicate that the operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						// Update status to expanded.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast playlist expanded.
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Save the playlist if requested.
						if (saveAfterExpanding)
						{
							// The status then moves from EXPANDED to SAVING, and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						// Failed to expand playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Get save details.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, and reports an error if no playlist has been
				// loaded.
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel any in-progress operation.
				// This is handled in onStartCommand().
			}
    	}
    }
    
    // Update status.
	private void setStatus(PlaylistStatus status)
	{
		// Update status.
		this.status = status;
		
		// Persist status to shared prefs.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
    
    // Broadcast an error.
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
    }
	
	// * END: Methods that run in a non-main thread.
}

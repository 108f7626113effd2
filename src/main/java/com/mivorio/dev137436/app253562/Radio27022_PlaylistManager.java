/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a LocalBroadcastManager broadcast. Each step records a
 * PlaylistStatus twice: in the volatile field and in private SharedPreferences. This lets the
 * static helpers such as readStatus and isLoadingOrExpanding check progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which the
 * expand and save actions use as their source, so a load or setCurrentPlaylist must come first.
 * Cancel intents are handled in onStartCommand on the main thread, so they flag the loader, the
 * expander and cancelled while an earlier intent is still running.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app253562.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app253562.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app253562.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27022_PlaylistManager extends IntentService
{
	private static final String PREFIX							= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.";
	/**
	 * SharedPreferences file that holds only the status name under PREF_STATUS; setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PREFS_NAME						= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager";
	private static final String PREF_STATUS						= "STATUS";

	private static final String ACTION_LOAD_PLAYLIST			= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST			= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST			= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL					= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= "com.mivorio.dev137436.app253562.Radio27022.PlaylistManager.broadcast.ERROR";

	private static final String PARAM_PLAYLIST_FILENAME			= "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILENAME";
	private static final String PARAM_PLAYLIST_MAX_AGE_MILLISECS	= "com.mivorio.dev137436.app253562.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS					= "com.mivorio.dev137436.app253562.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID				= "com.mivorio.dev137436.app253562.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_FILES_RES_ID				= "com.mivorio.dev137436.app253562.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID				= "com.mivorio.dev137436.app253562.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID		= "com.mivorio.dev137436.app253562.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID		= "com.mivorio.dev137436.app253562.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING		= "com.mivorio.dev137436.app253562.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy write or read these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander	expander;
	private volatile PlaylistLoader		loader;
	private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled	= false;
	/**
	 * Static, so it outlives a single service instance; expand and save read it, and load, expand
	 * and setCurrentPlaylist replace it.
	 */
	private static Playlist				currentPlaylist;
	private LocalBroadcastManager		broadcastManager;

	public Radio27022_PlaylistManager()
	{
		super("Radio27022_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio27022_PlaylistManager.class);

		intent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
		intent.putExtra(PARAM_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null and sets NOT_FOUND, ERROR_LOADING or STALE on failure; if the loader was
	 * cancelled or failed, the status is left at LOADING. For example, with maxAgeMillis
	 * 86,400,000 and a file stamped 90,000,000 ms before the load began, fileAge exceeds the
	 * limit, so the status becomes STALE and null is returned. A negative fileAge, meaning the
	 * timestamp is later than the start, also counts as stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long tsLoadStarted = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = tsLoadStarted - loader.timestamp;

					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent iBroadcast = new Intent();
					iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					iBroadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);

					broadcastManager.sendBroadcast(iBroadcast);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component right after this
	 * returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so receivers can tell which step failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent iBroadcast = new Intent();
		iBroadcast.setAction(BROADCAST_ERROR);
		iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		iBroadcast.putExtra(PARAM_STATUS, status.name());

		if (filename != null)
		{
			iBroadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null)
		{
			iBroadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(iBroadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// savePlaylist and broadcastError rely on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before the filename is validated, so isLoadingOrExpanding
				// reports true from the start.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);
				// The 24 * 60 * 60 * 1000 = 86,400,000 ms default applies only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(PARAM_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// Also checks an expander left over from an earlier expand in this same
					// service instance, as well as the global cancelled flag set by
					// onStartCommand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (result != null)
					{
						if (result != null)
						{
							Intent iBroadcast = new Intent();
							iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is told first; then currentPlaylist is replaced, and
							// only after that do receivers get PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(result);
							currentPlaylist = result;
							iBroadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);
							iBroadcast.putExtra(PARAM_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(iBroadcast);
						}
					}
					else
					{
						// The status extra here can be STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without an exception.
						Intent iBroadcast = new Intent();
						iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						iBroadcast.putExtra(PARAM_STATUS, status.name());
						iBroadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);

						broadcastManager.sendBroadcast(iBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static field so this intent works on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist result = null;

				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;

					// Callers must supply all four string-array resource ids; the default 0 is not
					// a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);
					// An empty filename disables the save, but a null filename passes this test
					// because "".equals(null) is false; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							PARAM_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the id and title here and the author, image,
							// album and genre below, so the built playlist keeps the source's
							// metadata.
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								// Load resources

								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);

								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;

								// The four arrays are passed together, in matching order, to
								// expand, and build() produces the new playlist.
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel from onStartCommand or onDestroy that arrived while expand
					// was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (result != null)
					{
						// EXPANDED is stored before the optional save, which then moves the status
						// on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent iBroadcast = new Intent();
							iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							iBroadcast.putExtra(PARAM_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(iBroadcast);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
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
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// If currentPlaylist is null or the filename is missing, savePlaylist replaces
				// this SAVING status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent is delivered, unlike onHandleIntent, which
	 * waits for earlier intents to finish. That is why cancel is acted on here. super still queues
	 * the intent, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels the expander and, unless
				// a save is running, the loader.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

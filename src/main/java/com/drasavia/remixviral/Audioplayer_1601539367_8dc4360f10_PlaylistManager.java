/*
 * Runs playlist work on one background queue: it loads a stored playlist from a file, expands the
 * current playlist with tracks taken from string-array resources, and writes it back to a file.
 * Each request arrives as an Intent carrying one of the action constants and is handled in
 * onHandleIntent, which reports the outcome in a local broadcast. Every status change goes through
 * setStatus, which keeps the instance field and a SharedPreferences entry in step so that
 * readStatus and the is* helpers can be called from other components. A cancel request is acted on
 * in onStartCommand on the main thread instead of waiting in the queue.
 */
package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1601539367_8dc4360f10_PlaylistManager extends IntentService
{
	private static final String PM_ACTION_PREFIX = "com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10.PlaylistManager.action.";
	private static final String PM_EXTRA_PREFIX = "com.drasavia.remixviral.PlaylistManager.extra.";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); onHandleIntent uses it as the
	 * age limit when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	public static final String PM_ACTION_LOAD = PM_ACTION_PREFIX + "LOAD";

	public static final String PM_BROADCAST_PREFIX = "com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10.PlaylistManager.broadcast.";

	public static final String PM_ACTION_EXPAND = PM_ACTION_PREFIX + "EXPAND";
	public static final String PM_ACTION_SAVE = PM_ACTION_PREFIX + "SAVE";
	public static final String PM_ACTION_CANCEL = PM_ACTION_PREFIX + "CANCEL";
	public static final String PM_BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PM_BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";
	public static final String PM_BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME";
	public static final String PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PM_EXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS";

	public static final String PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Set by a cancel request and never cleared in this class, so later load and expand requests
	 * in the same service instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile, like storage and expander, because the worker thread writes these fields while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	/**
	 * Static, so the playlist outlives the service instance, which stops itself once its queue is
	 * empty; expand and save requests both start from this value.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Client code can use this method to create an {@link Intent} to
	 * launch the {@link IntentService} to load a given {@link Playlist} from
	 * a file.
	 * 
	 * @param context The Context in which to launch the service.
	 * @param filename The filename which contains the playlist.
	 * @return The Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audioplayer_1601539367_8dc4360f10_PlaylistManager.class);
		intent.putExtra(PM_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist opened this
		// way is accepted however old it is.
		intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a {@link Playlist} from a file.
	 * @param filename
	 * @param maxAgeMillisecs maximum age of the stored playlist; 0 or less accepts any age
	 * @return the loaded playlist, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in the field rather than a local so that a cancel request or onDestroy can mark
		// this storage as cancelled while open or read is still running.
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				long timestamp = System.currentTimeMillis();
				storage.open(this, filename);
				// If open was cancelled without failing, no status is set here and null is
				// returned; onHandleIntent then sees the cancellation and reports
				// CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long age = timestamp - storage.timestampMillis;
					// A stored time in the future gives a negative age and also counts as stale.
					// Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms before
					// the request, the age exceeds the limit, the status becomes STALE, and null
					// is returned without reading the tracks.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; otherwise valueOf turns the stored text
	 * back into the enum, relying on it being a constant name as saveStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS"))
			{
				name = prefs.getString("STATUS", name);
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	public static String getKeyPrefix()
	{
		return "com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a missing or empty filename is reported as ERROR_SAVING with an
		// error broadcast, and no storage is created.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null)
			{
				try
				{
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					e.printStackTrace();
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Broadcasts read the field, while readStatus in other components reads the preference copy.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// also save the state into the preferences, so other components can read the current status
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor edit = prefs.edit();
	        if (edit != null)
	        {
	            edit.putString(key, status.name());
	        
	            // commit stores the value synchronously, so the new status is persisted before the
	            // worker goes on to any broadcast that follows.
	            edit.commit();
	        }
        }
	}
	
	/**
	 * Sends the status that is current when called, so callers set the failure status first; a
	 * filename or playlist id is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(PM_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(PM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			error.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	private void broadcastSaved(String filename)
	{
		Intent saved = new Intent();
		saved.setAction(PM_BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(PM_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// An expansion in progress counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// An expansion in progress counts as saving here as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1601539367_8dc4360f10_PlaylistManager()
	{
		super("Audioplayer_1601539367_8dc4360f10_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every broadcast method uses this manager, so none of them may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// onHandleIntent handles intents one at a time, while this runs on the main thread as
			// soon as the intent arrives. Handling cancel here lets it reach a load or expansion
			// that is already running instead of waiting behind it.
			if (PM_ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Storage is left alone while saving, so a write in progress is not marked cancelled.
		// Pending or running loads are cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PM_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null
						&& !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over the load result: even a playlist that was
					// read is discarded, and CANCELLED_LOADING is broadcast.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (playlist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction(PM_BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							loaded.putExtra(PM_EXTRA_FILENAME, filename);
							loaded.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loaded);
						} else
						{
							Intent notLoaded = new Intent();
							notLoaded.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoaded.putExtra(PM_EXTRA_STATUS, status.name());
							notLoaded.putExtra(PM_EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoaded);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PM_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expansion; without
				// one, the request ends as ERROR_EXPANDING with an error broadcast that carries
				// neither filename nor id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpansion = false;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PM_EXTRA_FILENAME);
					// A null filename passes this test, so a null filename with the flag set makes
					// savePlaylist report ERROR_SAVING after the expansion.
					saveAfterExpansion = !"".equals(filename) 
							&& intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null)
					{
						Resources rsrc = getResources();
						if (rsrc != null)
						{
							// Kept in the field so it can be cancelled from the main thread. The
							// expander copies the id, title and metadata of the current playlist
							// and takes its tracks from four string arrays whose resource ids come
							// from the extras.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during addTracks or build ends as CANCELLED_EXPANDING,
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent expanded = new Intent();
							expanded.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expanded.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expanded);
						}
						// The save runs after the expanded playlist becomes current, so the file
						// holds the added tracks, and the status moves on from EXPANDED to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpansion)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled)
					{
						// Reached only without cancellation, so a cancellation already reported
						// above does not send a second error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PM_ACTION_SAVE.equals(action))
			{
				// Saves the current playlist as it stands; savePlaylist handles a missing playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (PM_ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
}

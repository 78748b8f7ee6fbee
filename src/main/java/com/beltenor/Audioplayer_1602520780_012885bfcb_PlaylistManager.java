package com.beltenor;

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
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time. Each step's status is also written to SharedPreferences, so the static is* helpers can
 * read it from any ContextWrapper.
 */
public class Audioplayer_1602520780_012885bfcb_PlaylistManager extends IntentService
{
	/**
	 * This is the base for all action strings and the preferences file name
	 */
	private static final String ME = "com.sample_bts_songs_offline.Audioplayer_1602520780_012885bfcb.PlaylistManager";

	/**
	 * Action strings for the Intents received by this service
	 */
	private static final String ACTION_BASE = ME + ".action.";
	public static final String ACTION_CANCEL_ALL = ACTION_BASE + "CANCEL";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";

	/**
	 * Action strings used for the Intents broadcast by this service
	 */
	private static final String ACTION_BROADCAST_BASE = ME + ".broadcast.";
	public static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

	/**
	 * Extra strings used for Intents
	 */
	private static final String EXTRA_BASE = "com.sample_bts_songs_offline.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	/**
	 * Status lives in a preferences file named after ME, under the single key PREF_STATUS, so only
	 * the latest status is kept.
	 */
	private static final String PREF_FILENAME = ME;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * The broadcastManager is used to send broadcasts to other parts of the
	 * program
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current Playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loads and saves playlists
	 */
	private volatile Playlist.Serializer loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Expands playlist
	 */
	private volatile Playlist.Expander expander;
	/**
	 * True if the service should be cancelled as soon as possible
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent that will initiate loading the current playlist
	 *
	 * @param context Context in which the Intent will be stored
	 * @param filename The file to be loaded, may be null
	 * @return An Intent that will initiate loading the current playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent, so only this service receives ACTION_LOAD.
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602520780_012885bfcb_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of zero loads the playlist regardless of its age
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return loadPlaylistIntent;
	}

	/**
	 * Both action and broadcast strings start with this prefix, e.g. ME + ".action.LOAD" and ME +
	 * ".broadcast.ERROR". The extra names use EXTRA_BASE, which does not start with it.
	 */
	public static String getActionPrefix()
	{
		return ME + ".";
	}

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Assigns a value to the currentPlaylist. Can be used to set the current
	 * playlist to null.
	 *
	 * @param playlist The current playlist will be set to this value
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for any string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public Audioplayer_1602520780_012885bfcb_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1602520780_012885bfcb_PlaylistManager");
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param filename Filename of the playlist to load
	 * @param maxAgeMillisecs Length of time before the playlist is considered
	 *            stale. If it is not positive, the age of the file is ignored.
	 * @return The newly loaded Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null when the file is stale, missing, unreadable, or when open was cancelled or
		// failed. In the last two cases the status is left unchanged.
		Playlist playlist = null;

		loader = new Playlist.Serializer();
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// Taken before open, so the time spent opening is not counted in the age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled() && !loader.isFailed())
			{
				long age = now - loader.timestamp;
				// A negative age (timestamp in the future) also counts as stale. Example: maxAge
				// 86400000 and age 90000000 gives STALE; maxAge 0 skips the check entirely.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Sends Intent broadcasting that playlist has been saved
	 *
	 * @param filename Filename that was used to save the playlist
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends Intent broadcasting an error
	 *
	 * @param filename If error is associated with an attempt to load or save a
	 *            playlist stored in a file, then this is the name of that file
	 * @param playlistId If error is associated with a playlist, then this is
	 *            the playlist id
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a pending load, but let a save run to completion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.Serializer.State.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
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
			if (ACTION_LOAD.equals(action))
			{
				// Set before validation, so readers see LOADING as soon as handling starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename is an error. broadcastError leaves out a null filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so a cancel delivered through onStartCommand during the
				// load overrides the result.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers calling getCurrentPlaylist
						// get the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// EXTRA_STATUS tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
					// open was cancelled or failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// Expanding needs an existing current playlist. Without one, the error broadcast
				// carries no filename or id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
					playlist = currentPlaylist;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four extras must name string-array resources. getStringArray throws
				// Resources.NotFoundException for 0, the default.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes here and ends
				// in ERROR_SAVING in savePlaylist.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Kept in a field so onDestroy and onStartCommand can cancel it while it
						// builds.
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrived during the build wins over the built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as in the load path.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// Runs within the same intent, so the status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_ALL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is busy.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_ALL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels whatever is still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to a file.
	 *
	 * @param playlist Playlist to be saved
	 * @param filename Filename to use for file to contain the saved playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Saving needs a playlist and a non-empty filename. Otherwise the status is ERROR_SAVING
		// and an error is broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load storage. While the status is SAVING, onDestroy leaves this storage
			// running.
			loader = new Playlist.Serializer(playlist);
			if (loader == null)
			{
				return;
			}
		}
		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists current status to SharedPreferences
	 *
	 * @param status Status inidicating result of operation
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Field first, then preferences. commit writes synchronously, so readStatus sees the new
		// value once this returns.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Puts the specified element to SharedPreferences
	 *
	 * @param key The name of the preference to modify.
	 * @param status The new status value for the preference.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}

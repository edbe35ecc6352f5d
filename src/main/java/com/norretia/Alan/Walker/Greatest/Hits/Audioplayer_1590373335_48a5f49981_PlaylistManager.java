/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a saved
 * playlist, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist. Each step records a PlaylistStatus in a volatile field and in shared preferences, so
 * the static is* helpers can query progress from any component. Outcomes are sent as local
 * broadcasts, and AudioService is told about loaded or expanded playlists. The static
 * currentPlaylist is the playlist shared across jobs: loads and expands replace it, and expand and
 * save read it. A cancel intent is acted on in onStartCommand, which flags the active loader or
 * builder before the intent reaches the queue.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590373335_48a5f49981_PlaylistManager extends IntentService
{
	private static final String ACTION_SAVE = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.action.CANCEL";

	/**
	 * One day, 24*60*60*1000 = 86,400,000 ms. Used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1L*24*60*60*1000;

	public static final String BROADCAST_PLAYLIST_LOADED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.broadcast.ERROR";
	/**
	 * Public because receivers read this extra from the loaded and not-loaded broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key under which saveStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Fields rather than locals so that onStartCommand and onDestroy can reach the job in
	 * progress. savePlaylist reuses playlistStore for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Audioplayer_1590373335_48a5f49981_PlaylistManager()
	{
		super("Audioplayer_1590373335_48a5f49981_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist skip the age check (maxAgeMillis <= 0).
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590373335_48a5f49981_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so this works from any context without a bound service.
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the loader is cancelled or failed (status stays LOADING), when the file is
	 * stale, missing or unreadable. It returns a playlist only when the file is fresh. Example:
	 * with the default one-day limit, a file saved 2 days ago has an age of 172,800,000 ms, which
	 * is over 86,400,000, so the status becomes STALE and null is returned. A timestamp in the
	 * future gives a negative age and is also stale, unless maxAgeMillis <= 0.
	 */
	private Playlist loadPlaylist(String myPlaylistFilename, long maxAgeMillis)
	{
		Playlist myPlaylist = null;

		// Load the playlist from the filesystem in the calling thread.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore == null) return myPlaylist;

		try
		{
			// Taken before load() so that the time spent loading does not count toward the age.
			long currentTimeMillis = System.currentTimeMillis();
			this.playlistStore.load(this, myPlaylistFilename);
			if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
			{
					long age = currentTimeMillis - this.playlistStore.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					myPlaylist = this.playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the loaded broadcast goes out in
					// onHandleIntent.
					AudioService.onPlaylistLoaded(myPlaylist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Must come before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return myPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// createLoadIntent sends 0, meaning any age. Intents without the extra fall back
				// to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// Checked after loading, so a cancel that arrives late still wins. In that case
				// loadPlaylist may already have set FRESH and notified AudioService, but the
				// status is overwritten and an error is broadcast instead of the loaded broadcast.
				if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader. The not-loaded
				// broadcast carries the status name so receivers can tell these apart.
				if (playlist == null)
				{
					notifyPlaylistNotLoaded(playlistFilename);
				}
				else 
				{
					notifyPlaylistLoaded(playlist, playlistFilename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the expand.
				Playlist initialPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (initialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a playlist there is no playlist ID to report.
					broadcastError(null, null);
					return;
				}

				final String initialPlaylistId = initialPlaylist.id;

				// All four resource IDs must be supplied. The default 0 is not a valid resource ID
				// for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects the null and reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFilename)
						? false
								: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, initialPlaylist.id);
							return;
						}
						else if (initialPlaylist != null)
						{
							Resources resources = this.getResources();
							if (resources != null) 
							{
								// The builder keeps the initial playlist's ID, name and metadata,
								// and takes its tracks from the four resource arrays. It is stored
								// in the field so a cancel can stop it during build().
								this.playlistBuilder = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);
								if (this.playlistBuilder != null)
								{
									String[] fileNames = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistBuilder.description =  initialPlaylist.description;
									this.playlistBuilder.publisher = initialPlaylist.publisher;
									this.playlistBuilder.author = initialPlaylist.author;
									this.playlistBuilder.image = initialPlaylist.image;
									expandedPlaylist = this.playlistBuilder
											.addTracks(fileNames,trackTitles,trackDescriptions,trackTypes)
											.build();
								}
							}
						}

						// Catches a cancel that arrives while build() is running.
						if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, initialPlaylistId);
							return;
						}

						if (expandedPlaylist != null)
						{
							// Order matters: notifyExpanded replaces currentPlaylist before the
							// broadcast, and only then is the expanded playlist saved.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							notifyExpanded(expandedPlaylist);
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, playlistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, initialPlaylistId);
						}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel can reach a job the worker
		// is still running. A job in onHandleIntent would otherwise finish before the cancel
		// intent is dequeued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;

			if (this.playlistStore != null)
			{
				this.playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}

			if (this.playlistBuilder != null)
			{
				this.playlistBuilder.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING with the
		// given filename.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistStore with a loader that wraps the playlist, so a cancel now
			// targets this save.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) return;
			
			try
			{
				this.playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				notifyPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void notifyExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the expanded
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void notifyPlaylistSaved(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void notifyPlaylistLoaded(Playlist playlist, String playlistFilename)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void notifyPlaylistNotLoaded(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * commit() below writes synchronously, so readStatus called after setStatus returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;
		saveStatus(STATUS, s);
	}

	/**
	 * Push status into a shared preference.
	 */
	private void saveStatus(String key, PlaylistStatus s)
	{
		// The preference file name is the action prefix without its trailing dot, for example
		// "…PlaylistManager." becomes "…PlaylistManager". readStatus derives the same name.
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0,getActionPrefix().length()-1), MODE_PRIVATE);

		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(key, s.name());
			editor.commit();
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), MODE_PRIVATE);

		// saveStatus stores name() values, which valueOf maps back to the constant. If the key is
		// missing, the result is UNKNOWN.
		return prefs != null && prefs.contains(STATUS) ? 
			   PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())) :
					   PlaylistStatus.UNKNOWN;
	}

	private void broadcastError(String playlistFilename, String initialPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before the failure, for example NOT_FOUND or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		}
		if (initialPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, initialPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any job runs, because every notify and broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish. A pending or running load is cancelled, and the
		// builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (this.playlistStore != null)
			{
				if (this.playlistStore.isPending() || this.playlistStore.isRunning())
				{
					this.playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}

		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
		{
			this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Ends with a dot. Both status methods strip that dot to get the preference file name.
	 */
	public static String getActionPrefix()
	{
		return "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981.PlaylistManager.";
	}

	final static void setCurrentPlaylist(Playlist pl)
	{
currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}

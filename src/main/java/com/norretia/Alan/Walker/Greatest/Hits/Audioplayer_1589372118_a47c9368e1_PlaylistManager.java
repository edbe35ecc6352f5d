/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Each step records
 * a PlaylistStatus both in a field and in shared preferences, so the static queries can read
 * progress from any ContextWrapper without an instance. onHandleIntent dispatches on the action
 * suffix. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the
 * shared current playlist from four string-array resources with a PlaylistBuilder. SAVE writes
 * that playlist to a file. Results go out as local broadcasts carrying the status, file path or
 * playlist id. CANCEL is caught in onStartCommand on the main thread, which flags the loader and
 * builder the worker thread is using.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589372118_a47c9368e1_PlaylistManager extends IntentService { 

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * mirrors the last value persisted by setStatus.
	 */
	private	volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
	 * that is still running.
	 */
	private	volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Replaced by every load and every save, so it always refers to the most recent file
	 * operation.
	 */
	private	volatile Playlist.PlaylistLoader			loader;
	/**
	 * Set by CANCEL and not reset anywhere in this class. Any later LOAD on the same instance
	 * therefore ends as CANCELLED_LOADING, and any later EXPAND stops before building.
	 */
	private volatile boolean				cancelled;
	
	private	android.support.v4.content.LocalBroadcastManager		broadcastManager;

	/**
	 * Static, so it outlives service instances; it is replaced after a successful load or
	 * expansion, and it is the input that EXPAND and SAVE act on.
	 */
	private static	Playlist				currentPlaylist;
	
	public Audioplayer_1589372118_a47c9368e1_PlaylistManager() {
		super("Audioplayer_1589372118_a47c9368e1_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1589372118_a47c9368e1.PlaylistManager.";
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expansion may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus	status	= getStoredStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus	status	= getStoredStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Yields UNKNOWN when nothing has been stored yet. The preferences name must match the one in
	 * saveStatus. Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		SharedPreferences	prefs		= context.getSharedPreferences("com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1589372118_a47c9368e1.PlaylistManager", MODE_PRIVATE);

		PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept any age; the one-day default (86400000 ms) in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent	intent	= new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1589372118_a47c9368e1_PlaylistManager.class);
		intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	static	Playlist	getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static	void		setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1589372118_a47c9368e1_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Create the manager for all broadcasting of playlist events
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// If an Intent was used to access this service then handle it so the 'status' is updated accordingly
		if(intent != null) {
			String	action	= intent.getAction();
			
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String	filePath			= intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME");
				long	maxPlaylistAgeMillis= intent.getLongExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty string is still passed to broadcastError and included in the broadcast;
				// a null path leaves the filename extra out.
				if(filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				Playlist	playlist	= loadPlaylist(filePath, maxPlaylistAgeMillis);
				
				// Cancellation is checked before the result is used, so a playlist that finished
				// loading after a cancel is discarded rather than published.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
				} else if(playlist != null){
					if(playlist != null) {
						Intent	broadcastIntent	= new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						Audioplayer_1589372118_a47c9368e1_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME", filePath);
						broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported a failure or
					// cancellation without throwing.
					Intent	broadcastIntent	= new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist				playlist		= getCurrentPlaylist();
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String					playlistId		= playlist.id;
				// The four arrays are read as parallel lists and handed together to addTracks.
				int						filesResId		= intent.getIntExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILES_RES_ID", 0);
				int						titlesResId		= intent.getIntExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TITLES_RES_ID", 0);
				int						descrResId		= intent.getIntExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int						trckTypeResId	= intent.getIntExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String					filePath		= intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME");
				// Saving needs the flag to be true and the path to be non-empty. A null path
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean					saveItems		= (!"".equals(filePath) && intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Resources				resources		= getResources();
				
				Playlist	expandedPlaylist	= null;
				
				// Checked before any resources are read, so a CANCEL that arrived earlier skips
				// the whole build.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id); 
					return;
				} else if(resources != null) {
					// The builder takes only id and name; the other metadata is copied across
					// below so the expanded playlist keeps it.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if(expander != null) {
						String[]	tracks			= resources.getStringArray(filesResId);
						String[]	titles			= resources.getStringArray(titlesResId);
						String[]	descriptions	= resources.getStringArray(descrResId);
						String[]	trackTypes		= resources.getStringArray(trckTypeResId);
						
						expander.author			= playlist.author;
						expander.description	= playlist.description;
						expander.image			= playlist.image;
						expander.genre			= playlist.genre;
						expandedPlaylist	= expander.addTracks(tracks, titles, descriptions, trackTypes).build();
					}
				}

				// Checked again after build, because a CANCEL during addTracks marks the builder
				// while it runs on this thread.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and before the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent	broadcastIntent	= new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						Audioplayer_1589372118_a47c9368e1_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the stored status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					if(saveItems) {
						savePlaylist(expandedPlaylist, filePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist overwrites SAVING with ERROR_SAVING at once when there is no
				// current playlist or no file name.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME"));
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String	action	= intent.getAction();

			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would queue it behind the running job. That is why the flags are set
			// here. The intent is still passed to super and later reaches onHandleIntent, where it
			// does nothing.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled	= true;
				if(loader != null) {
					loader.cancelState	= Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not
		// flagged as cancelled when the service is destroyed.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.cancelState	= Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null unless the file loaded without cancellation or failure and was new enough.
	 * Callers then read the reason from status.
	 */
	private Playlist loadPlaylist(String filePath, long maxPlaylistAgeMillis) {
		Playlist	playlist	= null;
		
		loader	= new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Captured before load, so time spent reading the file does not count toward the
				// playlist's age.
				long	now		= System.currentTimeMillis();

				this.loader.load(Audioplayer_1589372118_a47c9368e1_PlaylistManager.this, filePath);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long	age		= now - this.loader.timestamp;
	
					// A maximum age of 0 or less accepts a playlist of any age
					if(maxPlaylistAgeMillis <= 0 || (age >= 0 && age <= maxPlaylistAgeMillis)) {
						playlist	= loader.createPlaylist(Audioplayer_1589372118_a47c9368e1_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a fresh loader held in the shared field, so onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String saveFile) {
		if(playlist == null || saveFile == null || "".equals(saveFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// This replaces any loader kept from an earlier LOAD.
		this.loader	= new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		
		try {
			this.loader.save(Audioplayer_1589372118_a47c9368e1_PlaylistManager.this, saveFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveFile);
		} catch(IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace(); 
			broadcastError(saveFile, null);
		}
	}
	
	private void	broadcastPlaylistSaved(String filePath) {
		Intent	broadcastIntent	= new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME", filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first; the filename and
	 * playlist-id extras are added only when non-null.
	 */
	private	void	broadcastError(String filePath, String playlistId) {
		Intent	broadcastIntent	= new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.STATUS", status.name());
		if(filePath != null) {
			broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME", filePath);
		}
		
		if(playlistId != null) {
			broadcastIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The field serves this instance, and the persisted copy serves the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences	prefs		= getSharedPreferences("com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1589372118_a47c9368e1.PlaylistManager", MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor	editor	= prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStoredStatus sees the new value as soon as
				// setStatus returns; blocking is acceptable here on the worker thread.
				editor.commit();
			}
		}
	}
}

/*
 * Sets up the track grid and asks the screen's manager service to load the saved playlist, then
 * reacts to the manager's local broadcasts. When no playlist was loaded it sends an expand request
 * built from string-array resources, with saving afterwards. When a playlist is loaded or
 * expanded, it refills the grid from getCurrentPlaylist. The adapter reads the same tracks list
 * that showPlaylist refills, and taps call back into the subclass's playTrack and
 * showTrackDetails. One MediaPlayer and one tag request are held at a time; onDestroy releases the
 * player and cancels the request.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: the grid of the current playlist's tracks, which their own
 * PlaylistManager loads from its saved file or, the first time, expands from the track arrays
 * and saves; playing a track; and the dialogs of a track's details (2) and of reading its tags
 * (3). Each screen hands in its manager and its own callbacks.
 */
abstract class TrackListActivity extends Activity
{
	static final String PLAYLIST_FILE = "playlist.json";
	/**
	 * Every extra name is this prefix plus a suffix, so the names must match what the manager
	 * reads.
	 */
	private static final String EXTRA = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.";

	/**
	 * Package-visible so subclasses can reach the current player; play replaces it and onDestroy
	 * releases it.
	 */
	MediaPlayer player;
	/**
	 * Backs the adapter and is changed only by showPlaylist.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private AsyncTask<Void, Void, Runnable> trackInfoRequest;
	private String detailsTitle;
	private String detailsText;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the not-loaded broadcast is told apart by its suffix; loaded and expanded both
			// redraw the grid from getCurrentPlaylist.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
			}
			else
			{
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	/** The start of the manager's action and broadcast names, ending in a dot. */
	abstract String getManagerPrefix();

	abstract Intent createLoadIntent(String file);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract void playTrack(AudioItem item);

	abstract void showTrackDetails(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		RecyclerView list = findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(adapter);

		// The receiver gets only these three actions. CATEGORY_DEFAULT is added so that broadcasts
		// carrying that category still match the filter.
		IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the load request goes out, so a quick answer from the
		// manager is not missed.
		startService(createLoadIntent(PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering first keeps late broadcasts away from a screen being torn down. Cancelling
		// the task drops any tag result still to come.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (trackInfoRequest != null) trackInfoRequest.cancel(true);
		if (player != null) player.release();
		super.onDestroy();
	}

	/** Starts from an empty playlist of the app's name and has the manager fill it and save it. */
	private void expandPlaylist()
	{
		// Set before the request is sent, so a current playlist exists while the expand runs.
		setCurrentPlaylist(new Playlist.PlaylistBuilder(getPackageName(), getString(R.string.app_name)).build());
		// The load intent is reused with its action changed to expand. The four resource ids name
		// parallel arrays, one track per index, and the flag asks for the result to be saved to
		// PLAYLIST_FILE.
		startService(createLoadIntent(PLAYLIST_FILE)
				.setAction(getManagerPrefix() + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist playlist)
	{
		tracks.clear();
		// The list is cleared and refilled in place, because the adapter reads this same list;
		// notifyDataSetChanged then redraws every cell.
		tracks.addAll(playlist.tracks);
		adapter.notifyDataSetChanged();
	}

	/** Tells of a track that could not be loaded. */
	final void showLoadFailure(String failure)
	{
		Toast.makeText(this, getString(R.string.unable_to_play, failure), Toast.LENGTH_LONG).show();
	}

	final void play(AudioItem item, AudioData data)
	{
		// Only one player exists at a time: the old one is released before the new one is made,
		// even if the new one then fails.
		if (player != null) player.release();
		player = new MediaPlayer();
		try
		{
			player.setDataSource(this, data.uri);
			// Preparation is asynchronous and start runs only once it completes. An exception from
			// setting the source or starting preparation is shown with the track's title.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			showLoadFailure(item.title);
		}
	}

	/** Shows dialog 3 while the track's tags are read; the callbacks then show its details. */
	final void requestTrackInfo(AudioItem item, TrackInfoCallback callback, Runnable noTags, Runnable failure)
	{
		// The progress dialog is shown before the task starts, so it is already up when any
		// callback arrives.
		showDialog(3);
		// Only the latest request is kept. onDestroy cancels it unless endTrackInfoRequest has
		// cleared it first.
		trackInfoRequest = TrackInfo.read(this, item.path, callback, noTags, failure);
	}

	final void endTrackInfoRequest()
	{
		trackInfoRequest = null;
	}

	final void setDetails(String title, String text)
	{
		// Read by onCreateDialog only when dialog 2 is first built, so call this before
		// showDialog(2).
		detailsTitle = title;
		detailsText = text;
	}

	final void removeDetailsDialog()
	{
		// The activity keeps a dialog once it has been created. Removing dialog 2 makes the next
		// showDialog(2) build it again with the current details.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			// The message never changes, so one created dialog can be reused for every request.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2)
		{
			// Title and text are fixed when the dialog is built; removeDetailsDialog lets new
			// details take effect.
			return new AlertDialog.Builder(this).setTitle(detailsTitle).setMessage(detailsText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
			return new RecyclerView.ViewHolder(view)
			{
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final AudioItem item = tracks.get(position);
			((TextView)holder.itemView).setText(item.title);
			// Listeners are set again on every bind, so a recycled view acts on the track it now
			// shows, not the one it showed before.
			holder.itemView.setOnClickListener(view -> playTrack(item));
			holder.itemView.setOnLongClickListener(view ->
			{
				showTrackDetails(item);
				// Returning true consumes the long press, so no click is handled for the same
				// touch.
				return true;
			});
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}
}

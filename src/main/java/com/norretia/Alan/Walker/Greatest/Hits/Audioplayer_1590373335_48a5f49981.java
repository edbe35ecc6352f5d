/*
 * Has the same structure as the other player screen, bound to its own PlaylistManager and format
 * string. The detail callbacks store title, description, album, artist and path, and always leave
 * duration blank; fillInfo turns them into the text of dialog 2. playTrack depends on the loader
 * calling back synchronously, so errorMessage is already set, or still null, when load returns.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: the tracks of Audioplayer_1590373335_48a5f49981_PlaylistManager's current
 * playlist. The callbacks nested below set the fields that follow.
 */
public class Audioplayer_1590373335_48a5f49981 extends TrackListActivity
{
	/**
	 * Holds the resource string passed to onStatus for a missing or unreadable load; null after a
	 * successful load.
	 */
	String errorMessage;
	/**
	 * These info fields are filled by the detail callbacks and read by fillInfo.
	 */
	String infoTitle;
	String infoDescription;
	String infoAlbum;
	String infoArtist;
	String infoDuration;
	String infoFile;
	/**
	 * Set to true by both detail callbacks just before dialog 2 is shown.
	 */
	boolean trackInfoReady;

	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String file)
	{
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1590373335_48a5f49981_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void playTrack(AudioItem item)
	{
		// Reset so the previous track's failure is not reported for this one.
		errorMessage = null;
		new AudioDataLoader(this).load(item.path, new TrackLoadCallback(this, item));
		if (errorMessage != null) showLoadFailure(errorMessage);
	}

	@Override
	void showTrackDetails(AudioItem item)
	{
		requestTrackInfo(item, new TrackDetailsCallback(this, item),
				new NoTagsDetails(this, item), new TrackInfoFailure(this));
	}

	private void fillInfo()
	{
		// The format arguments go in the order description, album, artist, duration, file;
		// infoTitle is passed separately.
		setDetails(infoTitle, getString(R.string.track_info, infoDescription, infoAlbum, infoArtist, infoDuration, infoFile));
	}

	static final class TrackLoadCallback implements AudioDataLoader.LoadCallback
	{
		final Audioplayer_1590373335_48a5f49981 owner;
		final AudioItem item;

		TrackLoadCallback(Audioplayer_1590373335_48a5f49981 activity, AudioItem item)
		{
			owner = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(AudioData data)
		{
			owner.play(item, data);
		}

		@Override
		public final void onStatus(String message, int status)
		{
			// Only a missing or unreadable resource records the message. Other errors are ignored.
			if (status == AudioDataLoader.STATUS_UNREADABLE || status == AudioDataLoader.STATUS_NOT_FOUND)
			{
				owner.errorMessage = message;
			}
		}
	}

	static final class TrackDetailsCallback implements TrackInfoCallback
	{
		final Audioplayer_1590373335_48a5f49981 owner;
		final AudioItem item;

		TrackDetailsCallback(Audioplayer_1590373335_48a5f49981 activity, AudioItem item)
		{
			owner = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(3);
			// The pending request is ended before any field changes.
			owner.endTrackInfoRequest();
			owner.infoTitle = item.title;
			if (trackInfo != null)
			{
				owner.infoDescription = trackInfo.description;
				owner.infoAlbum = trackInfo.album;
				owner.infoArtist = trackInfo.artist;
			}
			else
			{
				owner.infoDescription = "";
				owner.infoAlbum = "";
				owner.infoArtist = "";
			}
			// Duration is blank whether or not track info arrived.
			owner.infoDuration = "";
			owner.infoFile = item.path;
			owner.fillInfo();
			// Set before showDialog(2) so the dialog sees the info as ready.
			owner.trackInfoReady = true;
			// The old details dialog is removed after the fields are filled, right before dialog 2
			// is shown.
			owner.removeDetailsDialog();
			owner.showDialog(2);
		}
	}

	static final class NoTagsDetails implements Runnable
	{
		final Audioplayer_1590373335_48a5f49981 owner;
		final AudioItem item;

		NoTagsDetails(Audioplayer_1590373335_48a5f49981 activity, AudioItem item)
		{
			owner = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Unlike TrackDetailsCallback, this removes the old details dialog before the fields
			// are filled.
			owner.removeDialog(3);
			owner.endTrackInfoRequest();
			owner.removeDetailsDialog();
			owner.infoTitle = item.title;
			// Fields are set to blank rather than null, matching the case of a null trackInfo.
			owner.infoDescription = "";
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoDuration = "";
			owner.infoFile = item.path;
			owner.fillInfo();
			owner.trackInfoReady = true;
			owner.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable
	{
		final Audioplayer_1590373335_48a5f49981 owner;

		TrackInfoFailure(Audioplayer_1590373335_48a5f49981 activity)
		{
			owner = activity;
		}

		@Override
		public final void run()
		{
			// Dismisses dialog 3 and reports failure with a toast instead of showing dialog 2.
			owner.removeDialog(3);
			// The info fields keep their old values and trackInfoReady is not set.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

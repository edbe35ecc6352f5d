/*
 * Binds TrackListActivity to one generated PlaylistManager, with the four overrides forwarding to
 * its static methods. playTrack relies on AudioDataLoader calling back before load returns, so a
 * failure recorded by the callback can be shown at once. showTrackDetails gives requestTrackInfo
 * three outcomes: tag data, no tags, or failure. The first two fill the detail fields and show
 * dialog 2, and the last shows a toast.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: the tracks of Audioplayer_1589372118_a47c9368e1_PlaylistManager's current
 * playlist. The callbacks nested below set the fields that follow.
 */
public class Audioplayer_1589372118_a47c9368e1 extends TrackListActivity
{
	/**
	 * The resource that the last load reported missing or unreadable; null when that load
	 * succeeded.
	 */
	String failedResource;
	/**
	 * These detail fields are filled by the two detail callbacks and read by fillDetails.
	 */
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailGenre;
	String detailComment;
	String detailPath;
	boolean showingDetails;

	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1589372118_a47c9368e1_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String file)
	{
		return Audioplayer_1589372118_a47c9368e1_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1589372118_a47c9368e1_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1589372118_a47c9368e1_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void playTrack(AudioItem item)
	{
		// Cleared first, so a failure from an earlier track is not shown again.
		failedResource = null;
		new AudioDataLoader(this).load(item.path, new TrackLoadCallback(this, item));
		if (failedResource != null) showLoadFailure(failedResource);
	}

	@Override
	void showTrackDetails(AudioItem item)
	{
		requestTrackInfo(item, new TrackDetailsCallback(this, item),
				new NoTagsDetails(this, item), new TrackInfoFailure(this));
	}

	private void fillDetails()
	{
		// The format arguments go in the order artist, album, genre, comment, path; the title is
		// passed separately.
		setDetails(detailTitle, getString(R.string.track_details, detailArtist, detailAlbum, detailGenre, detailComment, detailPath));
	}

	static final class TrackLoadCallback implements AudioDataLoader.LoadCallback
	{
		final Audioplayer_1589372118_a47c9368e1 outer;
		final AudioItem audioItem;
		TrackLoadCallback(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem)
		{
			this.outer = audioplayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onStatus(String resource, int status)
		{
			// Only a missing or unreadable resource counts as failed. All other statuses are ignored.
			if (status == AudioDataLoader.STATUS_UNREADABLE || status == AudioDataLoader.STATUS_NOT_FOUND)
			{
				outer.failedResource = resource;
			}
		}

		@Override
		public final void onLoaded(AudioData audioData)
		{
			outer.play(audioItem, audioData);
		}
	}

	static final class TrackDetailsCallback implements TrackInfoCallback
	{
		final Audioplayer_1589372118_a47c9368e1 outer;
		final AudioItem audioItem;
		TrackDetailsCallback(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem)
		{
			this.outer = audioplayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed and the pending request ended before any field changes.
			outer.removeDialog(3);
			outer.endTrackInfoRequest();
			outer.detailTitle = audioItem.title;
			// A null result clears artist, album and genre, so the details never show values left from
			// a previously shown item.
			if (trackInfo != null)
			{
				outer.detailArtist = trackInfo.artist;
				outer.detailAlbum = trackInfo.album;
				outer.detailGenre = trackInfo.genre;
			}
			else
			{
				outer.detailArtist = "";
				outer.detailAlbum = "";
				outer.detailGenre = "";
			}
			// The comment is always cleared, because this track info supplies no comment.
			outer.detailComment = "";
			// The path comes from the playlist item, not from the track info.
			outer.detailPath = audioItem.path;
			outer.fillDetails();
			// showingDetails is set before dialog 2 is shown.
			outer.showingDetails = true;
			// The old details dialog is removed only after the fields are filled, just before
			// dialog 2 is shown.
			outer.removeDetailsDialog();
			outer.showDialog(2);
		}
	}

	static final class NoTagsDetails implements Runnable
	{
		final Audioplayer_1589372118_a47c9368e1 outer;
		final AudioItem audioItem;
		NoTagsDetails(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem)
		{
			this.outer = audioplayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void run()
		{
			// Gives the same result as a null track info in TrackDetailsCallback, except that the
			// old details dialog is removed before the fields are filled instead of after.
			outer.removeDialog(3);
			outer.endTrackInfoRequest();
			outer.removeDetailsDialog();
			outer.detailTitle = audioItem.title;
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailGenre = "";
			outer.detailComment = "";
			outer.detailPath = audioItem.path;
			outer.fillDetails();
			outer.showingDetails = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable
	{
		final Audioplayer_1589372118_a47c9368e1 outer;
		TrackInfoFailure(Audioplayer_1589372118_a47c9368e1 audioplayer)
		{
			this.outer = audioplayer;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is dismissed before the long toast is shown.
			outer.removeDialog(3);
			// No detail field changes and dialog 2 is not shown, so the previous details stay as
			// they were.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

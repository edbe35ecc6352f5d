package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Intent;

/**
 * A player screen: the tracks of Audioplayer_1589372118_a47c9368e1_PlaylistManager's current
 * playlist. The callbacks $16 to $19 set the fields below.
 */
public class Audioplayer_1589372118_a47c9368e1 extends TrackListActivity
{
	String failedResource;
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
		failedResource = null;
		new AudioDataLoader(this).load(item.path, new Audioplayer_1589372118_a47c9368e1$16(this, item));
		if (failedResource != null) showLoadFailure(failedResource);
	}

	@Override
	void showTrackDetails(AudioItem item)
	{
		requestTrackInfo(item, new Audioplayer_1589372118_a47c9368e1$17(this, item),
				new Audioplayer_1589372118_a47c9368e1$18(this, item), new Audioplayer_1589372118_a47c9368e1$19(this));
	}

	private void fillDetails()
	{
		setDetails(detailTitle, getString(R.string.track_details, detailArtist, detailAlbum, detailGenre, detailComment, detailPath));
	}

	static void access$3300(Audioplayer_1589372118_a47c9368e1 activity, AudioItem item, AudioData data)
	{
		activity.play(item, data);
	}

	static void access$5300(Audioplayer_1589372118_a47c9368e1 activity)
	{
		activity.endTrackInfoRequest();
	}

	static void access$5100(Audioplayer_1589372118_a47c9368e1 activity)
	{
		activity.fillDetails();
	}

	static void access$5500(Audioplayer_1589372118_a47c9368e1 activity)
	{
		activity.removeDetailsDialog();
	}
}

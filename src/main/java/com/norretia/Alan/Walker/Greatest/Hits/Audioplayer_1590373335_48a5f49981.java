package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Intent;

/**
 * A player screen: the tracks of Audioplayer_1590373335_48a5f49981_PlaylistManager's current
 * playlist. The callbacks $16 to $19 set the fields below.
 */
public class Audioplayer_1590373335_48a5f49981 extends TrackListActivity
{
	String errorMessage;
	String infoTitle;
	String infoDescription;
	String infoAlbum;
	String infoArtist;
	String infoDuration;
	String infoFile;
	boolean trackInfoReady;

	@Override
	String getManagerPrefix()
	{
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent createLoadIntent(String file)
	{
		return Audioplayer_1590373335_48a5f49981_PlaylistManager.loadPlaylist(this, file);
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
		errorMessage = null;
		new AudioDataLoader(this).load(item.path, new Audioplayer_1590373335_48a5f49981$16(this, item));
		if (errorMessage != null) showLoadFailure(errorMessage);
	}

	@Override
	void showTrackDetails(AudioItem item)
	{
		requestTrackInfo(item, new Audioplayer_1590373335_48a5f49981$17(this, item),
				new Audioplayer_1590373335_48a5f49981$18(this, item), new Audioplayer_1590373335_48a5f49981$19(this));
	}

	private void fillInfo()
	{
		setDetails(infoTitle, getString(R.string.track_info, infoDescription, infoAlbum, infoArtist, infoDuration, infoFile));
	}

	static void access$3300(Audioplayer_1590373335_48a5f49981 activity, AudioItem item, AudioData data)
	{
		activity.play(item, data);
	}

	static void access$5300(Audioplayer_1590373335_48a5f49981 activity)
	{
		activity.endTrackInfoRequest();
	}

	static void access$5100(Audioplayer_1590373335_48a5f49981 activity)
	{
		activity.fillInfo();
	}

	static void access$5500(Audioplayer_1590373335_48a5f49981 activity)
	{
		activity.removeDetailsDialog();
	}
}

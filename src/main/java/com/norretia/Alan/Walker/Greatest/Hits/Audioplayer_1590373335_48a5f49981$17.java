package com.norretia.Alan.Walker.Greatest.Hits;

	final class  Audioplayer_1590373335_48a5f49981$17 implements TrackInfoCallback {
		final Audioplayer_1590373335_48a5f49981 owner;
		final com.norretia.Alan.Walker.Greatest.Hits.AudioItem val$item;

		  Audioplayer_1590373335_48a5f49981$17(Audioplayer_1590373335_48a5f49981 activity, AudioItem item) {
			owner = activity;
			val$item = item; 
			 
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(3);
			Audioplayer_1590373335_48a5f49981.access$5300(owner);
			owner.infoTitle = val$item.title;
			if (trackInfo != null) {
				owner.infoDescription = trackInfo.description;
				owner.infoAlbum = trackInfo.album;
				owner.infoArtist = trackInfo.artist;
			} else {
				owner.infoDescription = "";
				owner.infoAlbum = "";
				owner.infoArtist = "";
			}
			owner.infoDuration = "";
			owner.infoFile = val$item.path;
			Audioplayer_1590373335_48a5f49981.access$5100(owner);
			// Set before showDialog(2) so the dialog sees the info as ready.
			owner.trackInfoReady = true;
			Audioplayer_1590373335_48a5f49981.access$5500(owner);
			owner.showDialog(2);
		}
	}

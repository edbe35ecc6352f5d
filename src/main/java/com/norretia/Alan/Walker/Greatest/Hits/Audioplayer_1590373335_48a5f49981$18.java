package com.norretia.Alan.Walker.Greatest.Hits;

	final class  Audioplayer_1590373335_48a5f49981$18 implements Runnable {
		final com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981 owner;
		final com.norretia.Alan.Walker.Greatest.Hits.AudioItem val$item;

		  Audioplayer_1590373335_48a5f49981$18(com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981 activity, AudioItem item) {
			owner = activity;
			val$item = item; 
			 
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Audioplayer_1590373335_48a5f49981.access$5300(owner);
			Audioplayer_1590373335_48a5f49981.access$5500(owner);
			owner.infoTitle = val$item.title;
			// Fields are set to blank rather than null, matching the case of a null trackInfo.
			owner.infoDescription = "";
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoDuration = "";
			owner.infoFile = val$item.path;
			Audioplayer_1590373335_48a5f49981.access$5100(owner);
			owner.trackInfoReady = true;
			owner.showDialog(2);
		}
	}

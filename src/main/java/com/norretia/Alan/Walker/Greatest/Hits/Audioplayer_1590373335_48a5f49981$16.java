package com.norretia.Alan.Walker.Greatest.Hits;

	final class  Audioplayer_1590373335_48a5f49981$16 implements AudioDataLoader.LoadCallback {
		final Audioplayer_1590373335_48a5f49981 owner;
		final com.norretia.Alan.Walker.Greatest.Hits.AudioItem val$item;


		  Audioplayer_1590373335_48a5f49981$16(Audioplayer_1590373335_48a5f49981 activity, AudioItem item) {
			owner = activity;
			val$item = item; 
			 
		}

		@Override
		public final void onLoaded(AudioData data) {
			Audioplayer_1590373335_48a5f49981.access$3300(owner, val$item, data);
		}

		@Override
		public final void onStatus(String message, int status) {
			// Only statuses -3 and -1 record the message. All other errors are ignored here.
			if (status == -3 || status == -1) {
				owner.errorMessage = message;
			}
		}
	}

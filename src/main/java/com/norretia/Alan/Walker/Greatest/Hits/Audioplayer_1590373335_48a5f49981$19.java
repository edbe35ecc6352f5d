package com.norretia.Alan.Walker.Greatest.Hits;

import android.widget.Toast;

	final class  Audioplayer_1590373335_48a5f49981$19 implements Runnable {
		final com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1590373335_48a5f49981 owner;

		  Audioplayer_1590373335_48a5f49981$19(Audioplayer_1590373335_48a5f49981 activity) {
			owner = activity; 
			 
		}

		@Override
		public final void run() {
			// Dismisses dialog 3 and reports failure with a toast instead of showing dialog 2.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

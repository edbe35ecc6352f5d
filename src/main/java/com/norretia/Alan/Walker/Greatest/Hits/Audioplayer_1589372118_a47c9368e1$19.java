package com.norretia.Alan.Walker.Greatest.Hits;

import android.widget.Toast;

final class Audioplayer_1589372118_a47c9368e1$19 implements Runnable {
    final Audioplayer_1589372118_a47c9368e1 outer;
    Audioplayer_1589372118_a47c9368e1$19(Audioplayer_1589372118_a47c9368e1 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the long toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.norretia.Alan.Walker.Greatest.Hits;

final class Audioplayer_1589372118_a47c9368e1$18 implements Runnable {
    final Audioplayer_1589372118_a47c9368e1 outer;
    final AudioItem audioItem;
    Audioplayer_1589372118_a47c9368e1$18(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1589372118_a47c9368e1.access$5300(outer);
        Audioplayer_1589372118_a47c9368e1.access$5500(outer);
        outer.detailTitle = audioItem.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailGenre = "";
        outer.detailComment = "";
        outer.detailPath = audioItem.path;
        Audioplayer_1589372118_a47c9368e1.access$5100(outer);
        outer.showingDetails = true;
        outer.showDialog(2);
    }
}

package com.norretia.Alan.Walker.Greatest.Hits;

final class Audioplayer_1589372118_a47c9368e1$17 implements TrackInfoCallback {
    final Audioplayer_1589372118_a47c9368e1 outer;
    final AudioItem audioItem;
    Audioplayer_1589372118_a47c9368e1$17(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1589372118_a47c9368e1.access$5300(outer);
        outer.detailTitle = audioItem.title;
        // A null result clears artist, album and genre, so the details never show values left from
        // a previously shown item.
        if (trackInfo != null) {
            outer.detailArtist = trackInfo.artist;
            outer.detailAlbum = trackInfo.album;
            outer.detailGenre = trackInfo.genre;
        } else {
            outer.detailArtist = "";
            outer.detailAlbum = "";
            outer.detailGenre = "";
        }
        // The comment is always cleared, because this track info supplies no comment.
        outer.detailComment = "";
        outer.detailPath = audioItem.path;
        Audioplayer_1589372118_a47c9368e1.access$5100(outer);
        // showingDetails is set before dialog 2 is shown.
        outer.showingDetails = true;
        Audioplayer_1589372118_a47c9368e1.access$5500(outer);
        outer.showDialog(2);
    }
}

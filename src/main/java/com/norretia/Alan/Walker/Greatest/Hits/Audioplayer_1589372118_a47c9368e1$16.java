package com.norretia.Alan.Walker.Greatest.Hits;

final class Audioplayer_1589372118_a47c9368e1$16 implements AudioDataLoader.LoadCallback {
    final Audioplayer_1589372118_a47c9368e1 outer;
    final AudioItem audioItem;
    Audioplayer_1589372118_a47c9368e1$16(Audioplayer_1589372118_a47c9368e1 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatus(String resource, int status) {
        // Only statuses -3 and -1 record the resource as failed. All other statuses are ignored.
        if (status == -3 || status == -1) {
            outer.failedResource = resource;
        }
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        Audioplayer_1589372118_a47c9368e1.access$3300(outer, audioItem, audioData);
    }
}

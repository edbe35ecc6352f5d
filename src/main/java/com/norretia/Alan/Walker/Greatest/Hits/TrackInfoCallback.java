/*
 * Passed to TrackInfo.read, which calls it with the tags it found.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}

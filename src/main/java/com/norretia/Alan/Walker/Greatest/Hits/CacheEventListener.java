/*
 * Declares no methods of its own. AudioCacheMap calls onStatusChanged after each setStatus,
 * outside the map's lock, on the calling thread.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * Listener types of the audio cache. AudioCacheService implements it and gives its maps a
 * StatusChangeListener.
 */
public interface CacheEventListener
{
    /**
     * Told of every status change of a cached uri.
     */
    interface StatusChangeListener
    {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}

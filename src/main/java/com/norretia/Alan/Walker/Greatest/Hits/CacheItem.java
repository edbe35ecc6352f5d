/*
 * A mutable record whose public fields AudioCacheMap changes in place under its lock; size starts
 * at 0 and index at -1.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * One cached uri: the name of its file in the cache directory, its size, whether the file has
 * been downloaded, its download status and its index.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        /**
         * Saved with name() and read back with valueOf, so renaming a constant makes older cache
         * files fail to load.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int index = -1;

    /**
     * A new item with no file, not downloaded, READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * Holds the service and the path of a deleted merge source; onComplete reads neither.
 */
final class PathDeleteCallback implements FileDeleteTask.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    PathDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onComplete(boolean status)
    {
        // the result of deleting the merged cache file is not used
    }

}

/*
 * Records one finished download per request on the worker thread. A registered map is updated in
 * place, so its in-memory readers see the change; otherwise a throwaway map is built from the
 * file. Either way the whole map is then written back to AUDIO_CACHE_FILENAME, and a local
 * broadcast reports the result.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file; broadcasts SAVED with KEY, PATH and
 * the autoplay extras, or ERROR with KEY. Started as a foreground service; it stops when done.
 */
public class AudioCacheUpdater extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action, or none, returns without a broadcast.
        if(!"com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY");
        String path = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.PATH");

        Intent reply;
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if(cacheMap == null)
            {
                // This map is built without a delete listener and is never registered; it exists
                // only to rewrite the file.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try(InputStream in = openFileInput(fileName))
                {
                    // A malformed file makes readFrom throw, which reaches the outer catch: ERROR
                    // is broadcast and the file is left as it was.
                    cacheMap.readFrom(in);
                }
                catch(FileNotFoundException e)
                {
                    // no file yet: it is made with this item alone
                }
            }

            // The map's files lie in its directory, so the name alone locates the file.
            cacheMap.setFileName(key, new File(path).getName());
            // The name and the flag are set before the status, so a listener notified by setStatus
            // finds both already in place.
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            // The file is rewritten even when the map is registered, so the saved state holds the
            // new item without a separate AudioCacheSaver run.
            try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                cacheMap.writeTo(out);
            }

            reply = new Intent("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.PATH", path);
            reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY", false));
            // The autoplay flag and intent are copied from the request unchanged.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT");
            reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        catch(IOException e)
        {
            // ERROR carries only KEY; PATH and the autoplay extras are left out.
            reply = new Intent("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.ERROR");
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY", key);
        broadcastManager.sendBroadcast(reply);
    }
}

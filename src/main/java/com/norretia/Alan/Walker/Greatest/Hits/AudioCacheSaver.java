/*
 * Saves one registered cache map per request on the IntentService worker thread and reports the
 * result by local broadcast. onStartCommand puts the service in the foreground on the main thread
 * before the request is queued. IntentService stops the service once the queue is empty.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service; it stops when done.
 */
public class AudioCacheSaver extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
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
        // Every start, including repeated ones while a save runs, reposts the same notification
        // id, so only one notification shows.
        startForeground(R.id.audio_download_notification, createNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        // ERROR is the default, so a name with no registered map and a failed write are reported
        // the same way.
        String action = "com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.ERROR";
        if(cacheMap != null)
        {
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                // writeTo holds the map's lock while writing, so concurrent setters wait instead
                // of changing the map mid-write.
                cacheMap.writeTo(out);

                action = "com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.SAVED";
            }
            catch(IOException e)
            {
                // broadcast as ERROR
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(reply);
    }
}

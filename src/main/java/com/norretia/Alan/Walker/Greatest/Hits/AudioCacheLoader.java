/*
 * Runs each load request on the IntentService worker thread, one at a time. It opens the named
 * private file, parses it into a fresh map sized by AudioCacheService.defaultCacheSize, registers
 * that map and then broadcasts the outcome locally. Because registration happens before the
 * broadcast, a receiver of LOADED can already fetch the map from AudioCacheService under FILENAME.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE passed on.
 */
public class AudioCacheLoader extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

        String action;
        // FileNotFoundException is caught before IOException because it is a subclass of it. A
        // parse error from readFrom lands in the IOException branch, and then no map is
        // registered.
        try(InputStream in = openFileInput(fileName))
        {
            // The map has no delete listener, so items dropped while reading past the size limit
            // have their files deleted without anyone being told.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readFrom(in);

            AudioCacheService.registerCacheMap(fileName, cacheMap);

            action = "com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.LOADED";
        }
        catch(FileNotFoundException e)
        {
            action = "com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            action = "com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
        // The request's flag is passed back unchanged, or false when the request lacked it.
        reply.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(reply);
    }
}

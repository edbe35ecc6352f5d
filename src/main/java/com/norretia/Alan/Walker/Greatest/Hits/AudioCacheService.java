/*
 * Keeps a map of cached audio items for the current cache file, starts the downloader, loader,
 * saver and updater services with intents, and turns their local broadcasts into item status
 * changes and its own broadcasts. download() queues an item, shows the foreground notification
 * (incrementing activeDownloads) and starts FileDownloader. FileDownloaderReceiver then updates
 * the map and, on a terminal event for a pending uri, lowers the counter; at zero it saves if
 * changed and leaves the foreground. A static registry of maps keyed by file name is shared by
 * every instance. savingFileName and loadingFileName keep one save and one load in flight, and
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All four receivers are registered with LocalBroadcastManager in onCreate, so their onReceive
 * calls run on the main thread, the same thread as the service lifecycle callbacks that read the
 * same fields.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    /**
     * Incremented once per showForegroundNotification call and decremented by a terminal event
     * only for a pending or current-file uri. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheEventListener.StatusChangeListener serviceStatusListener;
    /**
     * Null until onCreate sets it to empty. loadFile sets it, and it is cleared on LOADED for the
     * current file and on loader CANCELLED, FILE_NOT_FOUND or ERROR in normal mode.
     */
    private String loadingFileName; // to avoid overlapping/duplicate loading

    /**
     * Name of the file whose map is cacheMap. download and cancelDownload send it as
     * AUDIO_CACHE_FILENAME, so downloader events can be matched back to this map.
     */
    private String currentFileName;
    /**
     * Set by startSaver and cleared by the saver receiver on SAVED, CANCELLED or ERROR for that
     * name; results for other names are ignored.
     */
    private String savingFileName; // to avoid overlapping/duplicate saving

    /**
     * Set in onCreate; every broadcast this service sends and receives goes through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Lazily created and set back to null once emptied, so null means nothing is pending;
     * isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so maps survive the service instance; setCurrentFile reuses a registered map instead
     * of reloading its file.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver field is non-null only while registered; onCreate checks for null so a
     * receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so each progress update changes the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private long lastChangeTime; // cache map modified
    private long lastSaveTime;   // cache map saved
    private long savingTime;     // save in flight started
    /**
     * A file to load after the in-flight save finishes; the saver receiver starts it and empties
     * it, and loadFile also empties it when it starts loading that file.
     */
    private String pendingFileName;

    /**
     * Each branch first requires a non-empty FROM_URI and either a matching AUDIO_CACHE_FILENAME
     * or an item the current map already reports as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME");
            // True only when the event belongs to a download started with the current map;
            // DOWNLOADED events for other files are forwarded to AudioCacheUpdater below.
            boolean currentFile = fileName != null && fileName.equals(currentFileName);

            if("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (currentFile || cacheMap.isDownloaded(uri)))
                {
                    String path = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH");

                    // The status change runs statusListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE; markPending then re-adds the uri, which is a no-op
                    // for an entry already in the set.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    markPending(uri);

                    broadcastDownloading(uri, path);
                }
            }

            if("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (currentFile || cacheMap.isDownloaded(uri)))
                {
                    String path = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH");

                    // The downloaded flag and DOWNLOADED status are both set; the status change
                    // stamps lastChangeTime, so the save at zero active downloads writes this
                    // item.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayPending = intent.getParcelableExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT");
                        if(autoplayPending != null)
                        {
                            // A cancelled PendingIntent is swallowed, so the bookkeeping below
                            // still runs.
                            try { autoplayPending.send(); } catch(PendingIntent.CanceledException ce) { /* ignore if canceled */ }
                        }
                    }

                    // Computed before the uri leaves pendingDownloads; checking afterwards would
                    // always find it gone, and the counter would never drop.
                    boolean markUnpending = (currentFile || isPending(uri));

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    broadcastDownloaded(uri, path);

                    // Example: two downloads started make activeDownloads 2. The first DOWNLOADED
                    // leaves 1 and the notification stays; the second leaves 0, so the map is
                    // saved if changed and stopForeground(true) removes the notification.
                    if(markUnpending)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the block above did not match. A download that finished for
                // another cache file is handed to AudioCacheUpdater with that file name, the uri
                // as KEY and the destination as PATH, but only when all three are non-empty.
                if(!currentFile)
                {
                    String filePath = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH");

                    if(fileName != null && !fileName.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            filePath != null && !filePath.isEmpty())
                    {
                        Intent svc = new Intent("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);

                        // Copies every extra of the downloader event, including AUTOPLAY and
                        // AUTOPLAY_INTENT, before the three keys below are set.
                        if(intent != null) { svc.putExtras(intent.getExtras()); }

                        svc.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME", fileName);
                        svc.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY", uri);
                        svc.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.PATH", filePath);

                        // On Android 8 and later, a service started this way must call
                        // startForeground soon after it starts.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, svc);
                    }
                }
            }

            // Progress only updates the notification; the item status and the counter are left
            // alone.
            if("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (currentFile || cacheMap.isDownloaded(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH");

                    // Keeps the part after the last separator: "/x/y/a.mp3" gives "a.mp3", and
                    // "C:\x\b.mp3" finds no '/' and uses '\' to give "b.mp3". A path with no
                    // separator is used whole, and a null path leaves the text empty.
                    String shortName = "";
                    if(path != null)
                    {
                        shortName = path;
                        int pos = shortName.lastIndexOf('/');
                        if(pos < 0) { pos = shortName.lastIndexOf('\\'); }
                        if(pos >= 0) { shortName = shortName.substring(pos + 1); }
                    }

                    Notification notify = getNotificationBuilder().setContentText(shortName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Same id as startForeground, so this replaces the foreground notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notify);
                }
            }

            // Here the uri is removed from pendingDownloads only when markUnpending holds;
            // DOWNLOADED removes it either way.
            if("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (currentFile || cacheMap.isDownloaded(uri)))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    boolean markUnpending = (currentFile || isPending(uri));

                    if(markUnpending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The item is set to ERROR and one AudioCache ERROR broadcast is sent before the
            // counter is handled, as in CANCELLED.
            if("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (currentFile || cacheMap.isDownloaded(uri)))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.ERROR_MESSAGE");
                    // A message travels in the ERROR_MESSAGE extra, with the uri in FILE; without
                    // one, broadcastError sends an empty FILE.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        // Carries the same action and extras that broadcastErrorMessage(uri,
                        // errorMessage) would send.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else { broadcastError(); }

                    boolean markUnpending = (currentFile || isPending(uri));

                    if(markUnpending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFileName count. Each outcome frees the saving slot and then starts
     * the deferred load in pendingFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Set only on SAVED, so after a cancelled or failed save hasChanged stays true
                    // and the next saveIfChanged tries again; a change made while the save was in
                    // flight stays newer than the save.
                    lastSaveTime = savingTime;

                    // After this broadcast, hasChanged stays false until the next status change or
                    // load stamps lastChangeTime.
                    broadcastSaved(fileName);

                    // Emptying the name lets startSaver accept a save of the same file again.
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // loadFile already empties pendingFileName when the names match; emptying
                        // it again here also covers a loadFile call that returned early because
                        // that file was already loading.
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            // lastSaveTime is left unchanged, so the changes still count as unsaved.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            // A failed save sends the generic ERROR broadcast with an empty FILE and, like
            // CANCELLED, leaves lastSaveTime unchanged.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE selects between two modes: a plain load of the current file, or merging
     * another file's map into the current one and deleting that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

                if(fileName != null && fileName.length() > 0)
                {
                    // Missing extra reads as false, i.e. a plain load.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE", false);

                    // merge the loaded cache info with the current file cache, then delete the loaded file
                    if(mergeAndDelete)
                    {
                        // The do/while(false) runs once and uses break as an early exit; merged
                        // becomes true only when every step ran.
                        boolean merged = false;

                        do
                        {
                            // A file is never merged into itself; loading the current file takes
                            // the plain path instead.
                            if(fileName == null || fileName.length() == 0 || fileName.equals(currentFileName))
                            {
                                break;
                            }

                            // The loaded map is looked up in the shared registry; without an entry
                            // under fileName nothing is merged or deleted.
                            AudioCacheMap targetCacheMap = getCacheMap(fileName);
                            if(targetCacheMap == null)
                            {
                                break;
                            }

                            if(targetCacheMap != null)
                            {
                                // setup target cache map
                                targetCacheMap.deleteListener = cacheListener;
                                targetCacheMap.statusListener = statusListener;

                                // merge cache info into new cache
                                if(targetCacheMap != cacheMap && cacheMap != null)
                                {
                                    targetCacheMap.merge(cacheMap);
                                }

                                cacheMap = targetCacheMap;

                                // replace in cache maps
                                registerCacheMap(currentFileName, cacheMap);
                            }

                            // delete old file
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if(file.exists())
                            {
                                new FileDeleteTask(new PathDeleteCallback(AudioCacheService.this, path)).execute(path);
                            }

                            // mark as not found, so it won't be loaded for merging again
                            saveNotFound(AudioCacheService.this, fileName);

                            // remove deleted file data from cache maps
                            registerCacheMap(fileName, null);

                            merged = true;

                        }while(false);

                        if(merged)
                        {
                            // Stamping the change makes hasChanged true, so the next saveIfChanged
                            // writes the merged map under the current file name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A plain load is applied only if its file is still current; a LOADED
                        // event for any other name is ignored here.
                        if(fileName.equals(currentFileName))
                        {
                            // With the loaded map registered, setCurrentFile attaches the
                            // listeners, merges the items gathered in memory during the load into
                            // it and makes it current. With no entry, it creates an empty map, and
                            // its loadFile call returns at once because loadingFileName still
                            // equals fileName; clearing that name only afterwards is what prevents
                            // a second load.
                            setCurrentFile(fileName, true);

                            if(fileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            // Marks the map changed, so the merged result is saved at the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported as cancelled; other names are ignored.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            // In merge mode, a missing file is recorded as not found so mergeAndDelete stops
            // asking for it; saveNotFound ignores a null or empty name. In plain mode, a missing
            // file for the load in flight becomes a generic error.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE", false);

                if(mergeAndDelete)
                {
                    saveNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            // Loader errors in merge mode are dropped without recording not found, so a later
            // mergeAndDelete tries that file again.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE", false);

                if(!mergeAndDelete)
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED updates that the downloader receiver starts for
     * files other than the current one, keyed by the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY");
                if(uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayPending = intent.getParcelableExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT");
                        if(autoplayPending != null)
                        {
                            try { autoplayPending.send(); } catch(PendingIntent.CanceledException ce) { /* ignore if canceled */ }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a pending uri also lowers the
                    // counter, since only pending downloads raised it.
                    boolean markUnpending = isPending(uri);

                    if(markUnpending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // Cancelled or failed updates send no broadcast of their own; they only release a
            // pending uri and its counter slot.
            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY");
                if(uri != null && uri.length() > 0)
                {
                    boolean markUnpending = isPending(uri);

                    if(markUnpending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.KEY");
                if(uri != null && uri.length() > 0)
                {
                    boolean markUnpending = isPending(uri);

                    if(markUnpending)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every map this service creates is built with this same value.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads; the first call makes the service foreground, and
     * later calls replace the notification with the same id.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry and a null or empty name is ignored; the registry is created
     * lazily on the first valid call.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null)
            {
                if(cacheMap != null) { cacheMaps.put(fileName, cacheMap); }
                else { cacheMaps.remove(fileName); }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no entry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap cacheMap = null;

        if(fileName != null && fileName.length() > 0)
        {
            do
            {
                if(cacheMaps == null)
                {
                    break;
                }

                cacheMap = cacheMaps.get(fileName);
            }
            while(false);
        }

        return cacheMap;
    }

    /**
     * Writes notfound_<fileName> = true to the service's private preferences; apply() commits in
     * memory at once and writes to disk in the background.
     */
    private static void saveNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences appPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor;

            if(appPreferences != null)
            {
                editor = appPreferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips an empty name, a null map, or a file that is already being saved. Starting a save of a
     * different file replaces savingFileName, so only the newest save's result is matched by the
     * saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        do
        {
            if(fileName == null || fileName.length() == 0)
            {
                break;
            }

            if(cacheMap == null)
            {
                break;
            }

            if(fileName.equals(savingFileName))
            {
                break;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is put in the registry under that
            // name first.
            registerCacheMap(fileName, cacheMap);

            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);

            savingFileName = fileName;
            // Example: savingTime 1000, a status change at 1005, then SAVED sets lastSaveTime to
            // 1000; since 1005 > 1000, hasChanged is still true and the next saveIfChanged saves
            // again.
            savingTime = System.currentTimeMillis();

            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
        while(false);
    }

    /**
     * Makes fileName current, either reusing its registered map or starting a load of it.
     * needMerge carries the items of the map in use over into a map found in the registry.
     */
    private void setCurrentFile(String fileName, boolean needMerge)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if(cacheMap == null)
        {
            // With no registered map, an empty one is created, registered and made current while
            // AudioCacheLoader runs; items added meanwhile are merged into the loaded map by the
            // LOADED handler.
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
            this.cacheMap.statusListener = statusListener;

            registerCacheMap(fileName, this.cacheMap);

            loadFile(fileName);
        }
        else // cached map found
        {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = statusListener;

            // Without needMerge, the found map replaces the one in use, whose items stay only
            // under its own registry entry.
            if(needMerge && this.cacheMap != null)
            {
                // merge cache info into new cache
                if(cacheMap != this.cacheMap)
                {
                    cacheMap.merge(this.cacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Always saves under currentFileName with cacheMap; an empty current name makes startSaver
     * return without starting anything.
     */
    private void saveIfChanged()
    {
        if(hasChanged())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Both names start empty rather than null, so equals and length checks on them do not need a
     * null check.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        pendingFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" matches the one used by getNotificationBuilder; the channel
        // is low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the notification channel

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", name, importance);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already made a map; it is replaced only when null or the
        // AudioCacheMap.EMPTY instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }

        // The map from the field initializer has only the delete listener; status changes reach
        // this service only after this assignment.
        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading names are reset when their receivers are registered, so
                // an earlier in-flight name cannot block a new save or load.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no event arrives mid-teardown; the save started here
     * therefore reports back to nobody in this instance.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START_NOT_STICKY means the system does not recreate the
     * service after killing it to redeliver this intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.START"))
        {
            // nothing to do for START
        }
        else if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

            // A missing name falls back to the current file; if both are empty, saveCache reaches
            // startSaver, which does nothing.
            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED absent or false, the save runs even when nothing has changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasChanged())
            {
                saveCache(fileName);
            }
        }
        else if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME");

            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // Loading does not switch files; the loaded map is applied only if fileName equals
            // currentFileName when LOADED arrives.
            loadFile(fileName);
        }
        else if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY", false);

            PendingIntent autoplayPending = intent.getParcelableExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT");

            // The return value of download is dropped; callers follow progress through the
            // broadcasts.
            download(uri, overwrite, autoplay, autoplayPending);
        }
        else if(action.equals("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI");

            // The boolean result is dropped here; outcomes arrive as DELETED or ERROR broadcasts.
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Like the accessors below, this returns a neutral value ("" or false) when cacheMap is null,
     * as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        String directory = "";

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            directory = cacheMap.getDirectory();
        }
        while(false);

        return directory;
    }

    public final boolean hasFile(String key)
    {
        boolean hasFile = false;

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            hasFile = cacheMap.hasFile(key);
        }
        while(false);

        return hasFile;
    }

    public final String getFileName(String key)
    {
        String fileName = "";

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            fileName = cacheMap.getFileName(key);
        }
        while(false);

        return fileName;
    }

    public final String getFilePath(String key)
    {
        String path = "";

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            path = cacheMap.getFilePath(key);
        }
        while(false);

        return path;
    }

    public final boolean isDownloaded(String key)
    {
        boolean isDownloaded = false;

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            isDownloaded = cacheMap.isDownloaded(key);
        }
        while(false);

        return isDownloaded;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers always get an item object.
     */
    public final CacheItem getCacheItem(String key)
    {
        CacheItem cacheItem;

        if(cacheMap != null)
        {
            cacheItem = cacheMap.getItem(key);
        }
        else
        {
            cacheItem = CacheItem.empty();
        }

        return cacheItem;
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, the category that this service's own
     * receiver filters also use.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values come from System.currentTimeMillis: a status change or a load stamps
     * lastChangeTime, and a confirmed save sets lastSaveTime. With both still 0, nothing counts as
     * changed.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only one load per name runs at a time; the name is recorded before the loader starts so a
     * repeated request returns early. A load of a different name replaces loadingFileName.
     */
    final void loadFile(String fileName)
    {
        do
        {
            if(fileName == null || fileName.length() == 0)
            {
                break;
            }

            if(fileName.equals(loadingFileName))
            {
                break;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            if(fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
        while(false);
    }

    /**
     * With no current name, fileName is adopted with a merge, so items gathered so far join its
     * map. Otherwise the current map is registered and saved under its old name, then the switch
     * happens without a merge. A null cacheMap skips straight to setCurrentFile.
     */
    public final void switchFile(String fileName)
    {
        if(fileName.length() == 0)
        {
            return;
        }

        if(cacheMap != null)
        {
            if(fileName.equals(currentFileName))
            {
                return;
            }

            if(currentFileName == null || currentFileName.length() <= 0)
            {
                setCurrentFile(fileName, true);

                return;
            }

            // store current cache to disk
            registerCacheMap(currentFileName, cacheMap);

            saveCache(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    /**
     * Asks AudioCacheLoader to load fileName in merge mode; the loader receiver merges the current
     * map into it and deletes the file. Files recorded as not found and the current file are
     * skipped.
     */
    public final void mergeAndDelete(String fileName)
    {
        do
        {
            if(fileName.length() == 0)
            {
                break;
            }

            boolean loaderNotFound = false;

            do
            {
                if(fileName.length() <= 0)
                {
                    break;
                }

                SharedPreferences appPreferences =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if(appPreferences == null)
                {
                    break;
                }

                String key = "notfound_" + fileName;
                loaderNotFound = appPreferences.getBoolean(key, false);
            }
            while(false);

            if(loaderNotFound)
            {
                break;
            }

            if(fileName.equals(currentFileName))
            {
                break;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILENAME", fileName);
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
        while(false);
    }

    private void markPending(String uri)
    {
        if(pendingDownloads == null)
        {
            // ArraySet keeps its keys unique, so marking a uri twice leaves a single entry.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the uri is already pending, when its cached file exists on disk, or when a
     * new download starts. Returns false for a null map, an empty uri, or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPending)
    {
        boolean downloading = false;

        do
        {
            // Checked first, so repeated requests for one uri return true without a second
            // notification or counter increment.
            if(isPending(uri))
            {
                downloading = true;

                break;
            }

            if(cacheMap == null)
            {
                break;
            }

            if(uri == null || uri.length() <= 0)
            {
                break;
            }

            // A cache entry whose file is gone from disk falls through and is downloaded again;
            // overwrite=true skips this check entirely.
            if(!overwrite && cacheMap.hasFile(uri))
            {
                String path = cacheMap.getFilePath(uri);

                // check if file exists
                File file = new File(path);
                if(file.exists())
                {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(uri, path);

                    downloading = true;

                    break;
                }
            }

            if(!NetworkChecker.isNetworkAvailable())
            {
                break;
            }

            // QUEUED marks the item changed before the downloader starts; cancelDownload accepts
            // only QUEUED or DOWNLOADING items.
            cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

            File path = new File(cacheMap.getDirectory());

            path.mkdirs(); // ensure download folder exists

            // The generated name is stored first so that getFilePath below returns the destination
            // inside the cache directory.
            String fileName = cacheMap.createFileName(uri);

            cacheMap.setFileName(uri, fileName);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH", cacheMap.getFilePath(uri));
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TIMESTAMP", System.currentTimeMillis());

            if(autoplayPending != null)
            {
                intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT", autoplayPending);
            }

            // The downloader always receives OVERWRITE false; the overwrite parameter only decides
            // whether the cache check above runs.
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.OVERWRITE", false);

            ArrayList<String> badMimeTypes = new ArrayList<>();
            // Listing text/html as unacceptable lets the downloader refuse a page served in place
            // of audio.
            badMimeTypes.add("text/html");

            intent.putStringArrayListExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

            // Shown only for a download that starts, whose terminal event lowers activeDownloads.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());

            startService(intent);

            // Marking pending lets the terminal event lower activeDownloads and makes later calls
            // for this uri return early.
            markPending(uri);

            downloading = true;
        }
        while(false);

        return downloading;
    }

    public final boolean startDownload(String uri) { return download(uri, false, false, null); }

    /**
     * Only queued or downloading items are cancelled. The CANCEL intent carries the current file
     * name, and the downloader's CANCELLED broadcast then does the bookkeeping.
     */
    public final void cancelDownload(String uri)
    {
        do
        {
            if(cacheMap == null)
            {
                break;
            }

            if(uri == null || uri.length() <= 0)
            {
                break;
            }

            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if(status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
            {
                break;
            }

            Intent cancelIntent = new Intent("com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

            cancelIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
        while(false);
    }

    /**
     * Returns true whenever the map has a file for the uri, even if the path is empty or the
     * deletion finishes later. Returns false for a null map, an empty uri, no network, or no file.
     */
    public final boolean deleteCached(String uri)
    {
        boolean status = false;

        do
        {
            if(cacheMap == null)
            {
                break;
            }

            if(uri == null || uri.length() <= 0)
            {
                break;
            }

            if(!NetworkChecker.isNetworkAvailable())
            {
                break;
            }

            if(cacheMap.hasFile(uri))
            {
                String path = cacheMap.getFilePath(uri);

                status = true;

                if(path == null || path.length() <= 0)
                {
                    break;
                }

                File file = new File(path);
                if(file.exists())
                {
                    // The callback updates the map current at the call, even if a file switch has
                    // replaced cacheMap before the deletion finishes.
                    final AudioCacheMap deletedFrom = cacheMap;
                    FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onComplete(boolean status)
                                {
                                    if(status)
                                    {
                                        deletedFrom.setDownloaded(uri, false);
                                        deletedFrom.setStatus(uri, CacheItem.CacheStatus.READY);

                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                    deleteTask.execute(path);
                }
                else
                {
                    // A file already gone is marked not downloaded and READY at once, and no
                    // DELETED broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
        }
        while(false);

        return status;
    }

    private void saveCache(final String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * These setters delegate to the current map and do nothing when it is null.
     */
    public final void setItemSize(String uri, int size)
    {
        if(cacheMap != null)
        {
            cacheMap.setSize(uri, size);
        }
    }

    public final void setItemFlag(String uri, boolean flag)
    {
        if(cacheMap != null)
        {
            cacheMap.setDownloaded(uri, flag);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status)
    {
        if(cacheMap != null)
        {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemStatusAt(String uri, int index, CacheItem.CacheStatus status)
    {
        if(cacheMap != null)
        {
            cacheMap.setStatus(uri, index, status);
        }
    }

    /**
     * Ongoing, silent after the first alert, and without a timestamp, so repeated progress updates
     * do not sound or reorder the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // AudioCacheMap event listeners
    private AudioCacheMap.DeleteResultListener cacheListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if(success)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private CacheEventListener.StatusChangeListener statusListener = new CacheEventListener.StatusChangeListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {

            // This stamp is what makes hasChanged true after download, delete or status-setter
            // activity.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.norretia.Alan.Walker.Greatest.Hits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name and the uri as FILE.
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.STATUS", status.name());
            intent.putExtra("com.norretia.Alan.Walker.Greatest.Hits.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if(serviceStatusListener != null)
            {
                serviceStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Field initializers run in the order written, so cacheListener is already set when this runs;
     * declared above the listeners, it would receive null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);

}

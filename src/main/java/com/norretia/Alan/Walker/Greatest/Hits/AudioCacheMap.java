/*
 * Tracks per-uri download records for one cache file in an access-ordered LinkedHashMap. Every get
 * or put marks an entry as used, and iteration runs from least recently used. Past maxItems the
 * oldest entry is evicted, its file is deleted on an AsyncTask and deleteListener is told the
 * result. Setters create missing entries through obtainItem under the map's lock. writeTo and
 * readFrom keep the iteration order, so reading a file back restores the use order.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: uri to CacheItem, in least recently used order. Past its size the
 * least recently used item is dropped and its file deleted. Written to and read from a cache file
 * as one line per item, least recently used first: uri, file name, size, downloaded, status and
 * index, separated by tabs.
 */
public class AudioCacheMap
{
    interface DeleteResultListener
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With a limit of 0, each put is evicted at once, so this map stays empty and getItem always
     * returns a fresh empty item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteResultListener deleteListener;
    CacheEventListener.StatusChangeListener statusListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Called after every insertion. With maxItems 2, putting a, b and then c gives size 3,
            // so a is removed and its file deleted.
            if(size() <= maxItems)
            {
                return false;
            }

            deleteFile(eldest.getKey(), eldest.getValue());

            return true;
        }
    };

    AudioCacheMap(int size, DeleteResultListener deleteListener)
    {
        this.maxItems = size;
        this.deleteListener = deleteListener;
    }

    void setStatus(String uri, CacheItem.CacheStatus status)
    {
        // Only the lookup and the write are locked; notifyStatus below runs outside the lock, so
        // the listener never executes while holding this map's lock.
        synchronized(this)
        {
            obtainItem(uri).status = status;
        }

        notifyStatus(uri, status);
    }

    void setStatus(String uri, int index, CacheItem.CacheStatus status)
    {
        synchronized(this)
        {
            CacheItem item = obtainItem(uri);
            item.index = index;
            item.status = status;
        }

        notifyStatus(uri, status);
    }

    CacheItem.CacheStatus getStatus(String uri)
    {
        return getItem(uri).status;
    }

    boolean isDownloaded(String uri)
    {
        return getItem(uri).downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded)
    {
        obtainItem(uri).downloaded = downloaded;
    }

    /**
     * True once a file name is known for the uri, downloaded or not.
     */
    boolean hasFile(String uri)
    {
        return getFileName(uri).length() > 0;
    }

    String getFileName(String uri)
    {
        return getItem(uri).fileName;
    }

    synchronized void setFileName(String uri, String fileName)
    {
        obtainItem(uri).fileName = fileName;
    }

    /**
     * The uri's last path segment, made safe for a file name, after the uri's hash so that
     * different uris with the same last segment get different files.
     */
    String createFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null)
        {
            name = "";
        }

        // Characters other than letters, digits, dot, underscore and hyphen become underscores. A
        // last segment "my song!.mp3" gives the hex hash followed by "_my_song_.mp3", and a uri
        // with no path segment gives the hex hash and an underscore. toHexString prints a negative
        // hash unsigned, so no minus sign appears.
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The uri's file in the download directory, or "" when it has no file name.
     */
    String getFilePath(String uri)
    {
        String fileName = getFileName(uri);

        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The folder downloads go to: "audio_cache" in the temporary directory, which on a device is
     * the app's cache directory.
     */
    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The uri's item, or an empty item when the uri is not cached. Counts as a use of the item.
     */
    synchronized CacheItem getItem(String uri)
    {
        // A found item is the stored object, so changing it changes the map. The empty item for a
        // missing uri is new on every call and is not stored.
        CacheItem item = items.get(uri);

        return item != null ? item : CacheItem.empty();
    }

    synchronized void setSize(String uri, int size)
    {
        obtainItem(uri).size = size;
    }

    /**
     * Adds the other map's items, which replace this map's items except that a downloaded item is
     * not replaced by one that is not downloaded.
     */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this map is
        // locked, so the two locks are never held together.
        synchronized(other)
        {
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                CacheItem item = items.get(entry.getKey());
                // If this map has the uri downloaded and other does not, this map's item is kept;
                // in every other case other's item wins. Each put marks the entry as most recently
                // used and can evict this map's oldest entries.
                if(item == null || !item.downloaded || entry.getValue().downloaded)
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException
    {
        // The writer is flushed but not closed, so closing the stream is left to the caller.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.downloaded
                    + "\t" + item.status.name() + "\t" + item.index + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the items of a cache file written by writeTo.
     */
    synchronized void readFrom(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while((line = reader.readLine()) != null)
        {
            // The limit -1 keeps trailing empty fields, so a line with an empty file name still
            // splits into six fields: uri, empty name, size, flag, status and index.
            String[] fields = line.split("\t", -1);
            if(fields.length != 6)
            {
                throw new IOException("Bad cache line: " + line);
            }

            CacheItem item = CacheItem.empty();
            try
            {
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.CacheStatus.valueOf(fields[4]);
                item.index = Integer.parseInt(fields[5]);
            }
            catch(IllegalArgumentException e)
            {
                // NumberFormatException from parseInt and the exception from valueOf on an unknown
                // status name are both IllegalArgumentException. Items parsed before the bad line
                // stay in the map.
                throw new IOException("Bad cache line: " + line, e);
            }

            // Lines are put in file order, least recently used first. If the file holds more items
            // than maxItems, the earliest are evicted and their files deleted.
            items.put(fields[0], item);
        }
    }

    private CacheItem obtainItem(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            item = CacheItem.empty();
            items.put(uri, item);
        }

        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status)
    {
        CacheEventListener.StatusChangeListener listener = statusListener;
        if(listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Deletes the file of a dropped item, if it has one on disk, and tells deleteListener.
     */
    private void deleteFile(final String uri, CacheItem item)
    {
        final File file = new File(getDirectory(), item.fileName);
        // The length test is needed because a File with an empty child name resolves to the
        // directory itself.
        if(item.fileName.length() > 0 && file.exists())
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onComplete(boolean status)
                {
                    // deleteListener is read when the delete finishes rather than when it starts,
                    // so a listener set in between still gets the result.
                    DeleteResultListener listener = deleteListener;
                    if(listener != null)
                    {
                        listener.onDeleteResult(uri, file.getPath(), status);
                    }
                }
            }).execute(file.getPath());
        }
    }
}

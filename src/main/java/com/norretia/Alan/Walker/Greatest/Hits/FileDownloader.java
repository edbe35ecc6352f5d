/*
 * Every start reaches onStartCommand first, on the main thread. There a CANCEL records its uri's
 * cancel time in cancelTimes and disconnects the matching running connection; the intent is still
 * queued, but onHandleIntent skips it. Download requests run one at a time on the IntentService
 * worker: a cancel check, a response check, a copy into the .part file, then a rename.
 * cancelTimes, currentUri and connection are the state the two threads share.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one download at a time on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. The file is written beside
 * TO_PATH and renamed to it only when complete. action.CANCEL stops the running download of its
 * FROM_URI and any queued one started before the cancel.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.norretia.Alan.Walker.Greatest.Hits.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.norretia.Alan.Walker.Greatest.Hits.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.norretia.Alan.Walker.Greatest.Hits.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.norretia.Alan.Walker.Greatest.Hits.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norretia.Alan.Walker.Greatest.Hits.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norretia.Alan.Walker.Greatest.Hits.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.norretia.Alan.Walker.Greatest.Hits.extra.AUTOPLAY_INTENT";
    /**
     * Compared against cancel times, which default to System.currentTimeMillis, so requests need
     * wall-clock times. A request without a time counts as time 0.
     */
    private static final String EXTRA_TIMESTAMP = "com.norretia.Alan.Walker.Greatest.Hits.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.norretia.Alan.Walker.Greatest.Hits.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norretia.Alan.Walker.Greatest.Hits.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.norretia.Alan.Walker.Greatest.Hits.extra.ERROR_MESSAGE";

    /**
     * Uri to the time of its last cancel; a download requested at or before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    // The running download, read on the main thread by a cancel.
    private volatile String currentUri;
    private volatile HttpURLConnection connection;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
     * waiting behind the running download: closing its connection ends it at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            // A cancel without TIMESTAMP uses the current time, so it covers every request of this
            // uri made up to this moment. A later cancel of the same uri replaces the earlier
            // time.
            cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));

            HttpURLConnection running = connection;
            // Between currentUri being set and connection being stored, running is null. The
            // recorded cancel time alone then stops the download at the copy loop's next check.
            if(uri.equals(currentUri) && running != null)
            {
                running.disconnect();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancelling is handled in onStartCommand()
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing TIMESTAMP gives 0, so any recorded cancel of this uri, made at any time,
        // cancels the request.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if(isCancelled(uri, timestamp))
        {
            broadcastManager.sendBroadcast(createReply(BROADCAST_CANCELLED, intent));
            return;
        }

        currentUri = uri;

        broadcastManager.sendBroadcast(createReply(BROADCAST_DOWNLOADING, intent));

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The download is written to TO_PATH plus .part, so a partial download never appears under
        // the target name.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        String errorMessage = null;

        try
        {
            conn = (HttpURLConnection)new URL(uri).openConnection();
            // Stored for onStartCommand, which may disconnect it from the main thread to end a
            // blocking read.
            connection = conn;

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null)
            {
                conn.setRequestProperty("Accept", accept);
            }

            // A refused response skips the copy and is reported as ERROR, with the reason from
            // checkResponse.
            errorMessage = checkResponse(conn, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            if(errorMessage == null)
            {
                copy(conn, partFile, intent, uri, timestamp);
            }
        }
        catch(IOException e)
        {
            errorMessage = e.toString();
        }
        finally
        {
            // Both shared fields are cleared even on failure, so a later cancel finds no running
            // download to disconnect.
            if(conn != null)
            {
                conn.disconnect();
            }
            connection = null;
            currentUri = null;
        }

        Intent reply;
        // Cancellation is checked before errors, so a read broken by the cancel's disconnect is
        // reported as CANCELLED rather than ERROR.
        if(isCancelled(uri, timestamp))
        {
            reply = createReply(BROADCAST_CANCELLED, intent);
        }
        else if(errorMessage == null && partFile.renameTo(target))
        {
            reply = createReply(BROADCAST_DOWNLOADED, intent);
        }
        else
        {
            reply = createReply(BROADCAST_ERROR, intent);
            // errorMessage is null here only when the copy succeeded but the rename failed, which
            // gets its own message.
            reply.putExtra(EXTRA_ERROR_MESSAGE, errorMessage != null ? errorMessage : "Unable to write " + target.getPath());
        }

        // Left over only when the download did not complete.
        partFile.delete();

        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Returns why the response is refused (a status other than 2xx, or an unacceptable content
     * type), or null when it is accepted.
     */
    private static String checkResponse(HttpURLConnection conn, ArrayList<String> unacceptableMimeTypes) throws IOException
    {
        // getResponseCode sends the request and reads the status. On a network failure it throws
        // IOException, which onHandleIntent reports as ERROR.
        int code = conn.getResponseCode();
        // Any status outside 200 to 299 is refused; 404 yields "HTTP 404" followed by the reason
        // phrase.
        if(code < 200 || code >= 300)
        {
            return "HTTP " + code + " " + conn.getResponseMessage();
        }

        String contentType = conn.getContentType();
        if(contentType != null && unacceptableMimeTypes != null)
        {
            // Parameters are dropped and case is folded, so "Text/HTML; charset=utf-8" becomes
            // text/html; list entries must be lowercase to match.
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if(unacceptableMimeTypes.contains(mimeType))
            {
                return "Unacceptable content type " + mimeType;
            }
        }

        return null;
    }

    /**
     * Copies the response body to the file until it ends or the download is cancelled, with a
     * PROGRESS broadcast for the first bytes and then at most every half second.
     */
    private void copy(HttpURLConnection conn, File file, Intent intent, String uri, long timestamp) throws IOException
    {
        // This is -1 when the server sends no length, and it is passed on in PROGRESS as it is.
        long totalBytes = conn.getContentLengthLong();
        long progressBytes = 0;
        long nextProgressTime = 0;
        byte[] buffer = new byte[8192];

        try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            int count;
            // The cancel is checked before each read, so a cancel that found no connection to
            // close still stops the copy before the next read. A cancelled copy returns normally,
            // and onHandleIntent reports it.
            while(!isCancelled(uri, timestamp) && (count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
                progressBytes += count;

                long now = SystemClock.uptimeMillis();
                // nextProgressTime starts at 0, so the first chunk always sends PROGRESS. After
                // that, at most one is sent every 500 ms of uptime, carrying the running byte
                // count.
                if(now >= nextProgressTime)
                {
                    nextProgressTime = now + 500;

                    Intent progress = createReply(BROADCAST_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);

        // A cancel at time 1000 cancels requests stamped 1000 or earlier, but a request stamped
        // 1001 runs. With no recorded cancel, the request is not cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast carrying the request's uri, path, cache file name and autoplay extras.
     */
    private static Intent createReply(String action, Intent request)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        reply.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        reply.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        return reply;
    }
}

/*
 * Runs AudioCacheService end to end under Robolectric against an HTTP server on 127.0.0.1.
 * Robolectric only records started services, so drive takes each recorded Intent and runs its
 * onHandleIntent by reflection, idling the main looper between them so broadcasts and posted work
 * are delivered. A receiver stores every cache, loader, updater and progress broadcast in seen,
 * and find looks them up by action. The server keeps the last Accept header, answers 404 for
 * /missing paths and text/html for .html, and trickles /slow until tearDown opens the release
 * latch.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs through AudioCacheService. The test is the host: it runs the services
 * AudioCacheService starts and serves the downloads on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The prefix of every action, broadcast and extra name the tests send or expect.
     */
    private static final String P = "com.norretia.Alan.Walker.Greatest.Hits.";
    private static final String X = P + "extra.";
    /**
     * Only its length of 3000 and its byte-for-byte echo in the cached file matter.
     */
    private static final byte[] BODY = new byte[3000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the receiver as broadcasts arrive. JUnit makes a new instance for each test, so it
     * starts empty every time.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Opened only in tearDown, which ends any /slow response still trickling.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base, accept, oldTmp;
    private volatile String progressText;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            seen.add(intent);
            if(intent.getAction().endsWith("PROGRESS"))
            {
                // Captures the download notification's text at each progress broadcast; the first
                // test expects the cached file's name there.
                Notification n = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressText = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // Downloads go to a folder under java.io.tmpdir: here, a folder the rule deletes.
        oldTmp = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            accept = x.getRequestHeaders().getFirst("Accept");
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // /slow sends its body, then a byte every 10 ms until released
            x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : BODY.length);
            OutputStream out = x.getResponseBody();
            out.write(BODY);
            out.flush();
            // Capped at 1000 extra bytes, about ten seconds, so a test that never releases still
            // ends.
            for(int n = 0; path.startsWith("/slow") && n < 1000 && release.getCount() > 0; n++)
            {
                try { Thread.sleep(10); } catch(InterruptedException e) { break; }
                out.write(0);
                out.flush();
            }
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // create runs onCreate without a start command. bind then takes the instance from its
        // binder, so the tests call its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = bind(controller);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Every broadcast a test looks up must be listed here, or find returns null for it.
        for(String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        // The latch opens first, ending any /slow loop so the handler thread finishes before the
        // server stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
        // Restores the tmpdir saved in setUp, so later tests do not write into the deleted folder.
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> c)
    {
        return ((ServiceBinder<AudioCacheService>)c.get().onBind(new Intent())).getService();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started, in turn, until none is left. */
    private void drive() throws Exception
    {
        idle();
        Intent intent;
        // Capped at 50 intents, so services that keep starting others cannot loop forever. Each
        // idle delivers the broadcasts the last service sent.
        for(int n = 0; n < 50 && (intent = shadowOf(app).getNextStartedService()) != null; n++)
        {
            run(intent);
            idle();
        }
    }

    private static void run(Intent intent) throws Exception
    {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A fresh instance is built for each Intent and destroyed afterwards. onHandleIntent is
        // called through reflection because it is not public.
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(c.get(), intent);
        c.destroy();
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls every 10 ms, idling the main looper each time, and fails after 1000 tries, about
        // ten seconds.
        for(int n = 0; !done.getAsBoolean(); n++)
        {
            assertTrue("timed out", n < 1000);
            idle();
            Thread.sleep(10);
        }
    }

    private Intent find(String action)
    {
        for(Intent intent : seen)
        {
            // Returns the earliest match, so a later broadcast with the same action is not seen.
            if(intent.getAction().equals(P + action)) { return intent; }
        }
        return null;
    }

    private String download(String name) throws Exception
    {
        String uri = base + name;
        // Fails unless the download is accepted and, once the started services have run, the uri
        // counts as downloaded.
        assertTrue(svc.startDownload(uri));
        drive();
        assertTrue(svc.isDownloaded(uri));
        return uri;
    }

    @Test
    public void downloadLandsInTheCacheDirectory() throws Exception
    {
        String uri = base + "song.mp3";
        // Sends the download as a start command rather than through startDownload, so the intent
        // path is covered too.
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        drive();
        File file = new File(svc.getFilePath(uri));
        assertEquals(svc.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The downloader asks for audio through the Accept header.
        assertEquals("audio/*", accept);
        assertTrue(svc.isDownloaded(uri));
        assertNotNull(find("AudioCache.broadcast.DOWNLOADING"));
        assertNotNull(find("AudioCache.broadcast.DOWNLOADED"));
        assertNotNull(find("AudioCache.broadcast.STATUS_CHANGE"));
        assertEquals(file.getName(), progressText);

        // A repeat start for a cached uri returns true but only broadcasts ALREADY_IN_CACHE. An
        // empty uri returns false, and neither call starts a service.
        assertTrue(svc.startDownload(uri));
        idle();
        assertEquals(uri, find("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertFalse(svc.startDownload(""));
        assertNull(shadowOf(app).getNextStartedService());
        // Neither started a download, so no download notification is left up.
        assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlOrFailedAnswerIsAnError() throws Exception
    {
        // An HTML page and a 404 both end as ERROR with no file left behind; the error checked
        // below is the first one sent, for page.html.
        for(String name : new String[] {"page.html", "missing.mp3"})
        {
            String uri = base + name;
            svc.startDownload(uri);
            drive();
            assertEquals(CacheItem.CacheStatus.ERROR, svc.getCacheItem(uri).status);
            assertFalse(new File(svc.getFilePath(uri)).exists());
        }
        Intent error = find("AudioCache.broadcast.ERROR");
        assertEquals(base + "page.html", error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception
    {
        String uri = base + "slow.mp3";
        svc.startDownload(uri);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> progressText != null);
        svc.cancelDownload(uri);
        // The cancel intent goes to the same running instance, which must stop the transfer and
        // leave no partial file.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> svc.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        downloader.destroy();
        assertFalse(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadSkipsIt() throws Exception
    {
        String uri = base + "queued.mp3";
        svc.startDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();
        svc.cancelDownload(uri);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The cancel reaches the downloader before the queued download does, so the download is
        // skipped: its status is CANCELLED and accept stays null because no request reached the
        // server.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.get().onHandleIntent(download);
        idle();
        downloader.destroy();
        assertEquals(CacheItem.CacheStatus.CANCELLED, svc.getCacheItem(uri).status);
        assertNull(accept);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        String uri = download("gone.mp3");
        String path = svc.getFilePath(uri);
        svc.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        await(() -> find("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(svc.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception
    {
        String uri = download("kept.mp3");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "t4");
        svc.onStartCommand(save, 0, 1);
        drive();
        assertEquals("t4", find("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // With ONLY_IF_CHANGED and no change since the last save, no saving service is started.
        svc.onStartCommand(save.putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // With null registered under t4, the new service has no map for it in memory and must read
        // the saved file.
        AudioCacheService.registerCacheMap("t4", null); // as in a new process
        ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = bind(other);
        next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "t4"), 0, 1);
        drive();
        assertEquals("t4", find("AudioCacheLoader.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        next.switchFile("t4");
        assertTrue(next.isDownloaded(uri));
        other.destroy();
    }

    @Test
    public void switchFileSavesTheOldMapAndLoadsTheNewFile() throws Exception
    {
        svc.switchFile("s1");
        drive();
        svc.setItemSize("a", 7);
        svc.switchFile("s2");
        drive();
        // Switching saves s1's map and loads s2, where "a" was never sized, so its size reads 0.
        assertEquals(0, svc.getCacheItem("a").size);

        // After s1's in-memory map is dropped, switching back has to read the saved file, which
        // still holds size 7.
        AudioCacheService.registerCacheMap("s1", null);
        svc.switchFile("s1");
        drive();
        assertEquals("s1", find("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(7, svc.getCacheItem("a").size);
    }

    @Test
    public void mergeAndDeleteAdoptsTheOtherFilesItems() throws Exception
    {
        svc.switchFile("m1");
        drive();
        svc.setItemFlag("a", true);
        svc.switchFile("m2");
        drive();
        svc.setItemFlag("b", true);
        // The merge copies m1's items into the current map, then deletes m1's file; a second merge
        // of the now-missing file starts nothing.
        svc.mergeAndDelete("m1");
        drive();
        assertTrue(svc.isDownloaded("a"));
        assertTrue(svc.isDownloaded("b"));
        await(() -> !app.getFileStreamPath("m1").exists());
        svc.mergeAndDelete("m1");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedByTheUpdater() throws Exception
    {
        svc.switchFile("u1");
        drive();
        String uri = base + "late.mp3";
        svc.startDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();
        // The download was queued under u1 but runs after the switch to u2, so the current map
        // does not record it. An updater writes it into u1's file instead, and it shows up when u1
        // is loaded again.
        svc.switchFile("u2");
        drive();
        run(download);
        drive();
        Intent saved = find("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(uri, saved.getStringExtra(X + "KEY"));
        assertEquals(download.getStringExtra(X + "TO_PATH"), saved.getStringExtra(X + "PATH"));
        assertFalse(svc.isDownloaded(uri));

        AudioCacheService.registerCacheMap("u1", null);
        svc.switchFile("u1");
        drive();
        assertTrue(svc.isDownloaded(uri));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedFile() throws Exception
    {
        // A limit of two items, so the third download must evict one.
        AudioCacheService.registerCacheMap("l8", new AudioCacheMap(2, null));
        svc.switchFile("l8");
        String a = download("a.mp3");
        String b = download("b.mp3");
        String bPath = svc.getFilePath(b);
        svc.getCacheItem(a); // a is used again: b is now the least recently used
        download("c.mp3");
        await(() -> find("AudioCache.broadcast.DELETED") != null);
        assertEquals(b, find("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(bPath).exists());
        assertFalse(svc.hasFile(b));
        assertTrue(new File(svc.getFilePath(a)).exists());
    }

    @Test
    public void mergeKeepsDownloadedItemsAndTakesTheOthers()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setDownloaded("kept", true);
        map.setStatus("replaced", CacheItem.CacheStatus.ERROR);
        other.setStatus("kept", CacheItem.CacheStatus.QUEUED);
        other.setStatus("replaced", CacheItem.CacheStatus.QUEUED);
        other.setDownloaded("added", true);
        // Downloaded items keep their entry, here as READY. Any other item, like the one in ERROR,
        // takes the other map's state, and items found only in the other map are added.
        map.merge(other);
        assertTrue(map.isDownloaded("kept"));
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus("kept"));
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getStatus("replaced"));
        assertTrue(map.isDownloaded("added"));
    }

    @Test
    public void missingMergeSourceIsNotAskedAgainButAnUnreadableOneIs() throws Exception
    {
        // A missing source is remembered, so a second merge starts nothing. A file that exists but
        // can't be parsed is kept and asked for again.
        svc.mergeAndDelete("none");
        drive();
        svc.mergeAndDelete("none");
        assertNull(shadowOf(app).getNextStartedService());

        try(OutputStream out = app.openFileOutput("bad", 0)) { out.write("not a cache\n".getBytes()); }
        svc.mergeAndDelete("bad");
        drive();
        assertTrue(app.getFileStreamPath("bad").exists());
        svc.mergeAndDelete("bad");
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}

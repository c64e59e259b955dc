/*
 * Drives the audio cache service through Host against a local HTTP server and checks downloads,
 * cache hits, refused downloads, cache switching and deletes. Each test gets a fresh Host, whose
 * constructor clears the static broadcast and cache registries, and a server on a free loopback
 * port. Host.start runs the main looper, worker threads and AsyncTasks until idle, so the
 * assertions after it see finished work. Host.deliver only queues a command, so a later start
 * handles both in one run. Results are read from the service's entries, the files on disk, the
 * recorded local broadcasts and the shadowed notification manager.
 */
package com.jaltania.uzsuralar;

import static com.jaltania.uzsuralar.AudioCacheTest.BROADCAST;
import static com.jaltania.uzsuralar.AudioCacheTest.CACHE;
import static com.jaltania.uzsuralar.AudioCacheTest.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Host registers DOWNLOADING, PROGRESS, DOWNLOADED and ERROR under this prefix, so the tests
     * can count the downloader's broadcasts apart from the cache's own.
     */
    private static final String DOWNLOADER = "com.jaltania.uzsuralar.FileDownloader.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A null stream makes Host record broadcasts without printing them.
     */
    private final Host host = new Host(null);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;
    private String base;

    /** Serves "audio /NAME" as audio/mpeg, as text/html for a name ending in .html, and 404 for names starting with missing. */
    @Before
    public void serve() throws Exception {
        // Port 0 asks the system for a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status depends only on the path. For example, /missing.mp3 gets 404 and
            // /page.html gets 200 with text/html.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsEachFileInTheForeground() throws Exception {
        // The instance returned here is the one inspected below. Host hands intents to the same
        // service object while it keeps it in its map.
        AudioCacheService service = host.start(CACHE + "START");
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each PROGRESS broadcast samples the progress shown on the download notification at that
        // moment. The filter carries CATEGORY_DEFAULT as Host's does, so broadcasts with that
        // category still match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // The last assertion expects this pending intent's broadcast to have been sent by the
        // application once the AUTOPLAY download is done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // Delivered without running, so this download and the next are both handled in the same
        // run of loopers and worker threads.
        host.deliver(Host.intent(CACHE + "DOWNLOAD" + X + "FROM_URI=" + base + "a.mp3"));
        host.start(Host.intent(CACHE + "DOWNLOAD" + X + "FROM_URI=" + base + "b.mp3" + X + "AUTOPLAY=true")
                .putExtra("com.jaltania.uzsuralar.extra.AUTOPLAY_INTENT", autoplay));

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            String key = base + name;
            assertEquals("audio /" + name, new String(Files.readAllBytes(Paths.get(service.getFilePath(key)))));
            assertTrue(service.hasEntry(key));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        }
        assertEquals(2, Collections.frequency(host.actions(), BROADCAST + "DOWNLOADING"));
        assertEquals(2, Collections.frequency(host.actions(), BROADCAST + "DOWNLOADED"));
        // 12 matches the body length of each response; for example, "audio /a.mp3" is 12 bytes.
        assertEquals(List.of(12, 12), progress);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsFetchedAgainOnlyWhenOverwritten() throws Exception {
        String download = CACHE + "DOWNLOAD" + X + "FROM_URI=" + base + "a.mp3";
        // The second identical start finds the file cached. It yields ALREADY_IN_CACHE, shows no
        // notification, and leaves the downloader's DOWNLOADED count at 1.
        host.start(download);
        host.start(download);
        assertTrue(host.actions().contains(BROADCAST + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(1, Collections.frequency(host.actions(), DOWNLOADER + "DOWNLOADED"));

        // OVERWRITE=true forces a second fetch, so the downloader's DOWNLOADED count rises to 2.
        host.start(download + X + "OVERWRITE=true");
        assertEquals(2, Collections.frequency(host.actions(), DOWNLOADER + "DOWNLOADED"));
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // page.html is refused for its text/html type and missing.mp3 for its 404. Each leaves its
        // entry in ERROR, no file on disk, and one cache ERROR broadcast.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            AudioCacheService service = host.start(CACHE + "DOWNLOAD" + X + "FROM_URI=" + base + name);
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getFilePath(base + name)).exists());
        }
        assertEquals(2, Collections.frequency(host.actions(), BROADCAST + "ERROR"));

        // With no active network the download is not tracked and no notification appears. The
        // downloader's DOWNLOADING count stays at 2, from the two refused attempts above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = host.start(CACHE + "DOWNLOAD" + X + "FROM_URI=" + base + "a.mp3");
        assertFalse(service.isTracked(base + "a.mp3"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(2, Collections.frequency(host.actions(), DOWNLOADER + "DOWNLOADING"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedThere() throws Exception {
        String key = base + "a.mp3";
        // Two empty cache files are saved first so that each LOAD_CACHE below finds one.
        new AudioCacheMap(8, null).save(app, "a.cache");
        new AudioCacheMap(8, null).save(app, "b.cache");
        AudioCacheService service = host.start(CACHE + "LOAD_CACHE" + X + "FILENAME=a.cache");
        // The b.cache load is only queued, so it is handled in the same run as the download. The
        // finished entry is expected in a.cache, written through the updater's SAVED, while
        // b.cache ends up current.
        host.deliver(Host.intent(CACHE + "LOAD_CACHE" + X + "FILENAME=b.cache"));
        host.start(CACHE + "DOWNLOAD" + X + "FROM_URI=" + key);

        assertEquals("b.cache", service.currentFile);
        assertTrue(host.actions().contains("com.jaltania.uzsuralar.AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(BROADCAST + "DOWNLOADED", host.last().getAction());
        assertTrue(AudioCacheMap.load(app, "a.cache").hasEntry(key));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = base + "a.mp3";
        AudioCacheService service = host.start(CACHE + "DOWNLOAD" + X + "FROM_URI=" + key);
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        // DELETE removes both the file and the entry, yet getItem still returns an item, now in
        // READY status.
        host.start(CACHE + "DELETE" + X + "FROM_URI=" + key);
        assertFalse(file.exists());
        assertEquals(BROADCAST + "DELETED", host.last().getAction());
        assertFalse(service.hasEntry(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
    }
}

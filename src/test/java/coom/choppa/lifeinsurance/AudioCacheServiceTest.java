/*
 * Drives AudioCacheService through its actions and bound calls against a local HTTP server. It
 * checks the broadcasts the service sends, the cache files it writes and the status of each item.
 * The server answers /page with HTML, /missing with 404, /slow in two halves held apart by the
 * release latch, and every other path with SIZE bytes of audio. Each Host supplies a service and
 * an application, and listen records the service's result broadcasts. caught turns them into a
 * compact string and clears them, and useFile switches the current cache file and discards the
 * broadcasts of that switch.
 */
package coom.choppa.lifeinsurance;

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
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "coom.choppa.lifeinsurance.AudioCache.";
    private static final String EXTRA = "coom.choppa.lifeinsurance.extra.";
    /**
     * Every audio answer is this many bytes, so a complete download's file length and its last
     * progress value both equal it.
     */
    private static final int SIZE = 20000;

    /**
     * Holds back the second half of /slow until a test counts it down; tearDown counts it down
     * too, so that no handler stays blocked when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = Host.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            // A length of -1 tells HttpServer that the 404 has no body, while the other answers
            // declare SIZE bytes.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/missing") ? -1 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    out.write(new byte[SIZE / 2]);
                    out.flush();
                    // Waits at most ten seconds, so a test that never releases still lets the
                    // handler finish.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[SIZE / 2]);
                } else if (!path.equals("/missing")) {
                    out.write(new byte[SIZE]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        host = new Host();
        cache = host.cache;
        broadcasts = listen(host);
    }

    private static List<Intent> listen(Host host) {
        return host.listen(ACTION + "broadcast.DOWNLOADED", ACTION + "broadcast.ALREADY_IN_CACHE",
                ACTION + "broadcast.SAVED", ACTION + "broadcast.LOADED", ACTION + "broadcast.DELETED",
                ACTION + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    private Intent action(String name) {
        return new Intent(ACTION + "action." + name, null, host.app, AudioCacheService.class);
    }

    /** The broadcast actions caught, each with the FILENAME, ERROR_MESSAGE or FILE extra it carried. */
    private String caught() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Prefers FILENAME, then ERROR_MESSAGE, then FILE, so each broadcast shows one extra;
            // for example, a failed /missing download reads ERROR: followed by the url and : HTTP
            // 404.
            String file = intent.hasExtra(EXTRA + "FILENAME") ? intent.getStringExtra(EXTRA + "FILENAME")
                    : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
                    : intent.getStringExtra(EXTRA + "FILE");
            text.append(intent.getAction().substring((ACTION + "broadcast.").length()))
                    .append(file != null ? ":" + file : "").append(' ');
        }
        // Clearing makes each call report only what arrived since the previous call.
        broadcasts.clear();
        return text.toString().trim();
    }

    private void useFile(String filename) throws Exception {
        cache.setCurrentFile(filename, false);
        host.run();
        // Discards the broadcasts of switching the cache file, so later assertions see only the
        // test's own work.
        caught();
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        useFile("cache");
        final List<Integer> progress = new ArrayList<>();
        // On each download progress broadcast, records the progress that the download notification
        // shows at that moment.
        IntentFilter filter = new IntentFilter("coom.choppa.lifeinsurance.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // The test later expects this intent's action as the first broadcast the application
        // sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        cache.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // The cast relies on onBind returning a LocalBinder; enqueueing through the bound service
        // is the client's path, beside the start command used for /a.mp3.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        assertTrue(bound.enqueueAudioFile(url("/b.mp3")));
        host.run();

        // Each of the two downloads broadcasts DOWNLOADED, and one SAVED for the current file
        // follows.
        assertEquals("DOWNLOADED DOWNLOADED SAVED:cache", caught());
        // The last progress value equals SIZE, so the notification's progress counts downloaded
        // bytes.
        assertEquals(Integer.valueOf(SIZE), progress.get(progress.size() - 1));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        for (String url : new String[] { url("/a.mp3"), url("/b.mp3") }) {
            assertTrue(bound.inCache(url));
            assertEquals(CacheItem.Status.DOWNLOADED, bound.get(url).status);
            assertEquals(SIZE, new File(bound.getPath(url)).length());
            // A map loaded fresh from the saved file also holds both urls, so the save reached
            // storage.
            assertTrue(AudioCacheMap.load(host.app, "cache").inCache(url));
        }

        // Asking again for a url already cached only broadcasts ALREADY_IN_CACHE.
        cache.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3")), 0, 2);
        Host.idle();
        assertEquals("ALREADY_IN_CACHE", caught());
        // Nothing is downloading, so the service leaves the foreground again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void reportsFailedAndStoppedDownloads() throws Exception {
        useFile("cache");
        // Both requests fail, /page for its content type and /missing for its status, and each is
        // broadcast with its reason before the cache is saved.
        cache.enqueueAudioFile(url("/page"));
        cache.enqueueAudioFile(url("/missing"));
        host.run();
        assertEquals("ERROR:" + url("/page") + ": unacceptable type text/html ERROR:" + url("/missing") + ": HTTP 404"
                + " SAVED:cache", caught());
        assertEquals(CacheItem.Status.ERROR, cache.get(url("/page")).status);
        // With external storage unmounted, enqueueAudioFile refuses and returns false, and the
        // service is out of the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.enqueueAudioFile(url("/a.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Remounting lets the /slow download below proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        cache.enqueueAudioFile(url("/slow"));
        // The downloader is built by hand from its started intent, so the test controls when it is
        // destroyed.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        Host.await(() -> cache.get(url("/slow")).status == CacheItem.Status.DOWNLOADING);
        // Destroying it while the server still holds the second half cancels the download during
        // the transfer.
        downloader.destroy();
        // Releasing afterwards unblocks the server's handler.
        release.countDown();
        Host.await(() -> cache.get(url("/slow")).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no partial file at its cache path.
        assertFalse(new File(cache.getPath(url("/slow"))).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        useFile("cache");
        cache.enqueueAudioFile(url("/a.mp3"));
        host.run();
        String path = cache.getPath(url("/a.mp3"));
        caught();
        // getPath is taken before the delete, because afterwards the url is no longer in the
        // cache.
        cache.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/a.mp3")), 0, 1);
        // DELETE ends with a broadcast the test must wait for before checking.
        Host.await(() -> !broadcasts.isEmpty());
        assertEquals("DELETED", caught());
        assertFalse(new File(path).exists());
        assertFalse(cache.inCache(url("/a.mp3")));
    }

    @Test
    public void savesTheCacheFileAndLoadsItForTheNextService() throws Exception {
        useFile("cache");
        cache.setItem(url("/a.mp3"), true);
        cache.setStatus(url("/a.mp3"), CacheItem.Status.DOWNLOADED);
        // ONLY_IF_CHANGED still saves here, because setItem and setStatus changed the cache.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host.run();
        assertEquals("SAVED:cache", caught());
        // Nothing changed since, so nothing is saved.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // No service is started for the second save, since nothing changed.
        assertNull(shadowOf(host.app).getNextStartedService());

        // A second Host gives a new service, so the url it finds must come from the saved file and
        // not from memory.
        Host next = new Host();
        broadcasts = listen(next);
        next.cache.setCurrentFile("cache", false);
        next.run();
        assertTrue(next.cache.inCache(url("/a.mp3")));
        next.cache.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "nofile"), 0, 1);
        next.run();
        // LOADED comes from the start-up load of cache, and the missing nofile gives ERROR.
        assertEquals("LOADED:cache ERROR:", caught());
    }

    @Test
    public void mergesAndDeletesAnotherCacheFile() throws Exception {
        useFile("user");
        cache.setItem(url("/a.mp3"), true);
        // A separate map with /b.mp3 pinned, saved as old for the loader to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPinned(url("/b.mp3"), true);
        old.save(host.app, "old");
        // AudioCacheLoader with MERGE_AND_DELETE adds the items of old to the current cache and
        // removes the file.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.await(() -> !host.app.getFileStreamPath("old").exists());
        assertEquals("LOADED:old", caught());
        assertTrue(cache.inCache(url("/a.mp3")));
        assertTrue(cache.inCache(url("/b.mp3")));
        // wasNotFound is true for old after its deletion and false for user, the current file.
        assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
        assertFalse(AudioCacheService.wasNotFound(host.app, "user"));
    }

    @Test
    public void recordsADownloadThatEndsAfterTheCurrentFileChanged() throws Exception {
        useFile("first");
        cache.enqueueAudioFile(url("/a.mp3"));
        // Takes the download's intent before it runs, so the current file can change while the
        // download is pending.
        Intent download = shadowOf(host.app).getNextStartedService();
        useFile("second");
        host.start(download);
        host.run();
        // SAVED names second, the file current when the download ended.
        assertEquals("DOWNLOADED SAVED:second", caught());
        // The url is not tracked by second, which is now the current cache.
        assertFalse(cache.isTracked(url("/a.mp3")));
        // The download is recorded in first, the file that was current when it was enqueued, along
        // with its full-length file.
        AudioCacheMap first = AudioCacheMap.load(host.app, "first");
        assertTrue(first.inCache(url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.get(url("/a.mp3")).status);
        assertEquals(SIZE, new File(first.getPath(url("/a.mp3"))).length());
    }
}

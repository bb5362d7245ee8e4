/*
 * Tests the file downloader and the audio cache service against a local HTTP server on a free
 * loopback port. One path serves a full audio body, one serves an HTML body under an .mp3 name,
 * and one stalls halfway until the test releases it. Results are read from the broadcasts the
 * services send and from the files they leave behind. Each IntentService that a cache action
 * queues is taken from the shadow's start queue and run by hand on the test thread.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * These are prefixes of extra keys and action names, to which the tests add suffixes such as
     * FROM_URI or broadcast.DOWNLOADED.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app336974.extra.";
    private static final String DOWNLOADER = "com.mivorio.dev137436.app336974.FileDownloader.";
    private static final String CACHE = "com.mivorio.dev137436.app336974.AudioCache.";
    /**
     * Twenty thousand bytes, filled with 7 in serve, so the slow path can split the body into two
     * halves of 10000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The slow handler counts this down once the first half is flushed, which tells the test a
     * download is under way before it cancels.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds the slow handler back until released. stop also releases it, so a server thread is not
     * left waiting out its ten seconds.
     */
    private final CountDownLatch restAllowed = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port, which url reads back from getAddress. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/show.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 20000 gives the downloader a total, which the last PROGRESS
            // broadcast reports as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // text/html is the one type the download intents refuse, so this response must end in
            // ERROR with no file left.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<html".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 10000);
            body.flush();
            firstChunkSent.countDown();
            try {
                // Waits up to ten seconds for release. A write that fails because the client has
                // gone is caught, and the exchange is closed either way.
                restAllowed.await(10, TimeUnit.SECONDS);
                body.write(AUDIO, 10000, 10000);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Releases a slow handler that may still be waiting, then stops the server with no delay.
        restAllowed.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Keeps the last dot-separated part of each action with the prefix, so that
     * FileDownloader.broadcast.DOWNLOADED gives DOWNLOADED. It walks a copy, so broadcasts sent
     * meanwhile from a worker thread do not disturb the loop.
     */
    private List<String> broadcasts(String prefix) {
        List<String> names = new ArrayList<String>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (intent.getAction().startsWith(prefix)) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    /**
     * Searches from the end, so the newest broadcast with exactly that action is returned. If
     * there is none, the test fails.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) return intents.get(i);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds in all, and idles the main
     * looper each time so posted work runs. It then asserts the condition one last time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the service that was started last, as Android hands it its intent. */
    private <S extends IntentService> void runStarted(Class<S> serviceClass) {
        // Removes the next queued start intent. The assertion fails the test if that intent names
        // another service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs the work on the test thread. Idling afterwards runs the callbacks and
        // broadcasts posted to the main thread.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An explicit intent with no action, carrying the source URL, the target path and text/html as
     * the one refused MIME type.
     */
    private static Intent download(String url, String toPath) {
        return new Intent(null, null, RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", toPath)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(List.of("text/html")));
    }

    @Test
    public void fileDownloaderFetchesAFileAndRefusesAnUnacceptableType() throws Exception {
        File file = new File(app.getCacheDir(), "show.mp3");
        // handleIntent runs the whole download synchronously, so every broadcast is present when
        // it returns.
        Robolectric.buildIntentService(FileDownloader.class, download(url("/show.mp3"), file.getPath()))
                .create().handleIntent();
        assertEquals("DOWNLOADING", broadcasts(DOWNLOADER).get(0));
        assertTrue(broadcasts(DOWNLOADER).contains("PROGRESS"));
        Intent downloaded = lastBroadcast(DOWNLOADER + "broadcast.DOWNLOADED");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        Intent progress = lastBroadcast(DOWNLOADER + "broadcast.PROGRESS");
        // The last PROGRESS reports the full 20000 bytes declared in the response length.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

        // Clears the earlier broadcasts so the next list holds only this download's.
        shadowOf(app).clearBroadcastIntents();
        File page = new File(app.getCacheDir(), "page.mp3");
        Robolectric.buildIntentService(FileDownloader.class, download(url("/page.mp3"), page.getPath()))
                .create().handleIntent();
        // Only two broadcasts are sent: the refused content type stops the download before any
        // PROGRESS, and no file is left.
        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts(DOWNLOADER));
        assertFalse(page.exists());

        // A folder as the target: the file is named after the URL.
        File folder = new File(app.getCacheDir(), "shows");
        folder.mkdirs();
        Robolectric.buildIntentService(FileDownloader.class, download(url("/show.mp3"), folder.getPath()))
                .create().handleIntent();
        assertEquals(new File(folder, "show.mp3").getAbsolutePath(),
                lastBroadcast(DOWNLOADER + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cancellingTheRunningDownloadEndsInCancelled() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader service = controller.get();
        // Called on the instance, the download runs off the test thread; the later absence of
        // DOWNLOADED shows it never finished.
        service.onStartCommand(download(url("/slow.mp3"), file.getPath()), 0, 1);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        // A cancel naming a different URL must leave the running download alone.
        service.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", "http://other/"), 0, 2);
        assertFalse(broadcasts(DOWNLOADER).contains("CANCELLED"));
        // Cancelling the matching URL makes the service stop itself.
        service.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", url("/slow.mp3")), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroy comes first, then the server is released to send its second half. The test waits
        // until CANCELLED has been sent twice.
        controller.destroy();
        restAllowed.countDown();
        await(() -> broadcasts(DOWNLOADER).stream().filter("CANCELLED"::equals).count() == 2);
        assertFalse(broadcasts(DOWNLOADER).contains("DOWNLOADED"));
        // The partial file is removed.
        assertFalse(file.exists());
    }

    @Test
    public void cacheServiceDownloadsKeepsAndDeletesFiles() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = url("/show.mp3");
        // DOWNLOAD marks the URI as QUEUED and starts a FileDownloader, which runStarted then
        // runs.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        runStarted(FileDownloader.class);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        String path = service.getPath(uri);
        assertTrue(path.startsWith(service.getCacheFolder()));
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        // The cache sends the downloader's DOWNLOADING and DOWNLOADED under its own prefix, mixed
        // in with its STATUS_CHANGE broadcasts.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts(CACHE));

        shadowOf(app).clearBroadcastIntents();
        // Asking again for a cached URI does not start a new download. The service answers with
        // ALREADY_IN_CACHE and the existing path, and the status becomes READY.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        assertEquals(path, lastBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the test expects delete, download and contains to report false.
        // The network is restored afterwards so later steps can download.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.delete(uri));
        assertFalse(service.download(url("/other.mp3"), false, false));
        assertFalse(service.contains(url("/other.mp3")));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The downloader's error reaches the cache's listeners with its file and message.
        String page = url("/page.mp3");
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", page), 0, 3);
        runStarted(FileDownloader.class);
        // The refused type leaves this URI in ERROR status, and the cache passes on the
        // downloader's message.
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        Intent error = lastBroadcast(CACHE + "broadcast.ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // DELETE finishes off the test thread, so the test polls until DELETED is broadcast.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 4);
        await(() -> broadcasts(CACHE).contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        // The service may be destroyed before a delete ends.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 5);
        runStarted(FileDownloader.class);
        File again = new File(service.getPath(uri));
        assertTrue(again.exists());
        // Destroying right after DELETE still lets the deletion finish and broadcast a second
        // DELETED.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 6);
        controller.destroy();
        await(() -> broadcasts(CACHE).stream().filter("DELETED"::equals).count() == 2);
        assertFalse(again.exists());
    }

    @Test
    public void cacheMapRoundTripsThroughSaverAndLoader() throws Exception {
        // A fresh install: the missing cache file is an empty cache, saved back on destroy.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // LOAD_CACHE queues an AudioCacheLoader, its own IntentService, which runStarted then
        // runs.
        first.get().onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        assertEquals(List.of("LOADED"), broadcasts(CACHE));
        first.get().setPath("http://localhost/a.mp3", "/cache/a.mp3");
        first.get().setDownloaded("http://localhost/a.mp3", true);
        // Destroy queues an AudioCacheSaver for the same file name. Running it adds no cache
        // broadcast, as the unchanged list shows.
        first.destroy();
        runStarted(AudioCacheSaver.class);
        assertEquals(List.of("LOADED"), broadcasts(CACHE));

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService second = controller.get();
        // A lone brace cannot be read as a cache map, so loading it ends in ERROR. The load of
        // cache.dat that follows still succeeds.
        Files.writeString(app.getFileStreamPath("damaged.dat").toPath(), "{");
        second.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "damaged.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        assertEquals(List.of("LOADED", "ERROR"), broadcasts(CACHE));
        second.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 2);
        runStarted(AudioCacheLoader.class);
        assertEquals(List.of("LOADED", "ERROR", "LOADED"), broadcasts(CACHE));
        assertTrue(second.isCached("http://localhost/a.mp3"));
        assertEquals("/cache/a.mp3", second.getPath("http://localhost/a.mp3"));

        // A load asked for while the file is being saved waits until the save has written it.
        second.setPath("http://localhost/a.mp3", "/cache/a2.mp3");
        second.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 3);
        second.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 4);
        // Only the saver is queued, so peek finds nothing. The load is held back instead of being
        // started alongside the save.
        Intent saving = shadowOf(app).getNextStartedService();
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // Running the saver writes a2.mp3 to the file, and the held load then starts and reads
        // that path back.
        Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(AudioCacheLoader.class);
        assertEquals("/cache/a2.mp3", second.getPath("http://localhost/a.mp3"));

        controller.destroy();
        // Destroying the second service queues one more save, again under cache.dat.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("cache.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }
}

/*
 * Robolectric tests of AudioCacheService against a local HTTP server on a free port. The server
 * serves a song whose body a test can change, an HTML page and a slow stream. Each test starts the
 * cache directly, and await drives the main looper, starts by hand whatever services the cache
 * launches, and waits for the matching local broadcast. A receiver registered for the cache,
 * loader and downloader actions records every broadcast. Host.reset runs before each test, and
 * teardown destroys every service built.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";
    private static final String CACHE = "com.caldelor.freemusic2019.AudioCache.";

    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler threads read it while the test thread may change it
     * between downloads.
     */
    private volatile String songBody = "first version of the song";
    private Application app;
    private AudioCacheService cache;
    /**
     * Services other than the cache, built the first time an intent for them appears and keyed by
     * class, so later intents reach the same instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Broadcasts heard so far; await removes the first one matching the action it waits for.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Shared counter, so each onStartCommand call gets a new, rising start id.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        Host.reset();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", songBody));
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>"));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body of unknown length: 200 chunks of 4096 bytes at 50 ms
            // each take about 10 seconds, long enough for a cancel to land mid-download.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "DOWNLOADING"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addAction("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.caldelor.freemusic2019.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Built once and reused by await for any intent aimed at AudioCacheService, so tests see
        // its in-memory state.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The cache is destroyed on its own because it is never put into services.
        cache.onDestroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        // A fixed Content-Length equal to the UTF-8 byte count.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Plays Android's part: hands each started intent to its service and idles the main looper
    // until the broadcast arrives.
    private Intent await(String action) throws Exception {
        // Gives up after 15 seconds with a test failure.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Runs posted main-thread work, such as broadcasts queued by LocalBroadcastManager,
            // before looking for started services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Intents for the cache go to the existing instance rather than to a new one.
                Service service = cls == AudioCacheService.class ? cache : services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, next).create().get();
                    services.put(cls, service);
                }
                service.onStartCommand(next, 0, ++startId);
            }
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the remove means the loop never goes on over the
                    // changed list.
                    received.remove(intent);
                    return intent;
                }
            }
            // A short sleep lets the server and background threads progress between polls.
            Thread.sleep(10);
        }
        fail("no " + action);
        // fail throws, so this line is reached only as far as the compiler is concerned.
        return null;
    }

    private Intent request(String action, String uri) {
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    private String download(String uri, boolean overwrite) throws Exception {
        Intent intent = request("DOWNLOAD", uri);
        intent.putExtra(EXTRA + "OVERWRITE", overwrite);
        cache.onStartCommand(intent, 0, ++startId);
        // Blocks until DOWNLOADED and returns the cached file path from its TO_PATH extra.
        return await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    private static String read(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] bytes = new byte[(int) new File(path).length()];
            // The whole file is read in one call, and the assert checks that this single read
            // filled the array.
            assertEquals(bytes.length, in.read(bytes));
            return new String(bytes, "UTF-8");
        }
    }

    // DOWNLOAD fetches the file into the cache and marks it cached; asking again finds it there
    // and leaves no download notification up.
    @Test
    public void downloadFetchesIntoCache() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri, false);

        assertEquals(songBody, read(path));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The foreground notification must be gone once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(request("DOWNLOAD", uri), 0, ++startId);
        // This second request has no OVERWRITE extra and must report the same path as the first.
        assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // An overwrite fetches the file again.
    @Test
    public void downloadWithOverwriteFetchesAgain() throws Exception {
        String uri = base + "/song.mp3";
        download(uri, false);
        // A new body lets the test tell a fresh fetch from the cached copy.
        songBody = "second version of the song";

        assertEquals(songBody, read(download(uri, true)));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = base + "/page.html";
        // The server answers with text/html, and the test expects this to end in ERROR with no
        // file at the cache path.
        cache.onStartCommand(request("DOWNLOAD", uri), 0, ++startId);

        await(CACHE + "broadcast.ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String uri = base + "/song.mp3";
        String path = download(uri, false);

        cache.onStartCommand(request("DELETE", uri), 0, ++startId);
        await(CACHE + "broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void saveThenLoadInNewServiceRestoresMap() throws Exception {
        String uri = base + "/saved.mp3";
        // The entry is set up directly, without a download, so only saving and loading the map are
        // tested.
        cache.setCachedFlag(uri, true);
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "saved.dat");
        cache.onStartCommand(save, 0, ++startId);
        await(CACHE + "broadcast.SAVED");

        // A new process: nothing in memory.
        AudioCacheService.putCacheMap("saved.dat", null);
        // The old instance is destroyed and a fresh one built, so nothing carries over in memory.
        cache.onDestroy();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(EXTRA + "FILENAME", "saved.dat");
        cache.onStartCommand(load, 0, ++startId);
        // LOAD_CACHE reports through the loader's broadcast rather than one of the cache's own.
        await("com.caldelor.freemusic2019.AudioCacheLoader.broadcast.LOADED");
        // The loaded map is selected by name before the entry is checked.
        cache.setCurrentFile("saved.dat");

        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
    }

    // A change made while a save runs is not counted as saved: a later save of changes only writes again.
    @Test
    public void changeDuringSaveIsSavedLater() throws Exception {
        cache.setState(base + "/one.mp3", CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "saved.dat");
        cache.onStartCommand(save, 0, ++startId);
        // A short pause before the second change, which is made before await lets the save finish.
        Thread.sleep(5);
        cache.setState(base + "/two.mp3", CacheItem.CacheState.DOWNLOADED);
        await(CACHE + "broadcast.SAVED");

        // ONLY_IF_CHANGED asks for a save only if something changed since the last one; a saver
        // start is expected because the second change is still unsaved.
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache.onStartCommand(save, 0, ++startId);
        // peek leaves the intent queued, so the test only checks that AudioCacheSaver was asked to
        // start.
        Intent saver = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver == null ? null : saver.getComponent().getClassName());
    }

    // The first cache file chosen keeps what was tracked before it.
    @Test
    public void firstCurrentFileKeepsTrackedEntries() {
        String uri = base + "/song.mp3";
        cache.setCachedFlag(uri, true);
        cache.setCurrentFile("first.dat");
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        cache.onStartCommand(request("DOWNLOAD", uri), 0, ++startId);
        // Waits until the download has begun, so the cancel lands mid-transfer; TO_PATH gives the
        // final path to check afterwards.
        String path = await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

        cache.cancelDownload(uri);
        await("com.caldelor.freemusic2019.FileDownloader.broadcast.CANCELLED");
        // One more idle, so main-thread work queued after the cancel broadcast runs before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part partial copy may remain.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}

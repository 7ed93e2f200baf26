/*
 * Checks the background tasks that fetch a station's listener stats and a track's tags, each of
 * which reports through a callback on the main thread. A local HTTP server answers the stats task.
 * Robolectric's metadata shadow supplies tags to the two tag tasks, keyed by URI or by data
 * source. Every callback appends to the shared results list, which the tests then inspect in
 * order.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set only by serve, so stopServer skips tests that never start one.
     */
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    // A server on this machine answering /7.html with the given status and body, the way a SHOUTcast v1
    // server does: only a browser gets the page.
    private String serve(final int code, final String page) throws Exception {
        // Port 0 lets the system choose a free port, and the URI built below reads the chosen port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other User-Agent gets the bare "ICY 200 OK" text, so a test only sees the page
            // if the task sends a Mozilla-style agent.
            byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY 200 OK").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The handler serves only /7.html, so the tests pass only if the task requests /7.html on
        // the same host and port as this /stream URI.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // The ten-second get waits for the background work, and idling the main looper then runs
        // the queued callbacks.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An error is recorded as "<uri> <code>", so error and result entries can be told apart and
     * kept in order.
     */
    private FileCallbacks statsTask() {
        return new FileCallbacks(new FileCallbacks.ResultListener() {
            @Override
            public void onResult(ListenerStats stats) {
                results.add(stats);
            }

            @Override
            public void onError(String uri, int code) {
                results.add(uri + " " + code);
            }
        });
    }

    @Test
    public void liveStreamStatsComeFromTheStatusPage() throws Exception {
        // The asserts below map the comma fields in order: current, status, peak, max, unique,
        // bitrate, then title. The title itself contains a comma, so everything after the sixth
        // comma stays in the title.
        String uri = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        run(statsTask(), uri);
        assertEquals(1, results.size());
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Band - Song, Part 2", stats.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesMinusOneThenEmpty() throws Exception {
        String uri = serve(200, "<html><body>Welcome to the station</body></html>");
        run(statsTask(), uri);
        assertEquals(uri + " -1", results.get(0));
        // After the error the task still delivers a result: the same instance that
        // ListenerStats.empty() returns.
        assertSame(ListenerStats.empty(), results.get(1));
        assertEquals("", ListenerStats.empty().getSongTitle());
    }

    @Test
    public void refusedPageGivesMinusThreeThenEmpty() throws Exception {
        String uri = serve(404, "<html><body>Not found</body></html>");
        run(statsTask(), uri);
        // An HTTP 404 is reported as -3, unlike -1 for a page that answers but cannot be parsed.
        assertEquals(uri + " -3", results.get(0));
        assertSame(ListenerStats.empty(), results.get(1));
    }

    private TrackInfoCallback infoCallback() {
        return info -> results.add(info);
    }

    @Test
    public void streamInfoTaskReadsTheFilesTags() throws Exception {
        String uri = "http://127.0.0.1:8000/song.mp3";
        // Metadata is keyed by the URI string, so StreamInfoTask has to give the retriever exactly
        // this URI.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new StreamInfoTask(infoCallback()), uri);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song", info.title);
        assertEquals("Album", info.album);
        assertEquals("Band", info.artist);
        assertEquals("1999", info.year);
    }

    @Test
    public void unreadableFileGivesNullInfo() throws Exception {
        String uri = "http://127.0.0.1:8000/broken.mp3";
        // The retriever throws for this data source; the task reports a single null to the
        // callback instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        run(new StreamInfoTask(infoCallback()), uri);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 and length 0 must match the data source registered below for the shadow to find
        // the metadata.
        AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        run(new AssetInfoTask(infoCallback()), asset);
        assertEquals("Band", ((TrackInfo) results.get(0)).artist);
    }
}

package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251134's jobs where its code goes its own way. */
@RunWith(RobolectricTestRunner.class)
public class Radio251134Test {
    // A station server whose status page is missing; started before the Host, which then does not wait on it.
    private static HttpServer server;
    private static final AtomicInteger asked = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private final ScreenDriver<Radio251134> driver = new ScreenDriver<>(Radio251134.class);

    @Test
    public void opensWithItsTracksAndPlaysARow() {
        assertEquals("Radio 251134", String.valueOf(driver.screen.getSupportActionBar().getTitle()));
        assertEquals("Station jingle", driver.item(3).title);
        driver.playsRow(1);
    }

    // Its own tag callback takes (title, artist, album, year): each tag lands under its heading, and the file's
    // own title replaces the list's.
    @Test
    public void fileTagsLandUnderTheirHeadings() {
        String uri = driver.item(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        driver.choose(2, 6);
        assertEquals("Dusk\nArtist\nBand\nAlbum\nRecord\nDescription\nA tone in the evening\nOK\n", driver.dialogText());
    }

    // A stream whose status page gives nothing is remembered and not asked again.
    @Test
    public void aStreamWithoutFiguresIsNotAskedAgain() {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        for (int i = 0; i < 2; i++) {
            driver.screen.pendingTrackItem = new AudioItem(uri, "Test live", "", AudioItem.TrackType.LIVE_STREAM);
            driver.screen.showDialog(3);
            driver.settle();
            assertEquals("Test live\nOK\n", driver.dialogText());
        }
        assertEquals(1, asked.get());
        assertEquals(uri, driver.screen.lastBadHtml);
    }
}

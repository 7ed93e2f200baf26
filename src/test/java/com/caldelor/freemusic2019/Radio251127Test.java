package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251127's own paths: its live track info through Radio251127$15, its own file callback and asset failure. */
@RunWith(RobolectricTestRunner.class)
public class Radio251127Test {
    private static Process server;
    private static int port;
    private Host host;
    private Radio251127 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Radio251124Test.startServer();
        port = Radio251124Test.port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // The station's list as its manager saved it on an earlier run, with the station's server at the test
    // server's port; the screen loads it.
    @Before
    public void open() throws Exception {
        host = Host.install();
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Radio251127_track_files);
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].replace("localhost:8000", "127.0.0.1:" + port);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio251127.class.getName(),
                "Radio251127/radio_playlist_901450_650169_251127");
        expander.expand(files, res.getStringArray(R.array.Radio251127_track_titles),
                res.getStringArray(R.array.Radio251127_track_descriptions), res.getStringArray(R.array.Radio251127_track_types));
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio251127_playlist.json");
        screen = Radio251124Test.launch(host, Radio251127.class);
    }

    @Test
    public void opensItsExpandedListAndPlaysARow() {
        Radio251124Test.assertPlays(host, screen, "Radio 251127", 5, "First tone");
    }

    @Test
    public void liveTrackInfoComesThroughItsHelper() throws Exception {
        Radio251124Test.assertLiveFigures(host, screen, "Radio 251127 live");
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(Radio251124Test.item(screen, 1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = Radio251124Test.trackInfo(host, screen, 1);
        assertEquals("Morning tone", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("2019", Radio251129Test.text(dialog, R.id.year_text));
    }

    @Test
    public void unreadableAssetShowsTheItem() {
        Radio251124Test.assertUnreadableAssetShowsTheItem(host, screen);
    }
}

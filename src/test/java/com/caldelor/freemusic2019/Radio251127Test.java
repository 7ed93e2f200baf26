package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251127's own paths: its live track info through Radio251127_TrackInfoDownloadListener, its own file callback and asset failure. */
@RunWith(RobolectricTestRunner.class)
public class Radio251127Test {
    @ClassRule
    public static final ExternalResource server = ScreenDriver.server();

    private Host host;
    private Radio251127 screen;

    // The station's list as its manager saved it on an earlier run, with the station's server at the test
    // server's port; the screen loads it.
    @Before
    public void open() throws Exception {
        host = Host.install();
        ScreenDriver.saveExpanded("Radio251127");
        screen = Radio251124Test.launch(host, Radio251127.class);
    }

    @Test
    public void opensItsExpandedListAndPlaysARow() {
        Radio251124Test.assertPlays(host, screen, "Radio 251127", 5, "First tone");
    }

    @Test
    public void indicatorsCycle() {
        Radio251129Test.row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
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

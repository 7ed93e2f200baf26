/*
 * Robolectric tests for the Radio251126 screen that reuse Radio251124Test's helpers. They cover
 * playing row 3, cycling the indicators, live figures from a local server, title and album tags
 * from row 2's file, and an asset that cannot be opened falling back to the item's own text.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251126's own paths: its live track info through Radio251126_TrackInfoDownloadListener, its own file callback and asset failure. */
@RunWith(RobolectricTestRunner.class)
public class Radio251126Test {
    private Host host;
    private Radio251126 screen;

    @Before
    public void open() {
        host = Host.install();
        screen = Radio251124Test.launch(host, Radio251126.class);
    }

    @Test
    public void opensAndPlaysARow() {
        // Row 3 is played here, so the bundled jingle goes through the same play path as the
        // streamed tones.
        Radio251124Test.assertPlays(host, screen, "Radio 251126", 3, "Station jingle");
    }

    @Test
    public void indicatorsCycle() {
        Radio251129Test.row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
    }

    @Test
    public void liveTrackInfoComesThroughItsHelper() throws Exception {
        Radio251124Test.assertLiveFigures(host, screen, "Radio 251126 live");
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        // The title and album tags are registered for row 2's uri. The dialog must show "Dusk" in
        // place of the item's own title.
        String uri = Radio251124Test.item(screen, 2).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = Radio251124Test.trackInfo(host, screen, 2);
        assertEquals("Dusk", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("Tones", Radio251129Test.text(dialog, R.id.album_text));
    }

    @Test
    public void unreadableAssetShowsTheItem() {
        Radio251124Test.assertUnreadableAssetShowsTheItem(host, screen);
    }
}

/*
 * Robolectric tests for the Radio251125 screen, built on Radio251124Test's static helpers for
 * launching, playing and opening track info. Unlike Radio251124, the file path here shows the
 * file's title tag rather than the item's. If reading the file fails, the dialog still opens with
 * the item's title, and an error toast appears.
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio251125's own paths: its live track info through Radio251125_TrackInfoDownloadListener, its file callback with the file's title. */
@RunWith(RobolectricTestRunner.class)
public class Radio251125Test {
    private Host host;
    private Radio251125 screen;

    @Before
    public void open() {
        host = Host.install();
        // Each test launches a new screen on a newly installed host through the shared helper.
        screen = Radio251124Test.launch(host, Radio251125.class);
    }

    @Test
    public void opensAndPlaysARow() {
        Radio251124Test.assertPlays(host, screen, "Radio 251125", 1, "Morning tone");
    }

    @Test
    public void indicatorsCycle() {
        Radio251129Test.row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
    }

    @Test
    public void liveTrackInfoComesThroughItsHelper() throws Exception {
        Radio251124Test.assertLiveFigures(host, screen, "Radio 251125 live");
    }

    // The file's own title tag is shown, not the item's.
    @Test
    public void fileTrackInfoShowsTheFilesTitle() {
        // The same uri is the key for both tags, so both belong to row 1's file.
        String uri = Radio251124Test.item(screen, 1).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog dialog = Radio251124Test.trackInfo(host, screen, 1);
        assertEquals("Sunrise", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("Band", Radio251129Test.text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableFileShowsTheItemAndAnError() {
        // The exception is keyed by the DataSource built from row 2's uri, so only that file's
        // metadata read throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Radio251124Test.item(screen, 2).uri),
                new IllegalArgumentException());
        Dialog dialog = Radio251124Test.trackInfo(host, screen, 2);
        assertEquals("Evening tone", Radio251129Test.text(dialog, R.id.title_text));
        // The most recent toast must carry the error_getting_file_metadata string.
        assertEquals(screen.getString(R.string.error_getting_file_metadata), ShadowToast.getTextOfLatestToast());
    }
}

package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251134's own ways: its own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Radio251134Test {
    @ClassRule
    public static final ExternalResource SERVER = ScreenDriver.server();

    private final ScreenDriver<Radio251134> s = new ScreenDriver<>(Radio251134.class);

    @Test
    public void opensAndPlaysARow() {
        assertEquals("Radio 251134", String.valueOf(s.screen().getSupportActionBar().getTitle()));
        s.play(1);
        assertEquals(AudioService.PlaybackState.Playing, s.service().getState());
        assertEquals("Morning tone", s.service().getCurrentItem().title);
        assertEquals("Morning tone", s.text(R.id.track_title));
    }

    // Its tag callback takes (title, artist, album, year): each tag lands under its heading, and the file's own
    // title replaces the list's.
    @Test
    public void indicatorsCycle() {
        s.play(1);
        ScreenDriver.assertIndicatorsCycle(s.host, s.screen());
    }

    @Test
    public void fileTagsLandUnderTheirHeadings() {
        String uri = s.item(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        s.context(2, 6);
        s.waitFor(500);
        assertEquals("Dusk\nArtist\nBand\nAlbum\nRecord\nDescription\nA tone in the evening\nOK\n", s.dialogText());
    }

    // Its live callback remembers a stream whose status page gave nothing.
    @Test
    public void aStreamWithoutFiguresIsNotAskedAgain() throws Exception {
        assertEquals(1, s.askTwiceForARefusedStream(0));
        assertEquals("Radio 251134 live\nDescription\nThe station's live stream\nOK\n", s.dialogText());
    }

    // An asset it cannot open still gets the item's dialog.
    @Test
    public void aMissingAssetShowsTheItem() {
        s.item(3).uri = "missing.wav";
        s.context(3, 6);
        assertEquals("Station jingle\nDescription\nThe jingle bundled with the app\nOK\n", s.dialogText());
    }
}

package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251136's jobs where its code goes its own way. */
@RunWith(RobolectricTestRunner.class)
public class Radio251136Test {
    private final ScreenDriver<Radio251136> driver = new ScreenDriver<>(Radio251136.class);

    @Test
    public void opensWithItsTracksAndPlaysARow() {
        assertEquals("Radio 251136", String.valueOf(driver.screen.getSupportActionBar().getTitle()));
        assertEquals("Station jingle", driver.item(3).title);
        driver.playsRow(2);
    }

    // Its own callback for a file's tags shows the track as the list has it and leaves the tags out.
    @Test
    public void fileInfoLeavesTheTagsOut() {
        ShadowMediaMetadataRetriever.addMetadata(driver.item(2).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        driver.choose(2, 6);
        assertEquals("Evening tone\nDescription\nA tone in the evening\nOK\n", driver.dialogText());
    }

    // An asset that cannot be opened still gets the track's dialog, not an error.
    @Test
    public void anAssetThatCannotBeOpenedStillGetsItsDialog() {
        driver.screen.pendingItem = new AudioItem("missing.wav", "Lost jingle", "Not bundled", AudioItem.TrackType.ASSET);
        driver.screen.showDialog(3);
        driver.settle();
        assertEquals("Lost jingle\nDescription\nNot bundled\nOK\n", driver.dialogText());
    }
}

package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251135's jobs where its code goes its own way. */
@RunWith(RobolectricTestRunner.class)
public class Radio251135Test {
    private ScreenDriver<Radio251135> driver;

    // The station's list as its manager saved it on an earlier run (its tracks but the playlist file, which
    // would need the station's server to expand); the screen loads it.
    @Before
    public void open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio251135/radio_playlist_901450_650169_251135";
        expander.ownerClassName = Radio251135.class.getName();
        expander.expand(Arrays.copyOf(res.getStringArray(R.array.Radio251135_track_files), 4),
                Arrays.copyOf(res.getStringArray(R.array.Radio251135_track_titles), 4),
                Arrays.copyOf(res.getStringArray(R.array.Radio251135_track_descriptions), 4),
                Arrays.copyOf(res.getStringArray(R.array.Radio251135_track_types), 4));
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio251135_playlist.json");
        driver = new ScreenDriver<>(Radio251135.class);
    }

    @Test
    public void opensWithItsTracksAndPlaysARow() {
        assertEquals("Radio 251135", String.valueOf(driver.screen.getSupportActionBar().getTitle()));
        assertEquals("Station jingle", driver.item(3).title);
        driver.playsRow(1);
    }

    // Its own callback for a file's tags shows the track as the list has it and leaves the tags out.
    @Test
    public void fileInfoLeavesTheTagsOut() {
        ShadowMediaMetadataRetriever.addMetadata(driver.item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        driver.choose(1, 6);
        assertEquals("Morning tone\nDescription\nA tone in the morning\nOK\n", driver.dialogText());
    }
}

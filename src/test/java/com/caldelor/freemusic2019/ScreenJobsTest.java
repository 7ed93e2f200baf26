/*
 * Runs the same screen tests against whichever radio screen a subclass names, with one
 * StreamServer per subclass from the class rule. Each test builds a fresh driver through open(),
 * which a subclass can override to prepare state first, as it can override a test whose screen
 * reports a failure differently.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The jobs of a screen whose track info shows a file with its tags, a missing asset with its item's texts and
 * remembers a stream whose status page is refused, each through the screen's own callbacks or helpers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<A extends AndromoActivity> {
    /**
     * Static, so it is started once for all tests of each concrete subclass and stopped after the
     * last one.
     */
    @ClassRule
    public static final ExternalResource SERVER = ScreenDriver.server();

    private final Class<A> screen;

    protected ScreenJobsTest(Class<A> screen) {
        this.screen = screen;
    }

    protected ScreenDriver<A> open() throws Exception {
        return new ScreenDriver<>(screen);
    }

    private String station() {
        // Radio251136 gives "Radio 251136", which both the toolbar title and the live item's
        // dialog must start with.
        return "Radio " + screen.getSimpleName().substring(5);
    }

    @Test
    public void opensAndPlaysARow() throws Exception {
        ScreenDriver<A> s = open();
        assertEquals(station(), String.valueOf(s.screen().getSupportActionBar().getTitle()));
        assertEquals("Evening tone", s.item(2).title);
        s.play(2);
        assertEquals(AudioService.PlaybackState.Playing, s.service().getState());
        assertEquals("Evening tone", s.service().getCurrentItem().title);
        assertEquals("Evening tone", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, s.visibility(R.id.pause));
        assertEquals(View.GONE, s.visibility(R.id.play));
    }

    @Test
    public void indicatorsCycle() throws Exception {
        ScreenDriver<A> s = open();
        s.play(1);
        ScreenDriver.assertIndicatorsCycle(s.host, s.screen());
    }

    @Test
    public void aFileShowsItsTags() throws Exception {
        ScreenDriver<A> s = open();
        // Keyed by the item's uri as the driver rewrote it, so it is read after open(); Artist and
        // Band then appear between the title and the description.
        ShadowMediaMetadataRetriever.addMetadata(s.item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        s.context(1, 6);
        s.waitFor(500);
        assertEquals("Morning tone\nArtist\nBand\nDescription\nA tone in the morning\nOK\n", s.dialogText());
    }

    @Test
    public void aMissingAssetStillShowsItsItem() throws Exception {
        ScreenDriver<A> s = open();
        s.item(3).uri = "missing.wav";
        s.context(3, 6);
        // The expected dialog has the item's title and description and no tag lines.
        s.waitFor(250);
        assertEquals("Station jingle\nDescription\nThe jingle bundled with the app\nOK\n", s.dialogText());
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsNotAskedAgain() throws Exception {
        ScreenDriver<A> s = open();
        // Two asks but one request: the second ask must not reach the refusing server.
        assertEquals(1, s.askTwiceForARefusedStream(0));
        String dialog = s.dialogText();
        assertTrue(dialog, dialog.startsWith(station() + " live\nDescription\n"));
    }
}

/*
 * Robolectric tests for Radio251128 that drive the screen through a ScreenDriver instead of
 * calling Host directly. Each test builds its own driver, while the server rule is shared by the
 * whole class. The tests check the paused time display, the indicators, a file's title tag
 * replacing the item's, and a refused stream's status page.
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

/** Radio251128's jobs where its code goes its own way. */
@RunWith(RobolectricTestRunner.class)
public class Radio251128Test {
    /**
     * As a ClassRule, the server is started once before any test in the class and stopped after
     * the last one.
     */
    @ClassRule
    public static final ExternalResource SERVER = ScreenDriver.server();

    @Test
    public void opensAndPlaysARowAndTheTimeBlinksOnlyWhilePaused() {
        ScreenDriver<Radio251128> s = new ScreenDriver<>(Radio251128.class);
        assertEquals("Radio 251128", String.valueOf(s.screen().getSupportActionBar().getTitle()));
        assertEquals("Evening tone", s.item(2).title);
        s.play(1);
        assertEquals(AudioService.PlaybackState.Playing, s.service().getState());
        assertEquals("Morning tone", s.text(R.id.track_title));
        assertEquals(View.VISIBLE, s.visibility(R.id.pause));
        // After a pause, time_current is hidden at first and visible again 500 ms later, so it
        // blinks while paused.
        s.tap(R.id.pause);
        assertEquals(View.INVISIBLE, s.visibility(R.id.time_current));
        s.waitFor(500);
        assertEquals(View.VISIBLE, s.visibility(R.id.time_current));
        s.tap(R.id.play);
        // While playing, the time stays visible after the same 500 ms wait.
        s.waitFor(500);
        assertEquals(View.VISIBLE, s.visibility(R.id.time_current));
        s.tap(R.id.pause);
        // The screen is recreated while paused, and the new controller is stored back in the
        // driver so later calls reach the new screen. After a pump, the time must be hidden again.
        s.controller = s.controller.recreate();
        s.host.pump();
        assertEquals(View.INVISIBLE, s.visibility(R.id.time_current));
    }

    @Test
    public void indicatorsCycle() {
        ScreenDriver<Radio251128> s = new ScreenDriver<>(Radio251128.class);
        s.play(1);
        ScreenDriver.assertIndicatorsCycle(s.host, s.screen());
    }

    @Test
    public void aFileShowsItsTagTitleInsteadOfItsOwn() {
        ScreenDriver<Radio251128> s = new ScreenDriver<>(Radio251128.class);
        ShadowMediaMetadataRetriever.addMetadata(s.item(1).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(s.item(1).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        s.context(1, 6);
        s.waitFor(500);
        // The dialog text is each visible line followed by a newline. With no artist tag
        // registered, no Artist heading appears between the title and Album.
        assertEquals("Dawn\nAlbum\nTones\nDescription\nA tone in the morning\nOK\n", s.dialogText());
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsNotAskedAgain() throws Exception {
        ScreenDriver<Radio251128> s = new ScreenDriver<>(Radio251128.class);
        // askTwiceForARefusedStream(0) must return 1, and the dialog must then still open with row
        // 0's title and a Description heading.
        assertEquals(1, s.askTwiceForARefusedStream(0));
        String dialog = s.dialogText();
        assertTrue(dialog, dialog.startsWith("Radio 251128 live\nDescription\n"));
    }
}

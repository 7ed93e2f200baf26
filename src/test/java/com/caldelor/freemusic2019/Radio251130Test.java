/*
 * Robolectric tests for Radio251130, where row 0 is a live stream. They use Radio251124Test's
 * helpers for launching, for the live figures from a local server, and for an asset that cannot be
 * opened. Before each test, a new host and screen are set up.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio251130Test {
    private Host host;
    private Radio251130 screen;

    @Before
    public void open() {
        host = Host.install();
        screen = Radio251124Test.launch(host, Radio251130.class);
    }

    @Test
    public void opensAndPlaysItsLiveStream() {
        assertEquals("Radio 251130", screen.getSupportActionBar().getTitle());
        // Row 0 is the live stream, so the service must report both playing and streaming.
        Radio251129Test.row(screen, 0).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Radio 251130 live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void indicatorsCycle() {
        // Unlike the stream test, this one plays row 1 before checking that the indicators cycle.
        Radio251129Test.row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
    }

    // The stand-in server's listener figures come back through Radio251130_TrackInfoDownloadListener and processShoutcastResult.
    @Test
    public void liveTrackInfoShowsTheStationsListenerFigures() throws Exception {
        Radio251124Test.assertLiveFigures(host, screen, "Radio 251130 live");
    }

    // An asset that can't be opened still shows what the item knows, through Radio251130_ShowEmptyTrackInfoTask.
    @Test
    public void unreadableAssetShowsTheItemWithoutTags() {
        Radio251124Test.assertUnreadableAssetShowsTheItem(host, screen);
    }
}

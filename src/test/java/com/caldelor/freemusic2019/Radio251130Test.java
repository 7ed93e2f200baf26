package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio251130Test {
    private Process server;

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    private Radio251130 open(Host host) {
        Radio251130 screen = Robolectric.buildActivity(Radio251130.class).setup().get();
        host.pump();
        return screen;
    }

    private static AudioItem item(Radio251130 screen, int position) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Test
    public void opensAndPlaysItsLiveStream() {
        Host host = Host.install();
        Radio251130 screen = open(host);
        assertEquals("Radio 251130", screen.getSupportActionBar().getTitle());
        Radio251129Test.row(screen, 0).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Radio 251130 live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // The stand-in server's listener figures come back through Radio251130$15 and processShoutcastResult.
    @Test
    public void liveTrackInfoShowsTheStationsListenerFigures() throws Exception {
        int port = ScreenDriver.freePort();
        server = ScreenDriver.startServer(port);
        Host host = Host.install();
        Radio251130 screen = open(host);
        item(screen, 0).uri = "http://127.0.0.1:" + port + "/live";
        Radio251129Test.choose(screen, 6, 0);
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Radio251129Test.text(dialog, R.id.title_text).startsWith("Radio 251130 live"));
        String figures = Radio251129Test.text(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    // An asset that can't be opened still shows what the item knows, through Radio251130$17.
    @Test
    public void unreadableAssetShowsTheItemWithoutTags() {
        Host host = Host.install();
        Radio251130 screen = open(host);
        item(screen, 3).uri = "missing.wav";
        Radio251129Test.choose(screen, 6, 3);
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Station jingle", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("The jingle bundled with the app", Radio251129Test.text(dialog, R.id.description_text));
    }
}

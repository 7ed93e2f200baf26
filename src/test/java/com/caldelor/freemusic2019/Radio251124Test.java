/*
 * Robolectric tests for the Radio251124 screen, plus static helpers that the tests of the other
 * Radio2511xx screens call. Before each test, open() installs a fresh Host and launches the screen
 * through launch(). Each track-info test first prepares the item or the tags. It changes an item's
 * uri in place through item(), or it registers tags for that uri with
 * ShadowMediaMetadataRetriever. It then asks trackInfo() for the dialog and reads its fields with
 * Radio251129Test.text().
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio251124's own paths: its live track info through Radio251124_TrackInfoDownloadListener, its file track info through Radio251124_TrackInfoReceiver. */
@RunWith(RobolectricTestRunner.class)
public class Radio251124Test {
    /**
     * The chain of casts assumes the list with id recycler has an AudioListAdapter that holds
     * AudioItem rows; any other type throws ClassCastException. Callers change the returned item's
     * uri before asking for track info, so later reads see that uri.
     */
    static AudioItem item(Activity screen, int position) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    // Chooses the row menu's track info and returns the track dialog it ends in (a busy machine may be slow).
    static Dialog trackInfo(Host host, Activity screen, int position) {
        // The menu entry is chosen with group 6 and the row position as the item id, which is how
        // Radio251129Test.choose builds it.
        Radio251129Test.choose(screen, 6, position);
        Dialog dialog = null;
        // This pumps at most four times. It stops early once the latest dialog has a title_text
        // view, so a dialog without that view does not end the wait.
        for (int i = 0; i < 4 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
            host.pump();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * setup() takes the activity through create, start and resume before the host is pumped once.
     */
    static <A extends AppCompatActivity> A launch(Host host, Class<A> screen) {
        A activity = Robolectric.buildActivity(screen).setup().get();
        host.pump();
        return activity;
    }

    // The screen opens with its title; a tapped row plays and shows in the controls.
    static void assertPlays(Host host, AppCompatActivity screen, String title, int position, String track) {
        assertEquals(title, screen.getSupportActionBar().getTitle());
        Radio251129Test.row(screen, position).performClick();
        host.pump();
        // The service is read only after the click and a pump, so the play request has been handed
        // to it.
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(track, service.getCurrentItem().title);
        // Both the service's current item and the on-screen title must name the same track.
        assertEquals(track, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // The live item's figures from the stand-in server: title, then online and the bitrate.
    static void assertLiveFigures(Host host, Activity screen, String title) throws Exception {
        // A free port is taken before the server starts on it. The finally block destroys the
        // process even when an assertion fails.
        int port = ScreenDriver.freePort();
        Process server = ScreenDriver.startServer(port);
        try {
            // Row 0's uri is pointed at the local server's /live path, so the live track-info
            // request goes there.
            item(screen, 0).uri = "http://127.0.0.1:" + port + "/live";
            Dialog dialog = trackInfo(host, screen, 0);
            assertTrue(Radio251129Test.text(dialog, R.id.title_text).startsWith(title));
            String figures = Radio251129Test.text(dialog, R.id.shoutcast_text);
            // The figures string is the failure message, so a mismatch prints the whole text the
            // dialog showed.
            assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
            // The bitrate line must be the metadata_bitrate string formatted with 128.
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.destroy();
        }
    }

    // A bundled asset that can't be opened still shows what its item knows.
    static void assertUnreadableAssetShowsTheItem(Host host, Activity screen) {
        // The uri of row 3 is set to a name that cannot be opened. Title and description must
        // still come from the item.
        item(screen, 3).uri = "missing.wav";
        Dialog dialog = trackInfo(host, screen, 3);
        assertEquals("Station jingle", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("The jingle bundled with the app", Radio251129Test.text(dialog, R.id.description_text));
    }

    private Host host;
    private Radio251124 screen;

    @Before
    public void open() {
        // The host is installed before the screen is launched, and every test gets a new one.
        host = Host.install();
        screen = launch(host, Radio251124.class);
    }

    @Test
    public void opensAndPlaysARow() {
        assertPlays(host, screen, "Radio 251124", 2, "Evening tone");
    }

    @Test
    public void indicatorsCycle() {
        // A row is played first so the indicators have playback to follow.
        Radio251129Test.row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
    }

    @Test
    public void liveTrackInfoComesThroughItsHelper() throws Exception {
        assertLiveFigures(host, screen, "Radio 251124 live");
    }

    // Radio251124_TrackInfoReceiver shows a file's tags under the item's title.
    @Test
    public void fileTrackInfoShowsTheTags() {
        // Only an artist tag is registered for row 1's uri. The dialog title therefore stays the
        // item's own "Morning tone", and the description also comes from the item.
        ShadowMediaMetadataRetriever.addMetadata(item(screen, 1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog dialog = trackInfo(host, screen, 1);
        assertEquals("Morning tone", Radio251129Test.text(dialog, R.id.title_text));
        assertEquals("Band", Radio251129Test.text(dialog, R.id.artist_text));
        assertEquals("A tone in the morning", Radio251129Test.text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableAssetShowsTheItem() {
        assertUnreadableAssetShowsTheItem(host, screen);
    }
}

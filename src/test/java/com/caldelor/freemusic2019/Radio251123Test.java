/*
 * Robolectric tests of the Radio251123 screen, run as the Host runs it through a ScreenDriver. A
 * class rule starts one server for the class, and before each test the station's expanded playlist
 * is saved and the screen is opened, so the screen loads that playlist. Tests tap views, options
 * menu items and context menu entries. After each action, host.pump runs the work that was queued,
 * and the tests then assert on the AudioService state, row and track texts, toasts, dialogs and
 * the intents the host recorded.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.net.URL;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio251123's jobs, through the screen as the Host runs it. */
@RunWith(RobolectricTestRunner.class)
public class Radio251123Test {
    /**
     * One server for all tests of the class, serving the station's tracks, its live stream and its
     * listener figures.
     */
    @ClassRule
    public static final ExternalResource server = ScreenDriver.server();

    private Host host;
    private ScreenDriver<Radio251123> driver;

    // The station's list as its manager saved it on an earlier run, with the station's server at the test
    // server's port; the screen loads it.
    @Before
    public void open() throws Exception {
        // Must run before the driver is built, because the screen loads the saved list as it
        // opens.
        ScreenDriver.saveExpanded("Radio251123");
        driver = new ScreenDriver<>(Radio251123.class);
        host = driver.host;
    }

    private String rowText(int position, int id) {
        return ((TextView) driver.row(position).findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return driver.screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The row's long-press menu: its entries' groups, and the first entry of the group given is chosen.
    private String context(int position, int group) {
        // Lets the row fill a real context menu, records every entry's group id separated by
        // spaces, and chooses the first entry whose group matches. With a group that no entry has,
        // such as -1, nothing is selected and only the groups are returned, for example "6 4 14".
        ContextMenuBuilder menu = new ContextMenuBuilder(driver.screen());
        driver.row(position).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            groups.append(entry.getGroupId()).append(' ');
            if (chosen == null && entry.getGroupId() == group)
                chosen = entry;
        }
        // Selection goes through the screen's onContextItemSelected, as a long press would, and
        // pump runs the work it starts.
        if (chosen != null) {
            driver.screen().onContextItemSelected(chosen);
            host.pump();
        }
        return groups.toString().trim();
    }

    // An item of the options menu the toolbar holds.
    private void menu(int id) {
        // The item is looked up in the Toolbar's own menu and sent to onOptionsItemSelected, as a
        // tap on it would be.
        MenuItem item = ((Toolbar) driver.screen().findViewById(R.id.toolbar)).getMenu().findItem(id);
        driver.screen().onOptionsItemSelected(item);
        host.pump();
    }

    @Test
    public void opensWithItsPlaylist() {
        assertEquals("Radio 251123", String.valueOf(driver.screen().getSupportActionBar().getTitle()));
        assertEquals("Radio 251123 live", rowText(0, R.id.row_title));
        assertEquals("Morning tone", rowText(1, R.id.row_title));
        assertEquals("Station jingle", rowText(3, R.id.row_title));
        // Before anything plays, only the play button is visible.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aRowPlays() {
        driver.play(1);
        assertEquals(AudioService.PlaybackState.Playing, driver.service().getState());
        assertEquals("Morning tone", driver.service().getCurrentItem().title);
        assertEquals("Morning tone", driver.text(R.id.track_title));
        assertEquals("Playing", rowText(1, R.id.row_state));
        // Only the playing row shows a state; the others are empty.
        assertEquals("", rowText(0, R.id.row_state));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPauseStopPrevNextFollowTheService() {
        driver.play(1);
        driver.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", rowText(1, R.id.row_state));
        // The current time is hidden right after the pause and back after a 500 ms wait, so each
        // check catches one phase of the blink.
        assertEquals(View.INVISIBLE, driver.screen().findViewById(R.id.time_current).getVisibility());
        driver.waitFor(500); // the time blinks while paused
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.time_current).getVisibility());
        driver.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, driver.service().getState());
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.time_current).getVisibility());
        // From "Morning tone" in row 1, next moves to row 2's "Evening tone" and prev moves back.
        driver.tap(R.id.next);
        assertEquals("Evening tone", driver.service().getCurrentItem().title);
        assertEquals("Evening tone", driver.text(R.id.track_title));
        driver.tap(R.id.prev);
        assertEquals("Morning tone", driver.service().getCurrentItem().title);
        driver.tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.service().getState());
        assertTrue(shown(R.id.play));
        // Stopping clears the track title shown.
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtons() {
        driver.play(1);
        // The shuffle button toggles SHUFFLE and SEQUENTIAL, and each tap also shows a toast.
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, driver.service().getPlaylist().order);
        // Three repeat taps step through ONE_TRACK, ALL_TRACKS and then OFF.
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getPlaylist().repeatMode);
        driver.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, driver.service().getPlaylist().order);
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getPlaylist().repeatMode);
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.service().getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenu() {
        // Asked before anything plays, go to current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        driver.play(2);
        menu(R.id.share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " + title + " " + the track's URI at the test server's
        // port.
        assertEquals("Listening to Evening tone http://localhost:" + ScreenDriver.port + "/251123_evening.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, driver.service().getPlaylist().order);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getPlaylist().repeatMode);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.service().getState());
        // Counts the intents already started, so the one refresh adds is found at that index.
        int expands = host.startedIntents().size();
        menu(R.id.refresh);
        assertEquals("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.EXPAND",
                host.startedIntents().get(expands).getAction());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsListeners() throws Exception {
        String live = driver.item(0).uri;
        // Holding the live stream open makes the server count one listener; the finally block
        // closes it so the next test does not see it.
        InputStream listener = new URL(live).openStream();
        try {
            // Group 6 is the track info entry, and the wait lets the listener figures arrive
            // before the dialog is read.
            context(0, 6);
            driver.waitFor(1000);
            String dialog = driver.dialogText();
            assertTrue(dialog, dialog.contains("Radio 251123 live\n\nStand-in tone"));
            assertTrue(dialog, dialog.contains("Listeners: 1 (1 unique)"));
            assertTrue(dialog, dialog.contains("Max listeners: 32"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        String uri = driver.item(1).uri;
        // The shadow retriever answers for this URI with the tags given, so the dialog lists
        // Artist and Year before the description.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        context(1, 6);
        driver.waitFor(500);
        assertEquals("Morning tone\nArtist\nBand\nYear\n1999\nDescription\nA tone in the morning\nOK\n", driver.dialogText());
    }

    @Test
    public void shareATrack() {
        context(2, 4);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Evening tone http://localhost:" + ScreenDriver.port + "/251123_evening.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadEntriesReachTheCache() {
        // Group -1 matches no entry, so this call only reads the groups: a live stream row offers
        // groups 6, 4 and 14 and no download entry.
        assertEquals("6 4 14", context(0, -1)); // a live stream offers no download
        // Group 12 downloads to the cache; group 11 below downloads with AUTOPLAY set and an
        // intent to play with.
        context(1, 12);
        Intent download = lastDownload();
        assertEquals(driver.item(1).uri, download.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI"));
        assertTrue(host.service(AudioCacheService.class).isCached(driver.item(1).uri));
        context(2, 11);
        download = lastDownload();
        assertEquals(driver.item(2).uri, download.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT"));
    }

    // The screen binds the cache service, which hands each download to FileDownloader.
    private Intent lastDownload() {
        // Scans every intent the host started and keeps the last one aimed at FileDownloader; it
        // returns null if there is none.
        Intent found = null;
        for (Intent intent : host.startedIntents()) {
            if (intent.getComponent() != null && FileDownloader.class.getName().equals(intent.getComponent().getClassName()))
                found = intent;
        }
        return found;
    }

    @Test
    public void dialogAndTitleComeBackAfterRecreation() {
        driver.play(1);
        context(3, 6);
        driver.waitFor(500);
        String dialog = driver.dialogText();
        assertTrue(dialog, dialog.startsWith("Station jingle\n"));
        // Recreating the activity replaces the controller, so later driver calls reach the new
        // screen; the dialog, the title and the current track must all survive this.
        driver.controller = driver.controller.recreate();
        host.pump();
        assertEquals(dialog, driver.dialogText());
        assertEquals("Radio 251123", String.valueOf(driver.screen().getSupportActionBar().getTitle()));
        assertEquals("Morning tone", driver.text(R.id.track_title));
    }
}

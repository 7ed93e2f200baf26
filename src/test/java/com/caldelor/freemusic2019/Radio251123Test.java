package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio251123's jobs, through the screen as the Host runs it. */
@RunWith(RobolectricTestRunner.class)
public class Radio251123Test {
    private static int port;
    private static Process server;
    private Host host;
    private ActivityController<Radio251123> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StreamServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stream-server.log")).start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("StreamServer did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // The station's list as its manager saved it on an earlier run, with the station's server at the test
    // server's port; the screen loads it.
    @Before
    public void open() throws Exception {
        host = Host.install();
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Radio251123_track_files);
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].replace("localhost:8000", "localhost:" + port);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio251123/radio_playlist_901450_650169_251123";
        expander.ownerClassName = Radio251123.class.getName();
        expander.expand(files, res.getStringArray(R.array.Radio251123_track_titles),
                res.getStringArray(R.array.Radio251123_track_descriptions), res.getStringArray(R.array.Radio251123_track_types));
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio251123_playlist.json");
        controller = Robolectric.buildActivity(Radio251123.class).setup();
        host.pump();
    }

    private Radio251123 screen() {
        return controller.get();
    }

    private RecyclerView list() {
        return screen().findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        View decor = screen().getWindow().getDecorView();
        decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen().findViewById(id).performClick();
        host.pump();
    }

    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    // The row's long-press menu: its entries' groups, and the first entry of the group given is chosen.
    private String context(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            groups.append(entry.getGroupId()).append(' ');
            if (chosen == null && entry.getGroupId() == group)
                chosen = entry;
        }
        if (chosen != null) {
            screen().onContextItemSelected(chosen);
            host.pump();
        }
        return groups.toString().trim();
    }

    // An item of the options menu the toolbar holds.
    private void menu(int id) {
        MenuItem item = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().findItem(id);
        screen().onOptionsItemSelected(item);
        host.pump();
    }

    private void waitFor(long ms) {
        for (long left = ms; left > 0; left -= 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.pump();
        }
    }

    private String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing())
                return texts(dialogs.get(i).getWindow().getDecorView());
        }
        return null;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                s.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private Intent lastStarted(String action) {
        Intent found = null;
        for (Intent intent : host.startedIntents()) {
            if (action.equals(intent.getAction()))
                found = intent;
        }
        return found;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithItsPlaylist() {
        assertEquals("Radio 251123", String.valueOf(screen().getSupportActionBar().getTitle()));
        assertEquals("Radio 251123 live", rowText(0, R.id.row_title));
        assertEquals("Morning tone", rowText(1, R.id.row_title));
        assertEquals("Station jingle", rowText(3, R.id.row_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aRowPlays() {
        row(1).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Morning tone", service().getCurrentItem().title);
        assertEquals("Morning tone", text(R.id.track_title));
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertEquals("", rowText(0, R.id.row_state));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPauseStopPrevNextFollowTheService() {
        row(1).performClick();
        host.pump();
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", rowText(1, R.id.row_state));
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.time_current).getVisibility());
        waitFor(500); // the time blinks while paused
        assertEquals(View.VISIBLE, screen().findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.time_current).getVisibility());
        tap(R.id.next);
        assertEquals("Evening tone", service().getCurrentItem().title);
        assertEquals("Evening tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning tone", service().getCurrentItem().title);
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtons() {
        row(1).performClick();
        host.pump();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylist().order);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenu() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        host.pump();
        menu(R.id.share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone http://localhost:" + port + "/251123_evening.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylist().order);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        int expands = host.startedIntents().size();
        menu(R.id.refresh);
        assertEquals("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.EXPAND",
                host.startedIntents().get(expands).getAction());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsListeners() throws Exception {
        String live = item(0).uri;
        InputStream listener = new URL(live).openStream();
        try {
            context(0, 6);
            waitFor(1000);
            String dialog = dialogText();
            assertTrue(dialog, dialog.contains("Radio 251123 live\n\nStand-in tone"));
            assertTrue(dialog, dialog.contains("Listeners: 1 (1 unique)"));
            assertTrue(dialog, dialog.contains("Max listeners: 32"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        String uri = item(1).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        context(1, 6);
        waitFor(500);
        assertEquals("Morning tone\nArtist\nBand\nYear\n1999\nDescription\nA tone in the morning\nOK\n", dialogText());
    }

    @Test
    public void shareATrack() {
        context(2, 4);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Evening tone http://localhost:" + port + "/251123_evening.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadEntriesReachTheCache() {
        assertEquals("6 4 14", context(0, -1)); // a live stream offers no download
        context(1, 12);
        Intent download = lastStarted("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD");
        assertEquals(item(1).uri, download.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI"));
        assertNotNull(host.service(AudioCacheService.class));
        context(2, 11);
        download = lastStarted("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD");
        assertEquals(item(2).uri, download.getStringExtra("com.caldelor.freemusic2019.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT"));
    }

    @Test
    public void dialogAndTitleComeBackAfterRecreation() {
        row(1).performClick();
        host.pump();
        context(3, 6);
        waitFor(500);
        String dialog = dialogText();
        assertTrue(dialog, dialog.startsWith("Station jingle\n"));
        controller = controller.recreate();
        host.pump();
        assertEquals(dialog, dialogText());
        assertEquals("Radio 251123", String.valueOf(screen().getSupportActionBar().getTitle()));
        assertEquals("Morning tone", text(R.id.track_title));
    }
}

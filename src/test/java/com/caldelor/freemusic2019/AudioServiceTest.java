/*
 * Robolectric tests of AudioService with a shadow media player that reports every source as 3000
 * ms long, so idling the main looper by 3000 ms plays a track to its end. A receiver turns each
 * local broadcast into a short string: the state name, the now-playing text, "at " plus the
 * position, or the bare action. A test can then compare the whole sequence as one list. Commands
 * go in through onStartCommand, and the main looper is then idled so that posted work and
 * broadcasts finish before any check.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.caldelor.freemusic2019.broadcast.";
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";
    /**
     * Appended by the receiver on the main looper, in broadcast order.
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        Host.reset();
        // Every data source gets a 3000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records what a screen's AudioServiceReceiver reads: the state, the text, the position.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so a full STATE_CHANGED action becomes just
                // STATE_CHANGED.
                String action = intent.getAction().substring(BROADCAST.length());
                if (action.equals("STATE_CHANGED")) {
                    // valueOf throws on a name the enum lacks, so only real states are recorded.
                    received.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE")).name());
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    received.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                } else if (action.equals("POSITION_CHANGED")) {
                    // -1 is recorded when the position extra is missing.
                    received.add("at " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                } else {
                    received.add(action);
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Two URL tracks, A then B, with empty descriptions and type "file", under the given playlist
     * id.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Radio251124/radio_playlist_901450_650169_251124").expand(
                new String[] {"http://localhost:8000/a.wav", "http://localhost:8000/b.wav"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    private void send(String action, int index) {
        // Every command uses start id 1; callers pass -1 as the index where the action takes no
        // track.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(twoTracks("com.caldelor.freemusic2019.Radio251124"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        // For index 1 the expected order is the text B, the track change, then Preparing, Playing
        // and position 0.
        assertEquals("[B, TRACK_CHANGED, Preparing, Playing, at 0]", received.toString());
        // The foreground notification shows the track title.
        assertEquals("B", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        received.clear();
        // Moves the clock one second into playback before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Resuming keeps the paused position of 1000 ms rather than restarting the track.
        assertEquals(1000, service.getPosition());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Pause and resume both report position 1000, and stop leaves the foreground and ends in
        // Stopped.
        assertEquals("[at 1000, Paused, Playing, at 1000, Stopped]", received.toString());
    }

    // At the end of a track the next one plays; at the end of the list without repeat, playback stops.
    @Test
    public void advancesByRepeatMode() {
        Playlist playlist = twoTracks("com.caldelor.freemusic2019.Radio251124");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // After 3000 ms, the length every source reports, A ends and B starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(received.contains("TRACK_CHANGED"));
        // B ends too; with the default repeat mode the list is done and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // With ALL_TRACKS, the end of B wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays A, so the index stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, playlist.getCurrentIndex());
        // Next and previous still step through the list under ONE_TRACK.
        send(service.getNextAction(), -1);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    // A bundled track plays from the app's assets, under the playlist's folder.
    @Test
    public void playsAssetTrack() {
        // The expander is set up by hand with the folder and owner that the asset lookups use.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        expander.path = "Radio251124/radio_playlist_901450_650169_251124";
        expander.ownerClassName = "com.caldelor.freemusic2019.Radio251124";
        service.setPlaylist(expander.withResources(service, R.array.Radio251124_track_files,
                R.array.Radio251124_track_titles, R.array.Radio251124_track_descriptions, R.array.Radio251124_track_types)
                .build());
        // The test expects index 3 of these resource arrays to be an asset track.
        send(service.getPlayAction(), 3);
        assertTrue(service.getCurrentItem().isAsset());
        assertTrue(service.isPlaying());
    }

    // A PLAY for another station's list has its manager load it, and plays once the list is handed over.
    @Test
    public void playOfAnotherPlaylistWaitsForItsManager() throws Exception {
        service.setPlaylist(twoTracks("com.caldelor.freemusic2019.Radio251124"));
        // A load intent for the other station's manager, wrapped in a PendingIntent so the service
        // can fire it.
        Intent load = Radio251125_PlaylistManager.createLoadIntent(service, "Radio251125_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.caldelor.freemusic2019.Radio251125")
                .putExtra(EXTRA + "TITLE", "B of 25")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0)), 0, 1);
        // Firing the PendingIntent makes the manager's load intent show up as a started service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());
        // Until the list arrives, the text from the TITLE extra is shown and nothing plays.
        assertEquals("B of 25", service.getNowPlayingText());
        assertFalse(service.isActive());

        Playlist loaded = twoTracks("com.caldelor.freemusic2019.Radio251125");
        // Hands over the list as the manager does once its load finishes; the pending play then
        // starts at the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, loaded.getCurrentIndex());
    }
}

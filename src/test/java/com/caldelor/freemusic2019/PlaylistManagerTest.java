/*
 * Robolectric tests that drive Radio251123's playlist manager service directly, with no screen
 * involved. Each test builds the service and hands it a load or expand intent through
 * onHandleIntent. It then idles the main looper so queued local broadcasts reach the receiver
 * registered in setUp, which appends them to received. Assertions check the action suffix of the
 * last broadcast, the STATUS extra of the first one, and the status the manager reads back.
 * Expansion fetches from a test server on a per-test port, and the playlist that expand and load
 * produce is held in the manager's static current playlist, which the tests read between calls.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the manager reads and writes, such as PREFIX + "STATUS".
     */
    private static final String PREFIX = "com.caldelor.freemusic2019.PlaylistManager.extra.";
    /**
     * Static because the Resources built inside the nested Manager class reads it, and
     * Robolectric, not the test, constructs that Manager; each test that expands sets it first.
     */
    private static int port;
    /**
     * Server process started by a test; it stays null in tests that need no server, and tearDown
     * destroys it only when set.
     */
    private Process server;
    /**
     * Every broadcast caught by the receiver, in arrival order; JUnit builds a new test instance
     * per method, so each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    // Radio251123's manager, with its station's server at the test server's port.
    public static class Manager extends Radio251123_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = super.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("localhost:8000", "localhost:" + port);
                    }
                    return values;
                }
            };
        }
    }

    @Before
    public void setUp() {
        Host.reset();
        // Only intents whose action is one of the five names built by filter are recorded, so
        // other broadcasts never show up in received.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            // Each action is the manager's action prefix + "broadcast." + name, for example a
            // prefix followed by "broadcast.PLAYLIST_LOADED".
            filter.addAction(Radio251123_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        return filter;
    }

    /**
     * onHandleIntent runs synchronously on the test thread, but local broadcasts are posted to the
     * main looper, so idling it is needed before received holds anything.
     */
    private Manager handle(Intent intent) {
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Keeps the text after the last dot, so "….broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED";
     * it throws if no broadcast arrived.
     */
    private String lastBroadcast() {
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Expansion works on the current playlist, so an empty one with this station's path and owner
     * is installed first. SAVE_AFTER_EXPANDING makes a successful run end in a PLAYLIST_SAVED
     * broadcast rather than PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(String filename) {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        template.path = "Radio251123/radio_playlist_901450_650169_251123";
        template.ownerClassName = "com.caldelor.freemusic2019.Radio251123";
        Radio251123_PlaylistManager.setCurrentPlaylist(template.build());
        return new Intent(Radio251123_PlaylistManager.PLAYLIST_EXPAND)
                .putExtra(PREFIX + "FILES_RES_ID", R.array.Radio251123_track_files)
                .putExtra(PREFIX + "TITLES_RES_ID", R.array.Radio251123_track_titles)
                .putExtra(PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio251123_track_descriptions)
                .putExtra(PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio251123_track_types)
                .putExtra(PREFIX + "FILENAME", filename)
                .putExtra(PREFIX + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfMissingFileBroadcastsNotLoaded() {
        Manager manager = handle(Radio251123_PlaylistManager.createLoadIntent(
                RuntimeEnvironment.getApplication(), "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The status rides on the first broadcast, while the action checked is the last one; a
        // missing file is reported as NOT_FOUND, not as a load error.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(PREFIX + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio251123_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadOfUnreadableFileIsAnError() throws Exception {
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        // Writes text that is not JSON into the service's files directory; handle builds a second
        // service, but both share the application's files directory, so the load finds this file.
        Files.write(new File(manager.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes("UTF-8"));
        handle(Radio251123_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(PREFIX + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio251123_PlaylistManager.readStatus(manager));
    }

    // A cancel that comes before the expansion is reported once, as cancelled.
    @Test
    public void expandAfterCancelIsCancelledOnce() throws Exception {
        // A port is chosen but no server is started, so if the cancel were ignored the expansion
        // would fail with an error instead.
        port = ScreenDriver.freePort();
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        // The cancel goes through onStartCommand before onHandleIntent runs, so the manager
        // already knows of it when the expansion starts; exactly one broadcast is expected.
        manager.onStartCommand(new Intent("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent("Radio251123_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(PREFIX + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio251123_PlaylistManager.readStatus(manager));
    }

    // The station's playlist file on the server becomes tracks; the list is saved and read back the same.
    @Test
    public void expandReadsPlaylistFileAndSaveThenLoadRoundTrips() throws Exception {
        port = ScreenDriver.freePort();
        server = ScreenDriver.startServer(port);
        handle(expandIntent("Radio251123_playlist.json"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = Radio251123_PlaylistManager.getCurrentPlaylist();
        // Index 4 is the live stream entry and index 6 carries the test port, showing that the
        // rewritten server address reached the expanded list.
        assertEquals(4 + 3, expanded.size());
        assertEquals("Live tone", expanded.getItem(4).title);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(4).type);
        assertEquals("http://localhost:" + port + "/second.wav", expanded.getItem(6).uri);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(3).type);

        // The load reads the file the expansion just saved under the same name.
        handle(Radio251123_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(),
                "Radio251123_playlist.json"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Radio251123_PlaylistManager.getCurrentPlaylist();
        // The load must build a new Playlist rather than leave the expanded one in place.
        assertNotSame(expanded, loaded);
        assertEquals("com.caldelor.freemusic2019.Radio251123", loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
            assertTrue(expanded.getItem(i).isSameAs(loaded.getItem(i)));
        }
    }

    @Test
    public void expandWithoutServerIsAnError() throws Exception {
        // Nothing listens on a fresh free port, so fetching the station's playlist file fails and
        // the manager broadcasts ERROR with status ERROR_EXPANDING.
        port = ScreenDriver.freePort();
        handle(expandIntent("Radio251123_playlist.json"));
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(PREFIX + "STATUS"));
    }

    @Test
    public void staleSavedFileIsRefused() throws Exception {
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.ownerClassName = "com.caldelor.freemusic2019.Radio251123";
        // Saves a real, empty playlist so the file differs from a fresh save only in the timestamp
        // rewritten below.
        new Playlist.PlaylistLoader(expander.build()).save(manager, "old.json");
        File file = new File(manager.getFilesDir(), "old.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the save by 2 × 86,400,000 ms, that is 48 hours, which the manager refuses as
        // STALE.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));

        // The intent is built by hand with only a FILENAME extra, which also shows that no more is
        // needed to request a load.
        handle(new Intent(Radio251123_PlaylistManager.PLAYLIST_LOAD).putExtra(PREFIX + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", received.get(0).getStringExtra(PREFIX + "STATUS"));
    }
}

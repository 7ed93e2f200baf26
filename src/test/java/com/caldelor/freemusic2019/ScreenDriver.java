/*
 * Drives one radio screen for the tests, under a Host that each driver installs. A class rule from
 * server() picks a free port, starts a StreamServer process there and stores the port in a static
 * field. The constructor and saveExpanded read that field to rewrite the resources' localhost:8000
 * addresses, so the rule must run before either. Each action (play, tap, context) clicks a
 * laid-out view and then pumps the Host. The query methods read the adapter's items, the views,
 * the AudioService and the newest open dialog.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: opens a radio screen under the Host, with its station's tracks at the port of a StreamServer the
 * tests start, and does what a user does on it.
 */
final class ScreenDriver<A extends AndromoActivity> {
    /**
     * Set by the rule's before() and shared by every driver of the test class.
     */
    static int port;
    private static Process server;

    /**
     * Field initializers run before the constructor body, so the Host is installed before the
     * activity is built.
     */
    final Host host = Host.install();
    ActivityController<A> controller;

    // The StreamServer for a test class: @ClassRule.
    static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                // before() runs once ahead of the class's first test and after() once after its
                // last, so all tests of a class share one server process.
                port = freePort();
                server = startServer(port);
            }

            @Override
            protected void after() {
                server.destroy();
            }
        };
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed on return so the server
     * process can bind that number.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // The stand-in radio server on this machine's port given; the caller destroys it.
    static Process startServer(int port) throws Exception {
        // Runs the server source with the same JDK's java launcher; its stdout and stderr go
        // together to target/stream-server-<port>.log, e.g. target/stream-server-54321.log.
        Process started = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StreamServer.java",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/stream-server-" + port + ".log")).start();
        // Polls up to 200 times, 100 ms apart (about 20 s), and stops early if the process has
        // exited; the first accepted connection shows it is listening.
        for (int i = 0; i < 200 && started.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return started;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached on timeout or an early exit; the process is destroyed so it cannot hold the
        // port, and Start catches the AssertionError thrown here.
        started.destroy();
        throw new AssertionError("StreamServer did not start");
    }

    // A station whose list is expanded by its manager: its list as the manager saved it on an earlier run.
    static void saveExpanded(String station) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Arrays are looked up by name, e.g. Radio251135_track_files; array() gives 0 for an
        // unknown name, and getStringArray then throws Resources.NotFoundException.
        String[] files = res.getStringArray(array(station + "_track_files"));
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].replace("localhost:8000", "localhost:" + port);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // For Radio251135, substring(5) gives 251135, so the path ends in _251135.
        expander.path = station + "/radio_playlist_901450_650169_" + station.substring(5);
        expander.ownerClassName = "com.caldelor.freemusic2019." + station;
        expander.expand(files, res.getStringArray(array(station + "_track_titles")),
                res.getStringArray(array(station + "_track_descriptions")), res.getStringArray(array(station + "_track_types")));
        // Saved as <station>_playlist.json; this has to happen before the screen is built, as
        // Radio251135Test does ahead of super.open().
        new Playlist.PlaylistLoader(expander.build()).save(app, station + "_playlist.json");
    }

    private static int array(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    ScreenDriver(Class<A> screen) {
        // setup() creates, starts and resumes the activity and makes it visible; the Host is
        // pumped before the adapter is read.
        controller = Robolectric.buildActivity(screen).setup();
        host.pump();
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // Items are edited in place in the adapter, so later plays and track-info requests go to
        // the rule's port; items not at localhost:8000 stay as they are.
        for (int i = 0; i < adapter.getItemCount(); i++)
            item(i).uri = item(i).uri.replace("localhost:8000", "localhost:" + port);
    }

    A screen() {
        return controller.get();
    }

    RecyclerView list() {
        return screen().findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        // Assumes the list's adapter is an AudioListAdapter holding AudioItems; anything else
        // throws ClassCastException.
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    View row(int position) {
        list().scrollToPosition(position);
        View decor = screen().getWindow().getDecorView();
        // Scrolling alone does not create the row's view; measuring and laying out the decor at a
        // fixed 480x800 makes the RecyclerView bind it.
        decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // If the row is still not laid out, the holder is null and this throws
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void play(int position) {
        row(position).performClick();
        host.pump();
    }

    void tap(int id) {
        screen().findViewById(id).performClick();
        host.pump();
    }

    // With a row playing, the shuffle indicator turns shuffle on and off, and the repeat indicator goes round its modes.
    static void assertIndicatorsCycle(Host host, Activity screen) {
        // Shuffle must start off: the first click has to give SHUFFLE and the second SEQUENTIAL
        // again.
        Playlist.PlaylistOrder[] orders = {Playlist.PlaylistOrder.SHUFFLE, Playlist.PlaylistOrder.SEQUENTIAL};
        for (Playlist.PlaylistOrder order : orders) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            host.pump();
            assertEquals(order, host.service(AudioService.class).getPlaylist().order);
        }
        // Repeat must start OFF and come back to OFF after three clicks.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : modes) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            host.pump();
            assertEquals(mode, host.service(AudioService.class).getPlaylist().repeatMode);
        }
    }

    int visibility(int id) {
        return screen().findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    // Long-presses the row and chooses its menu's entry of the group given.
    void context(int position, int group) {
        // Entries are searched in menu order and the first of the group is chosen whether visible
        // or enabled or not; it goes straight to onContextItemSelected, not through a menu
        // callback.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                screen().onContextItemSelected(entry);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    void waitFor(long ms) {
        host.waitFor(ms);
    }

    // The texts shown by the latest dialog still showing, a line each.
    String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, skipping dialogs already dismissed; gives null when none is showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing())
                return texts(dialogs.get(i).getWindow().getDecorView());
        }
        return null;
    }

    private static String texts(View view) {
        // INVISIBLE and GONE views hide their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Every TextView, buttons and empty ones included, gives one line, so the OK button ends
        // the expected texts in ScreenJobsTest.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    // The live stream of the row is moved to a server that answers every request with 404, so that its status
    // page is refused; asks for its track info twice and gives how often the server was asked.
    int askTwiceForARefusedStream(int position) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 on loopback picks a free port; the handler counts each request before answering
        // it.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        refusing.start();
        try {
            item(position).uri = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/live";
            // Each ask gets 500 ms for its request to happen; a screen that remembers the refusal
            // lets only the first reach the server, giving a count of 1.
            context(position, 6);
            waitFor(500);
            context(position, 6);
            waitFor(500);
            return requests.get();
        } finally {
            // Runs even when context throws, so the refusing server never outlives the call.
            refusing.stop(0);
        }
    }
}

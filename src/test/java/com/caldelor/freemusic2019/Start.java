/*
 * Runs one screen from the command line as a single JUnit test under Robolectric. main hands the
 * screen name and actions over through system properties, starts a StreamServer on port 8000 when
 * nothing listens there, runs the test, then stops the server and exits with 0 or 1. The test
 * launches the activity with a launcher intent. Each action is dispatched through act, the Host is
 * pumped and show prints the title, every row, the track, the controls and the newest dialog.
 * After each step it also prints whichever toasts, started activities, services and warnings are
 * new.
 */
package com.caldelor.freemusic2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: launches a screen as the launcher would, under Robolectric with the Host, performs the
 * actions given and prints what the screen shows after each. Run by ./start (see README.md):
 * {@code ./start Radio251123 "row 0" "tap pause" "menu share" "context 0 6" recreate "wait 2000"}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Matches the localhost:8000 addresses in the app's resources, so unlike ScreenDriver nothing
     * is rewritten here.
     */
    private static final int SERVER_PORT = 8000;

    public static void main(String[] args) throws Exception {
        // Without a screen name it prints usage and exits with 2.
        if (args.length == 0) {
            System.err.println("usage: Start SCREEN [ACTION...]  (row N | tap ID | menu ID | context N [GROUP] | recreate | wait MS)");
            System.exit(2);
        }
        System.setProperty("start.screen", args[0]);
        // JUnit creates the test instance itself, so arguments reach it through properties; e.g.
        // "row 0" "tap pause" becomes "row 0\ntap pause".
        System.setProperty("start.actions", String.join("\n", Arrays.copyOfRange(args, 1, args.length)));
        // null when a server already listens or the source file is absent.
        Process server = startServer();
        Result result;
        try {
            result = JUnitCore.runClasses(Start.class);
        } finally {
            if (server != null) {
                // Descendants are destroyed as well as the process itself, so none of them
                // outlives the run.
                server.descendants().forEach(ProcessHandle::destroy);
                server.destroy();
            }
        }
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // Exits 0 only when the run succeeded; each failure's trace has been printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // The stand-in radio server, unless something already listens on its port.
    private static Process startServer() throws Exception {
        // An existing listener on 8000 is used as it is; without the source file the run goes on
        // with no server.
        if (listening() || !new File("stubs/StreamServer.java").exists()) {
            return null;
        }
        try {
            Process server = ScreenDriver.startServer(SERVER_PORT);
            System.out.println("stream server on localhost:" + SERVER_PORT);
            return server;
        } catch (AssertionError e) {
            System.out.println("stream server on localhost:" + SERVER_PORT + " did not start");
            return null;
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // Any failure, including the 500 ms timeout or a refused connection, counts as not
            // listening.
            socket.connect(new InetSocketAddress("localhost", SERVER_PORT), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Host host;
    private ActivityController<? extends Activity> controller;
    /**
     * Counts of toasts, log entries and service intents already printed, so show reports only new
     * ones.
     */
    private int toasts;
    private int logs;
    private int services;

    @Test
    public void start() throws Exception {
        // Needs start.screen to be set; without it, screen.contains throws NullPointerException.
        String screen = System.getProperty("start.screen");
        String actions = System.getProperty("start.actions", "");
        // A bare name gets this package, e.g. Radio251123 becomes
        // com.caldelor.freemusic2019.Radio251123; a class that is not an Activity makes asSubclass
        // throw ClassCastException.
        Class<? extends Activity> cls = Class.forName(screen.contains(".") ? screen
                : Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        host = Host.install();
        // Same action, category and flags as a launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup() creates, starts and resumes the activity and makes it visible; the pump follows,
        // as after every action.
        controller = Robolectric.buildActivity(cls, launch).setup();
        host.pump();
        show("start " + screen);
        // With no actions the property is empty and its single blank entry is skipped; each action
        // is split on whitespace, so "context 0 6" gives context, 0, 6.
        for (String action : actions.split("\n")) {
            if (!action.isBlank()) {
                act(action.trim().split("\\s+"));
                host.pump();
                show(action.trim());
            }
        }
    }

    private void act(String[] a) {
        Activity activity = controller.get();
        switch (a[0]) {
            case "row": {
                View row = row(Integer.parseInt(a[1]));
                // A missing row has already been reported by row() and is not clicked.
                if (row != null) {
                    row.performClick();
                }
                break;
            }
            case "tap": {
                // The dialog is searched first, so its view wins over a screen view with the same
                // id.
                Dialog dialog = dialog();
                View view = dialog != null ? find(dialog.getWindow().getDecorView(), a[1]) : null;
                view = view != null ? view : find(activity.getWindow().getDecorView(), a[1]);
                // A view hidden by itself or by any ancestor, or a disabled one, is reported
                // instead of clicked.
                if (view == null || !shown(view) || !view.isEnabled()) {
                    System.out.println("(" + a[1] + " is not on the screen)");
                } else {
                    view.performClick();
                }
                break;
            }
            case "menu": {
                MenuItem item = optionsItem(activity, id(a[1]));
                if (item == null || !item.isVisible() || !item.isEnabled()) {
                    System.out.println("(menu " + a[1] + " is not offered)");
                } else {
                    // This feature id is how an options item reaches the activity's menu handling.
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                break;
            }
            case "context":
                // Without a group the row's menu is only listed.
                context(activity, Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : null);
                break;
            case "recreate":
                // The controller now holds the new activity; dialog() compares against it, so
                // dialogs of the destroyed one no longer count.
                controller = controller.recreate();
                break;
            case "wait":
                host.waitFor(Long.parseLong(a[1]));
                break;
            default:
                // Missing or non-numeric arguments also throw; any exception fails the test and
                // main exits with 1.
                throw new IllegalArgumentException("unknown action " + String.join(" ", a));
        }
    }

    // The row as laid out on the screen, scrolled into view.
    private View row(int position) {
        // The first RecyclerView found depth-first; a missing list or adapter, or a position out
        // of range, prints a note and gives null.
        RecyclerView list = first(controller.get().getWindow().getDecorView(), RecyclerView.class);
        if (list == null || list.getAdapter() == null || position < 0 || position >= list.getAdapter().getItemCount()) {
            System.out.println("(no row " + position + ")");
            return null;
        }
        list.scrollToPosition(position);
        // Layout after scrolling is what creates the row's view holder.
        layout(controller.get());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            System.out.println("(row " + position + " is not laid out)");
            return null;
        }
        return holder.itemView;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Keeps a size the window already has; before a first layout it is 0, and 480x800 is used.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        decor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
    }

    // The options menu as the toolbar holds it, else as the activity would build it.
    private static MenuItem optionsItem(Activity activity, int id) {
        // Invalidating and then idling the main looper lets the activity rebuild its menu before
        // it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
        // An empty toolbar menu falls through to the one Robolectric recorded; if there is none,
        // one is built here through the activity's own create and prepare callbacks.
        Menu menu = toolbar != null && toolbar.getMenu().size() > 0 ? toolbar.getMenu() : shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
        }
        StringBuilder offered = new StringBuilder("options menu:");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Visible entries are printed by resource name, e.g. "options menu: share".
                offered.append(' ').append(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        }
        System.out.println(offered);
        // null when the id is not in the menu; act then reports it as not offered.
        return menu.findItem(id);
    }

    // Builds the row's menu as a long press does and chooses the first entry of the group.
    private void context(Activity activity, int position, Integer group) {
        View row = row(position);
        if (row == null) {
            return;
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // performItemAction goes through this callback, so the choice reaches the activity as a
        // context-menu item, as with a real long press.
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        row.createContextMenu(menu);
        MenuItem chosen = null;
        StringBuilder entries = new StringBuilder("row " + position + " menu \"" + menu.getHeaderTitle() + "\":");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                entries.append(" [").append(item.getGroupId()).append("] ").append(item.getTitle()).append(';');
                // Only the first visible, enabled entry of the group is taken; hidden entries are
                // neither listed nor chosen.
                if (group != null && chosen == null && item.getGroupId() == group && item.isEnabled()) {
                    chosen = item;
                }
            }
        }
        System.out.println(entries);
        if (group != null && chosen == null) {
            System.out.println("(no entry of group " + group + ")");
        } else if (chosen != null) {
            // The second argument 0 means no flags.
            menu.performItemAction(chosen, 0);
        }
    }

    private void show(String step) {
        Activity activity = controller.get();
        System.out.println("== " + step);
        Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
        // The toolbar's title when a toolbar exists, else the activity's.
        System.out.println("title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView list = first(activity.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list != null ? list.getAdapter() : null;
        int count = adapter != null ? adapter.getItemCount() : 0;
        System.out.println("rows: " + count);
        for (int i = 0; i < count; i++) {
            // A fresh holder is created and bound for every position, so all rows are printed
            // whether laid out or not, without touching the list on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  " + i + ": " + texts(holder.itemView));
        }
        // text gives "-" for a view that is missing, not a TextView or hidden.
        System.out.println("track: " + text(activity, "track_title") + "  time: " + text(activity, "time_current"));
        StringBuilder controls = new StringBuilder("controls:");
        for (String name : new String[] {"play", "pause", "stop", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"}) {
            View view = activity.findViewById(id(name));
            // Listed only when shown; flags follow the name, e.g. "pause(selected)".
            if (view != null && shown(view)) {
                controls.append(' ').append(name).append(view.isEnabled() ? "" : "(disabled)")
                        .append(view.isSelected() ? "(selected)" : "").append(view.isActivated() ? "(activated)" : "");
            }
        }
        System.out.println(controls);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // Only the latest toast is printed, so if two arrived since the last step the earlier one
        // is not shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so each started activity is
        // printed once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + describe(started));
        }
        List<Intent> delivered = host.startedIntents();
        // services indexes the Host's growing list; only entries past it are printed.
        for (; services < delivered.size(); services++) {
            System.out.println("service started: " + describe(delivered.get(services)));
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            // WARN and higher only; the letter is the priority's index into the string, e.g. WARN
            // (5) gives W and ERROR (6) gives E.
            if (item.type >= android.util.Log.WARN) {
                System.out.println("log " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
    }

    // The latest dialog still showing over the current activity (one of a destroyed activity is gone with it).
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            // A dialog's context may wrap the activity; unwrapping to the Activity lets the
            // identity check reject dialogs of a destroyed or other activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == controller.get()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            s.append(" extras {");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Nested intents are described recursively in brackets, object arrays by their
                // elements, anything else by String.valueOf.
                s.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value)).append(';');
            }
            s.append(" }");
        }
        return s.toString();
    }

    private static String text(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        // Quoted so that an empty text still shows, as "".
        return view instanceof TextView && shown(view) ? "\"" + ((TextView) view).getText() + "\"" : "-";
    }

    // The texts of the shown TextViews (and list items) under root, in order.
    private static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, and line breaks become " / ", so "A\nB" prints as A / B.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        // A list view's adapter items are listed by their toString instead of its child views, so
        // items not laid out appear too.
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.add("- " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean shown(View view) {
        // Climbs through the parents until one is not a View, such as the window's root; any
        // ancestor that is not VISIBLE hides the view.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static <T> T first(View view, Class<T> type) {
        // Pre-order and depth-first: the root itself first, then each child subtree in order; null
        // when none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View root, String name) {
        int id = id(name);
        // An unknown name gives id 0 and then null, without a lookup.
        return id != 0 ? root.findViewById(id) : null;
    }

    // An id by name: the app's own, else Android's (button1, message, home...).
    private static int id(String name) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        // getIdentifier returns 0 for an unknown name; the app's id wins over Android's of the
        // same name, and 0 comes back when neither exists.
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }
}

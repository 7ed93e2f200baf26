package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: a screen started under the Host, with its rows, their long-press menu and the dialog it shows. */
final class ScreenDriver<A extends Activity> {
    final Host host = Host.install();
    final A screen;

    ScreenDriver(Class<A> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.pump();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    View row(int position) {
        list().scrollToPosition(position);
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Taps the row: the service plays it and the screen shows its title.
    void playsRow(int position) {
        String title = item(position).title;
        row(position).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    // Long-presses the row and chooses its menu's entry of the group given.
    void choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                screen.onContextItemSelected(entry);
                break;
            }
        }
        settle();
    }

    // Waits for the screen's background tasks, which run one at a time in order, and for what they post.
    void settle() {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        try {
            mark.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.pump();
    }

    // The texts of the latest dialog still showing, one a line.
    String dialogText() {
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
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}

/*
 * Shared view helpers used by every screen's tests, plus tests of the Radio251129 screen. row()
 * lays out the window so that a row's view exists and can be clicked. choose() feeds a menu entry
 * straight to onContextItemSelected, with no menu shown. text() reads a dialog field but returns
 * an empty string for a hidden view, so a test can assert that a section is absent.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio251129Test {

    // The row as laid out on the screen.
    static View row(Activity activity, int position) {
        // The decor view is measured and laid out at exactly 480 by 800 pixels. Without a layout
        // pass, findViewHolderForAdapterPosition finds no holder and returns null. Only rows that
        // fit in that height get a holder.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // Chooses a row menu entry as onCreateTrackMenu adds it: the group, with the row as item id.
    static void choose(Activity activity, int group, int position) {
        // The PopupMenu only supplies a Menu to create a MenuItem with the given group and the row
        // position as id. The item has an empty title.
        activity.onContextItemSelected(new PopupMenu(activity, row(activity, position)).getMenu().add(group, position, 0, ""));
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is not VISIBLE reads as "" whatever text it holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsTracksAndPlaysARow() {
        Host host = Host.install();
        Radio251129 screen = Radio251124Test.launch(host, Radio251129.class);
        assertEquals("Radio 251129", screen.getSupportActionBar().getTitle());
        row(screen, 1).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // The playing item is checked by its uri, which is a URL on localhost port 8000.
        assertEquals("http://localhost:8000/251129_morning.wav", service.getCurrentItem().uri);
        assertEquals("Morning tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void indicatorsCycle() {
        Host host = Host.install();
        Radio251129 screen = Radio251124Test.launch(host, Radio251129.class);
        row(screen, 1).performClick();
        host.pump();
        ScreenDriver.assertIndicatorsCycle(host, screen);
    }

    // The bundled asset's tags come back through Radio251129_TrackInfoReceiver, which shows the item's own title.
    @Test
    public void assetTrackInfoComesThroughItsHelper() {
        Host host = Host.install();
        Radio251129 screen = Radio251124Test.launch(host, Radio251129.class);
        // Row 3's menu entry is chosen with group 6. The dialog is read after a single pump, not
        // with trackInfo's repeated waits.
        choose(screen, 6, 3);
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Station jingle", text(dialog, R.id.title_text));
        assertEquals("The jingle bundled with the app", text(dialog, R.id.description_text));
        // The shoutcast field must be hidden for the bundled asset.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }
}

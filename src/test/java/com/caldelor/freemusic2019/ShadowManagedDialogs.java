package com.caldelor.freemusic2019;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper (robolectric.properties): an activity's managed dialogs work as on a device. Robolectric's own
 * ShadowActivity calls onPrepareDialog only when it creates a dialog, removeDialog there does not dismiss it, and
 * its dialogs are not saved and restored with the activity; here Android's own showDialog, dismissDialog and
 * removeDialog run.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}

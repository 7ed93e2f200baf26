package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio251135's own ways, through TrackInfoReceiver and TrackInfoDownloadListener: see ScreenJobsTest.
 * Its list is expanded by its manager.
 */
public class Radio251135Test extends ScreenJobsTest<Radio251135> {
    public Radio251135Test() {
        super(Radio251135.class);
    }

    @Override
    protected ScreenDriver<Radio251135> open() throws Exception {
        ScreenDriver.saveExpanded("Radio251135");
        return super.open();
    }

    // Here an asset it cannot open is told of with a toast.
    @Override
    @Test
    public void aMissingAssetStillShowsItsItem() throws Exception {
        ScreenDriver<Radio251135> s = open();
        s.item(3).uri = "missing.wav";
        s.context(3, 6);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
    }
}

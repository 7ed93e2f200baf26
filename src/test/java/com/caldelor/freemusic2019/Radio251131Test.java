package com.caldelor.freemusic2019;

/** Radio251131's own ways, through Radio251131_TrackInfoReceiver and Radio251131_TrackInfoDownloadListener: see ScreenJobsTest. */
public class Radio251131Test extends ScreenJobsTest<Radio251131> {
    public Radio251131Test() {
        super(Radio251131.class);
    }

    // The list as the manager saved it on an earlier run.
    @Override
    protected ScreenDriver<Radio251131> open() throws Exception {
        ScreenDriver.saveExpanded("Radio251131");
        return super.open();
    }
}

package com.caldelor.freemusic2019;

/** Radio251136's own ways, through Radio251136_TrackInfoReceiver and Radio251136_TrackInfoDownloadListener: see ScreenJobsTest. */
public class Radio251136Test extends ScreenJobsTest<Radio251136> {
    public Radio251136Test() {
        super(Radio251136.class);
    }
}

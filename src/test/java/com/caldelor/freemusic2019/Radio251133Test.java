package com.caldelor.freemusic2019;

/** Radio251133's own ways, through its track-info callback and Radio251133_TrackInfoDownloadListener: see ScreenJobsTest. */
public class Radio251133Test extends ScreenJobsTest<Radio251133> {
    public Radio251133Test() {
        super(Radio251133.class);
    }
}

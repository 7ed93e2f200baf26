package com.caldelor.freemusic2019;

/** Radio251132's own ways, through its FileTrackCallback and TrackInfoResultCallback: see ScreenJobsTest. */
public class Radio251132Test extends ScreenJobsTest<Radio251132> {
    public Radio251132Test() {
        super(Radio251132.class);
    }
}

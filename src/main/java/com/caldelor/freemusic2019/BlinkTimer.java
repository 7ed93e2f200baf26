package com.caldelor.freemusic2019;

/**
 * Calls its tick on the main thread at a steady pace between start() and stop(). (API skeleton: issue 6.)
 */
public class BlinkTimer {
    public BlinkTimer(Runnable tick) { throw new UnsupportedOperationException(); }

    public void start() { throw new UnsupportedOperationException(); }

    public void stop() { throw new UnsupportedOperationException(); }
}

package com.caldelor.freemusic2019;

/**
 * Hands out fresh notification and request codes. (API skeleton: issue 6 completes it.)
 */
public class NotificationIds {
    public static int next() { throw new UnsupportedOperationException(); }
}

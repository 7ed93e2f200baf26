package com.caldelor.freemusic2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh notification and request codes.
 */
public class NotificationIds {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int next() {
        return nextId.getAndIncrement();
    }
}

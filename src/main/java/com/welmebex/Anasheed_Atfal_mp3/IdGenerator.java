/*
 * Hands out increasing ints starting at 1, atomically across threads, for use as PendingIntent
 * request codes.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes for PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}

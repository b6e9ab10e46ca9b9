package com.gallefen.safare.net;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique while the process runs, such as PendingIntent request codes.
 */
public final class IdGenerator {
    /**
     * Starts at 1; after Integer.MAX_VALUE the next id wraps to Integer.MIN_VALUE.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}

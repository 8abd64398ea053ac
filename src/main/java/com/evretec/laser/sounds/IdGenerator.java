package com.evretec.laser.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique ids, for example request codes that keep PendingIntents apart.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}

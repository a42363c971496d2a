package dev.alrarex.server;

import java.util.function.LongSupplier;

/**
 * Measures how long it has been since the last {@link #busy} call, against a
 * clock the caller supplies.
 */
final class IdleTimer {

    private final LongSupplier clock;
    /**
     * Volatile so a busy() call on one thread is seen by idleNanos() on another.
     */
    private volatile long lastBusyNanos;

    IdleTimer(LongSupplier clock) {
        this.clock = clock;
        // Idle time counts from construction until the first busy() call.
        this.lastBusyNanos = clock.getAsLong();
    }

    void busy() {
        lastBusyNanos = clock.getAsLong();
    }

    long idleNanos() {
        return clock.getAsLong() - lastBusyNanos;
    }
}

/*
 * Keeps a process-wide count of finished resource reloads in an atomic counter, so any thread can
 * increment or read it.
 */
package dev.alrarex.client;

import java.util.concurrent.atomic.AtomicInteger;

/// Counts finished resource reloads.
public final class ResourceReloads {
    private static final AtomicInteger FINISHED = new AtomicInteger();

    private ResourceReloads() {
    }

    public static void finished() {
        FINISHED.incrementAndGet();
    }

    public static int count() {
        return FINISHED.get();
    }
}

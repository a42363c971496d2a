package dev.alrarex.render.vitrail;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pack epoch: a process-wide revision that advances when the pack behind our
 * pipelines changes or the far-terrain switch flips.
 */
final class PackEpoch {

    private static final String PACK_PIPELINES = "pipeline/pack/";
    /**
     * Atomic, so advances from several threads are all counted.
     */
    private static final AtomicInteger EPOCH = new AtomicInteger();
    private static volatile String lastLoad = "";

    private PackEpoch() {}

    /** The current epoch. */
    static int current() {
        return EPOCH.get();
    }

    /** Advances the epoch. */
    static void changed() {
        EPOCH.incrementAndGet();
    }

    /** Advances the epoch when a compiled pack pipeline belongs to a load other than the
     *  last one seen. Returns whether the epoch advanced. */
    static boolean observePipeline(String path) {
        String load = loadOf(path);
        // Compared only against the last load, so loads A, B, A advance the epoch three times.
        if (load == null || load.equals(lastLoad)) return false;
        lastLoad = load;
        changed();
        return true;
    }

    /** The load component of a pack pipeline path ({@code pipeline/pack/<load>/...}),
     *  or null for a path outside it or without a component after the load. */
    static String loadOf(String path) {
        if (path == null || !path.startsWith(PACK_PIPELINES)) return null;
        // E.g. "pipeline/pack/abc/main.json" gives "abc"; "pipeline/pack/abc" gives null.
        int end = path.indexOf('/', PACK_PIPELINES.length());
        return end < 0 ? null : path.substring(PACK_PIPELINES.length(), end);
    }

    /** Test-only: back to the boot state. */
    static void resetForTests() {
        lastLoad = "";
        EPOCH.set(0);
    }
}

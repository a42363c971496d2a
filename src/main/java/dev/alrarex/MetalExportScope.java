package dev.alrarex;

import java.util.function.Supplier;

/**
 * A per-thread depth counter marking the spans in which allocations are made for Metal export.
 */
public final class MetalExportScope {
    /**
     * A one-element array lets the count change in place without calling set on the ThreadLocal.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private MetalExportScope() {
    }

    /**
     * Whether the current thread is inside {@link #around}: a plain thread-local read.
     */
    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    /** Runs the allocation with the current thread marked active; calls may nest. */
    public static <T> T around(Supplier<T> allocation) {
        int[] depth = DEPTH.get();
        depth[0]++;
        try {
            return allocation.get();
        } finally {
            depth[0]--;
        }
    }
}

package dev.alrarex.client;

/**
 * LOD state shared with other integration layers outside the renderer.
 */
public final class LodStatus {
    /**
     * Volatile so reads on other threads see the latest write without locking; it is false until
     * set.
     */
    private static volatile boolean fullCoverage;

    /** Memory-limited radius in chunks; -1 until set. */
    private static volatile int memoryLimitedRadiusChunks = -1;

    private LodStatus() {}

    public static boolean fullCoverage() {
        return fullCoverage;
    }

    static void setFullCoverage(boolean value) {
        fullCoverage = value;
    }

    public static int memoryLimitedRadiusChunks() {
        return memoryLimitedRadiusChunks;
    }

    /**
     * Any value is stored as given; -1 still reads as unset.
     */
    static void setMemoryLimitedRadiusChunks(int chunks) {
        memoryLimitedRadiusChunks = chunks;
    }
}

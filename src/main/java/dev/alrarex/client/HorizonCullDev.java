package dev.alrarex.client;

/**
 * Developer control for horizon culling, not a user-facing setting: a switch that forces the cull off,
 * and the counts of the last cull for the benchmark.
 */
final class HorizonCullDev {
    private HorizonCullDev() {}

    /**
     * Volatile, so a read on any thread sees the last write.
     */
    private static volatile boolean forcedOff;

    private static volatile int lastSelected;
    private static volatile int lastHidden;

    static boolean forcedOff() {
        return forcedOff;
    }

    static void forceOff(boolean off) {
        forcedOff = off;
    }

    /** Records how the last cull divided the field, for the benchmark's finish line. */
    static void publish(int selected, int hidden) {
        // The two counts are stored one after the other, so a reader may see one updated before
        // the other.
        lastSelected = selected;
        lastHidden = hidden;
    }

    static int lastSelected() {
        return lastSelected;
    }

    static int lastHidden() {
        return lastHidden;
    }
}

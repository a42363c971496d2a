package dev.alrarex.dev;

import java.util.List;

/**
 * One condition the benchmark warm-up waits for, checked every client frame while warming up.
 * A condition with a patience is waived once the required ones (patience 0) have held that long.
 */
public interface BenchReadiness {
    /** The condition's name in the warm-up log and report. */
    String name();

    /** The condition now. */
    Status check();

    /** Seconds the warm-up waits for this condition once the required ones hold; 0 = required. */
    default int patienceSeconds() {
        return 0;
    }

    /** Adds a condition to every later warm-up. */
    static void register(BenchReadiness readiness) {
        BenchReadinessRegistry.register(readiness);
    }

    /** The conditions registered so far, in registration order. */
    static List<BenchReadiness> registered() {
        return BenchReadinessRegistry.all();
    }

    /** Whether a condition holds, with a short account of why. */
    record Status(boolean ready, String detail) {
        public static Status ready(String detail) {
            return new Status(true, detail);
        }

        public static Status waiting(String detail) {
            return new Status(false, detail);
        }
    }
}

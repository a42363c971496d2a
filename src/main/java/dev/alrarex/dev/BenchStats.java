package dev.alrarex.dev;

import java.util.List;
import java.util.Map;

/**
 * A source of named figures for the benchmark report: each registered provider's snapshot is
 * taken at the end of every measurement window and lands under its name in {@code extra}.
 */
public interface BenchStats {
    /** The provider's key in the report; unique among registered providers. */
    String name();

    /** The figures at this moment. */
    Map<String, Object> snapshot();

    /** Registers a provider; a second provider of the same name throws IllegalArgumentException. */
    static void register(BenchStats stats) {
        BenchStatsRegistry.register(stats);
    }

    /** The providers registered so far, in registration order. */
    static List<BenchStats> registered() {
        return BenchStatsRegistry.all();
    }
}

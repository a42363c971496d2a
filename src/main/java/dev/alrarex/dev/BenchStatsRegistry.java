package dev.alrarex.dev;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of {@link BenchStats} providers in dev. Provider names must be unique; every provider's
 * snapshot can be collected into a single map keyed by provider name.
 */
final class BenchStatsRegistry {

    /**
     * Copy-on-write lets all() and register() iterate without locking; each iteration sees a fixed
     * snapshot and never throws ConcurrentModificationException.
     */
    private static final List<BenchStats> PROVIDERS = new CopyOnWriteArrayList<>();

    private BenchStatsRegistry() {
    }

    static void register(BenchStats stats) {
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(stats.name(), "stats.name()");
        for (BenchStats existing : PROVIDERS) {
            if (existing.name().equals(stats.name())) {
                throw new IllegalArgumentException("BenchStats '" + stats.name() + "' is already registered");
            }
        }
        PROVIDERS.add(stats);
    }

    static List<BenchStats> all() {
        // Unmodifiable copy; providers registered later do not appear in it.
        return List.copyOf(PROVIDERS);
    }

    /** Builds the {@code extra} map for a bench result: one entry per provider, keyed by its name. */
    static Map<String, Object> snapshotAll(List<BenchStats> providers) {
        Map<String, Object> extra = new LinkedHashMap<>();
        for (BenchStats provider : providers) {
            try {
                Map<String, Object> values = provider.snapshot();
                // A null snapshot becomes an empty map so every provider still gets an entry, in
                // list order.
                extra.put(provider.name(), values == null ? Map.of() : values);
            } catch (RuntimeException error) {
                // A provider blowing up must not lose the rest of the bench result. Surface the failure inline.
                extra.put(provider.name(), Map.of("error", String.valueOf(error)));
            }
        }
        return extra;
    }

    /** Test-only reset. */
    static void clearForTests() {
        PROVIDERS.clear();
    }
}

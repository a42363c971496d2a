package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Ranks requests by view need and by benefit over already-resident cover.
 */
final class RequestRanking {
    /**
     * Lower bound on the distance used in the benefit metric.
     */
    private static final double MIN_BENEFIT_DISTANCE = 16.0;

    /**
     * Moves hidden cover beneath every visible request while preserving its relative order.
     */
    private static final double HIDDEN_COVER_OFFSET = 1.0e9;

    /**
     * Each rank call stores its result in urgency and priority, to be read through the accessors
     * before the next call.
     */
    private final Residency residency;
    /**
     * Cover levels are reused until beginCall, so residency changes between calls in one round are
     * not seen.
     */
    private final CoverMemo coverMemo = new CoverMemo();
    private RequestQueue.Urgency urgency;
    private double priority;

    RequestRanking(Residency residency) {
        this.residency = residency;
    }

    /**
     * Starts a new set of per-request cover lookups.
     */
    void beginCall() {
        coverMemo.clear();
    }

    RequestQueue.Urgency urgency() {
        return urgency;
    }

    double priority() {
        return priority;
    }

    /**
     * Ranks every request as cover by the given priority.
     */
    <T> Ranker<T> byPriority(Function<? super T, TileKey> keyOf, ToDoubleFunction<? super T> priorityOf) {
        return request -> {
            double priority = priorityOf.applyAsDouble(request);
            if (Double.isNaN(priority)) {
                throw new IllegalArgumentException("Priority is NaN for " + keyOf.apply(request));
            }
            urgency = RequestQueue.Urgency.COVER;
            this.priority = priority;
        };
    }

    /**
     * Requests without resident cover rank as cover by distance, hidden ones after every visible one.
     * Covered requests rank by negated benefit, so the largest benefit comes first.
     */
    <T> Ranker<T> byView(Function<? super T, TileKey> keyOf, ToDoubleFunction<? super T> distanceOf,
                         Predicate<? super T> visibleOf) {
        return request -> {
            TileKey key = keyOf.apply(request);
            double distance = distanceOf.applyAsDouble(request);
            if (Double.isNaN(distance)) {
                throw new IllegalArgumentException("Distance is NaN for " + key);
            }
            boolean visible = visibleOf.test(request);
            // The search starts at the parent, so a resident tile does not count as its own cover.
            int coverLevel = coverLevel(TileKey.parentPacked(key.pack()));
            if (coverLevel < 0) {
                urgency = RequestQueue.Urgency.COVER;
                // A visible request at distance 10 gets 10; a hidden one at distance 5 gets 1e9+5,
                // so every visible request sorts first while hidden ones keep their distance
                // order.
                priority = visible ? distance : distance + HIDDEN_COVER_OFFSET;
            } else {
                urgency = visible ? RequestQueue.Urgency.VISIBLE : RequestQueue.Urgency.HIDDEN;
                // Negated because the queue takes smaller priorities first.
                priority = -benefit(coverLevel, distance);
            }
        };
    }

    /**
     * Benefit of refining cover at {@code coverLevel}: grows with the cover's level, shrinks with distance.
     */
    static double benefit(int coverLevel, double distance) {
        // Cover at level 4 gives 16/16 = 1.0 at distance 8 (clamped to 16) and 16/64 = 0.25 at
        // distance 64. Zero or negative distances also clamp to 16.
        return (1 << coverLevel) / Math.max(distance, MIN_BENEFIT_DISTANCE);
    }

    /**
     * Level of the nearest resident tile among the packed key and its ancestors, or -1 when none is resident.
     */
    private int coverLevel(long packed) {
        // A packed value of -1 ends the ancestor walk with no cover.
        if (packed == TileKey.NO_PACKED_PARENT) {
            return -1;
        }
        int known = coverMemo.get(packed);
        // Integer.MIN_VALUE means not yet known. The answer -1 is also memoized, so uncovered
        // chains are not walked again.
        if (known != Integer.MIN_VALUE) {
            return known;
        }
        int level = residency.containsPacked(packed)
                ? TileKey.packedLevel(packed)
                : coverLevel(TileKey.parentPacked(packed));
        // Every ancestor on the walk is memoized, so sibling requests reuse it.
        coverMemo.put(packed, level);
        return level;
    }

    interface Ranker<T> {
        void rank(T request);
    }
}

package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The per-tile generation map. Generations come from one growing counter; entries can be swept
 * in bounded batches and dropped when their observed generation is still current.
 */
final class Generations {
    private final ConcurrentHashMap<TileKey, Long> generations = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private final KeyCursor<TileKey, Long> cursor = new KeyCursor<>(generations);

    /** The live generation for a key; an untracked key is generation 0. */
    long current(TileKey key) {
        Long generation = generations.get(key);
        // Generation 0 is never minted, because the counter starts at 1 via incrementAndGet.
        return generation == null ? 0L : generation;
    }

    /** Mints a fresh generation and stamps the key with it. */
    long bump(TileKey key) {
        // One counter serves every key, so each bump is larger than any earlier generation of any
        // key. merge keeps the larger of the stored and the new one.
        long generation = counter.incrementAndGet();
        generations.merge(key, generation, Long::max);
        return generation;
    }

    int size() {
        return generations.size();
    }

    /** Reads the next bounded batch of entries for a sweep; removes nothing. */
    List<Map.Entry<TileKey, Long>> nextSweepBatch(int max) {
        return cursor.next(max);
    }

    /** Drops one entry only if the observed generation is still current. */
    boolean forget(TileKey key, long observed) {
        // A conditional remove: if the key was bumped after the sweep read it, the entry survives.
        // The boxed value is compared with equals.
        return generations.remove(key, observed);
    }
}

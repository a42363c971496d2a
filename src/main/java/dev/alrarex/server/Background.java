/*
 * Wraps an import producer and a generation producer behind one BackgroundProducer and adds
 * rebuilds of tiles whose chunks were saved. next claims a key and records in inFlight which
 * origin claimed it. produce and completed look that origin up to send the call to the right
 * producer or to a saved-chunk rebuild, so a key cannot be claimed again until completed has run
 * for it. Chunk-save notifications arrive as packed longs in a shared queue and become tile keys
 * in the dirty set. A rebuild that is not stored goes back into that set with a one-second delay.
 */
package dev.alrarex.server;

import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.source.TileAssembler;
import dev.alrarex.lod.store.TileStore;
import dev.alrarex.lod.stream.BackgroundProducer;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/// Runs the producers one at a time: save rebuilds first, then imports, then optional generation. Waiting requests hold back
/// generation, and imports and generation back off while the server itself is busy with chunks.
final class Background implements BackgroundProducer {
    private final BackgroundProducer importer, generation;
    private final BooleanSupplier serverBusy, requestsWaiting;
    /**
     * Counts calls to next that stopped at the server-busy check; it is only incremented inside
     * the synchronized next.
     */
    private volatile long heldByServer;
    private final Queue<Long> saves;
    private final Set<TileKey> dirty = ConcurrentHashMap.newKeySet();
    /**
     * GENERATED_SAVE marks a save rebuild that rebuild handed to generation because the stored
     * tile was generated terrain.
     */
    private enum Origin { SAVE, GENERATED_SAVE, IMPORT, GENERATION }
    private final Map<TileKey, Origin> inFlight = new ConcurrentHashMap<>();
    /**
     * Earliest System.nanoTime at which a failed save rebuild may be claimed again.
     */
    private final Map<TileKey, Long> retrySaves = new ConcurrentHashMap<>();
    private final SavedTiles saved;
    private final TileStore store;
    private final AtomicLong rebuilt = new AtomicLong();

    Background(BackgroundProducer importer, BackgroundProducer generation, BooleanSupplier serverBusy,
            BooleanSupplier requestsWaiting, Queue<Long> saves, SavedTiles saved, TileStore store) {
        this.requestsWaiting = requestsWaiting;
        this.importer = importer;
        this.generation = generation;
        this.serverBusy = serverBusy;
        this.saves = saves;
        this.saved = saved;
        this.store = store;
    }

    @Override public synchronized TileKey next () {
        drainSaves();
        long now = System.nanoTime();
        // A key without a retry entry defaults to now, so the difference is zero and it is claimed
        // at once. Comparing by subtraction stays correct if nanoTime wraps. Keys already in
        // flight are skipped, so one tile is never rebuilt twice at once.
        for (TileKey key : dirty) if (!inFlight.containsKey(key) && now - retrySaves.getOrDefault(key, now) >= 0) {
            dirty.remove(key);
            retrySaves.remove(key);
            inFlight.put(key, Origin.SAVE);
            return key;
        }
        // Save rebuilds come before this check, so a busy server delays only imports and
        // generation.
        if (serverBusy.getAsBoolean()) { heldByServer++; return null; }
        TileKey key = reserve(importer, Origin.IMPORT);
        if (key != null) return key;
        // Waiting client requests hold back generation only; imports have already had their turn
        // above.
        if (requestsWaiting.getAsBoolean()) return null;
        return reserve(generation, Origin.GENERATION);
    }

    private TileKey reserve (BackgroundProducer producer, Origin origin) {
        TileKey key = producer == null ? null : producer.next();
        if (key == null) return null;
        // putIfAbsent claims the key atomically against the other origins.
        if (inFlight.putIfAbsent(key, origin) == null) return key;
        // The key is already in flight from another origin; hand it back to the producer as not stored.
        producer.completed(key, false);
        return null;
    }

    @Override public BackgroundProducer.Produced produce (TileKey key) {
        Origin origin = inFlight.get(key);
        if (origin == Origin.SAVE) return rebuild(key);
        if (origin == Origin.GENERATION) return generation.produce(key);
        return origin == Origin.IMPORT ? importer.produce(key) : null;
    }

    @Override public void completed (TileKey key, boolean stored) {
        Origin origin = inFlight.get(key);
        try {
            if (origin == Origin.IMPORT) importer.completed(key, stored);
            // Saves rebuilt over generated terrain were produced by generation, so it is told about them too.
            if (origin == Origin.GENERATION || origin == Origin.GENERATED_SAVE) generation.completed(key, stored);
            if ((origin == Origin.SAVE || origin == Origin.GENERATED_SAVE) && !stored) {
                retrySaves.put(key, System.nanoTime() + 1_000_000_000L);
                dirty.add(key);
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to the origin read
            // above.
            if (origin != null) inFlight.remove(key, origin);
        }
    }

    private BackgroundProducer.Produced rebuild (TileKey key) {
        rebuilt.incrementAndGet();
        boolean overGenerated = generation != null
                && store.readParts(key).map(GenerationProducer::generated).orElse(false);
        if (overGenerated) {
            // Switching the origin makes completed notify generation and still schedule a retry if
            // the tile is not stored.
            inFlight.replace(key, Origin.SAVE, Origin.GENERATED_SAVE);
            return generation.produce(key);
        }
        // With no saved-tile builder, or when build returns null, nothing is produced.
        SavedTiles.WithParts built = saved == null ? null : saved.build(key, 0L);
        return built == null ? null : new BackgroundProducer.Produced(built.tile(), built.parts());
    }

    long rebuilt () { return rebuilt.get(); }
    @Override public double progress () {
        // Generation progress wins; otherwise import progress; NaN when neither producer exists.
        return generation != null ? generation.progress()
                : importer == null ? Double.NaN : importer.progress();
    }
    long heldByServer () { return heldByServer; }

    private void drainSaves () {
        Long packed;
        while (saves != null && (packed = saves.poll()) != null)
            dirty.add(TileAssembler.tileOf((int)(packed >> 32), (int)(long)packed));
    }
}

/*
 * Runs a LodWorld end to end on two worker threads. It requests one tile, waits for the mesh a
 * worker hands back, then invalidates the tile and waits for the rebuilt mesh. The producer counts
 * how often each key was built and puts that count into the tile's minY, so a mesh's originY shows
 * which build it came from. Errors reported by the world are collected, and the test requires that
 * list to be empty.
 */
package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileDownsampler;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.TileMesher;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.MemoryTileStore;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LodWorldTest {
    private static final TileKey KEY = new TileKey(1, 3, -2);

    /**
     * Counts builds per key across worker threads. The key's entry is created on its first build.
     */
    private final ConcurrentHashMap<TileKey, AtomicInteger> builds = new ConcurrentHashMap<>();
    /**
     * Receives the message of each error the world reports to its error sink.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /** A flat tile whose minY records how many times the key was built. */
    private ColumnTile flat(TileKey key, long generation) {
        // The first build gives minY -64 + 1 = -63, and the second gives -62.
        int build = builds.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        Arrays.fill(surface, (short) 70);
        Arrays.fill(water, ColumnTile.NO_WATER);
        int[] colors = new int[ColumnTile.CELLS];
        Arrays.fill(colors, 0xFF79C05A);
        byte[] light = new byte[ColumnTile.CELLS];
        Arrays.fill(light, (byte) 15);
        return new ColumnTile(key, -64 + build, surface, water, colors, new int[ColumnTile.CELLS],
                new byte[ColumnTile.CELLS], light, TileSource.EXACT, generation);
    }

    /**
     * Combines an 8192-entry memory store, the counting producer, TileDownsampler as the combiner
     * and a separate TileMesher for each worker.
     */
    private LodWorld world() {
        return LodWorld.builder()
                .store(new MemoryTileStore(8192))
                .producer(this::flat)
                .combiner(TileDownsampler::downsample)
                .mesherPerWorker(() -> new TileMesher()::mesh)
                .errorSink((message, error) -> errors.add(message))
                .workers(2)
                .threadNamePrefix("lod test ")
                .build();
    }

    /**
     * Polls drainReady every 5 ms for up to 10 s (10 000 000 000 ns), with Long.MAX_VALUE as both
     * arguments. It then requires exactly one mesh, so a second mesh drained in the same poll also
     * fails the test.
     */
    private static TileMesh next(LodWorld world) throws InterruptedException {
        List<TileMesh> drained = new ArrayList<>();
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (drained.isEmpty() && System.nanoTime() < deadline) {
            world.drainReady(Long.MAX_VALUE, Long.MAX_VALUE, drained::add);
            if (drained.isEmpty()) Thread.sleep(5);
        }
        assertEquals(1, drained.size(), "meshes drained");
        return drained.getFirst();
    }

    @Test
    void requestComesBackAsMeshedTileAndInvalidationRebuildsIt() throws InterruptedException {
        try (LodWorld world = world()) {
            assertTrue(world.request(List.of(KEY), k -> k, k -> 0.0, k -> true, 1));
            TileMesh first = next(world);
            assertEquals(KEY, first.key());
            assertEquals(world.generation(KEY), first.generation());
            assertEquals(KEY.minBlockX(), first.originX());
            // -63 is the minY of the first build, carried into the mesh origin.
            assertEquals(-63, first.originY());
            assertTrue(first.opaqueVertexCount() > 0 && first.opaqueIndexCount() > 0);
            assertTrue(world.isResident(KEY));

            // Invalidation must move the key to a new generation. markVisible then causes the
            // rebuild, and next waits for its mesh.
            world.invalidate(KEY);
            assertNotEquals(first.generation(), world.generation(KEY));
            world.markVisible(List.of(KEY), 2);
            TileMesh second = next(world);
            assertEquals(KEY, second.key());
            assertEquals(world.generation(KEY), second.generation());
            assertEquals(-62, second.originY(), "mesh of the new build");
            // Exactly two builds, so the first request was not built twice.
            assertEquals(2, builds.get(KEY).get());
        }
        assertEquals(List.of(), errors);
    }
}

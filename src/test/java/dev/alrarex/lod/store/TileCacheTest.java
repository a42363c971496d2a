/*
 * Checks TileCache, a cache that keeps writes in a pending map and later stores them in per-region
 * files under a temporary directory. Reads are served first from the pending map and then from
 * disk, and the cache's stats count pending hits, disk hits, misses, mismatches and corrupt
 * records. Each test opens a fresh cache on the same directory, so tiles persisted by one cache
 * instance are what the next one reads. The tests cover identity and format checks on region
 * headers, damage confined to a single record, and what happens when the pending map is full.
 */
package dev.alrarex.lod.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.SyntheticTiles;
import dev.alrarex.lod.TileKey;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileCacheTest {

    private static final String VERSION = "1.21.9";
    private static final String DIMENSION = "minecraft:overworld";
    /** Two tiles of one region (L2 r.-1.0), in slots 93 and 94. */
    private static final TileKey A = new TileKey(2, -3, 5);
    private static final TileKey B = new TileKey(2, -2, 5);

    @TempDir
    Path dir;

    private TileCache open(String version, String dimension) throws IOException {
        // The batch delay of 60 000 ms keeps written tiles pending during a test, so they reach
        // disk only through flush or close.
        return TileCache.open(dir, version, dimension,
                TileCache.Options.defaults().withBatchDelayMillis(60_000));
    }

    /** Writes A and B and leaves them on disk. */
    private Path persistTwo() throws IOException {
        // Closing the cache is what persists both pending writes. A is written with two parts and
        // B with none.
        try (TileCache cache = open(VERSION, DIMENSION)) {
            cache.write(SyntheticTiles.tile(A, 7), false, new long[] {11, -22});
            cache.write(SyntheticTiles.tile(B, 8), false, StoredTile.NO_PARTS);
        }
        // A and B share this level-2 region file. Callers damage its bytes directly.
        return dir.resolve("L2").resolve("r.-1.0.mvlod");
    }

    @Test
    void writtenTileIsReadBackFromPendingAndThenFromDisk() throws IOException {
        ColumnTile tile = SyntheticTiles.tile(A, 7);
        try (TileCache cache = open(VERSION, DIMENSION)) {
            // The true flag is stored, and the test expects it back as stale() after the round
            // trip through disk.
            cache.write(tile, true, new long[] {11, -22});
            // Before the flush this read is served from the pending map and counts as the one
            // pending hit. After the flush the same key is counted as a disk hit.
            assertTrue(cache.read(A).isPresent());
            cache.flush();
            StoredTile stored = cache.read(A).orElseThrow();
            assertEquals(1, cache.stats().pendingHits());
            assertEquals(1, cache.stats().diskHits());

            assertTrue(stored.stale());
            assertArrayEquals(new long[] {11, -22}, stored.parts());
            ColumnTile back = stored.tile();
            assertEquals(A, back.key());
            assertEquals(tile.minY(), back.minY());
            assertEquals(tile.source(), back.source());
            assertEquals(7, back.generation());
            // Every one of the 64 × 64 cells must survive the encoding unchanged.
            for (int slot = 0; slot < 64 * 64; slot++) {
                assertEquals(tile.surface(slot), back.surface(slot));
                assertEquals(tile.water(slot), back.water(slot));
                assertEquals(tile.surfaceColor(slot), back.surfaceColor(slot));
                assertEquals(tile.waterColor(slot), back.waterColor(slot));
                assertEquals(tile.material(slot), back.material(slot));
                assertEquals(tile.light(slot), back.light(slot));
            }
        }
        assertTrue(Files.exists(dir.resolve("L2").resolve("r.-1.0.mvlod")));
    }

    @Test
    void regionOfAnotherIdentityOrFormatVersionIsMismatch() throws IOException {
        Path region = persistTwo();
        // Each identity differs from the writer's only in version or only in dimension. A new
        // cache per identity resets the stats, so each pass expects exactly one mismatch, counted
        // as a miss too.
        for (String[] identity : new String[][] {{"1.21.10", DIMENSION}, {VERSION, "minecraft:the_nether"}}) {
            try (TileCache cache = open(identity[0], identity[1])) {
                assertTrue(cache.read(A).isEmpty());
                assertEquals(1, cache.stats().mismatched());
                assertEquals(1, cache.stats().misses());
            }
        }
        byte[] bytes = Files.readAllBytes(region);
        // Byte 5 is treated as the format-version byte. A newer version counts as a mismatch, not
        // as corruption.
        bytes[5] = RegionFormat.FORMAT_VERSION + 1;
        Files.write(region, bytes);
        try (TileCache cache = open(VERSION, DIMENSION)) {
            assertTrue(cache.read(A).isEmpty());
            assertEquals(1, cache.stats().mismatched());
            assertEquals(0, cache.stats().corrupt());
        }
    }

    @Test
    void damagedRecordIsCorruptAndSparesItsNeighbours() throws IOException {
        Path region = persistTwo();
        byte[] bytes = Files.readAllBytes(region);
        // The flipped bit lies near the end of the file, in B's record, which was written second.
        // B becomes unreadable while A in the same file still reads.
        bytes[bytes.length - 8] ^= 0x40;
        Files.write(region, bytes);
        try (TileCache cache = open(VERSION, DIMENSION)) {
            assertTrue(cache.read(B).isEmpty());
            assertTrue(cache.read(A).isPresent());
            assertEquals(1, cache.stats().corrupt());
            assertEquals(0, cache.stats().mismatched());
        }

        // For the version "1.21.9" this gives FIXED_HEADER_BYTES + 2 + 6 + 2, which is the first
        // dimension byte after two length-prefixed strings.
        int dimensionByte = RegionFormat.FIXED_HEADER_BYTES + 2 + VERSION.length() + 2;
        // The bytes still hold the flip in B's record. This second flip damages the shared header,
        // so even A can no longer be read.
        bytes[dimensionByte] ^= 0x01;
        Files.write(region, bytes);
        try (TileCache cache = open(VERSION, DIMENSION)) {
            assertTrue(cache.read(A).isEmpty());
            assertEquals(1, cache.stats().corrupt(), "a damaged header is corrupt, not another identity");
        }
    }

    @Test
    void fullPendingMapRejectsNewKeysAndMakesDiskUncertain() throws IOException {
        persistTwo();
        // With room for only two pending tiles, the level-0 keys c and d fill the map. Neither is
        // in A and B's region.
        try (TileCache cache = TileCache.open(dir, VERSION, DIMENSION,
                TileCache.Options.defaults().withBatchDelayMillis(60_000).withMaxPendingTiles(2))) {
            TileKey c = new TileKey(0, 0, 0);
            TileKey d = new TileKey(0, 1, 0);
            cache.write(SyntheticTiles.tile(c), false, StoredTile.NO_PARTS);
            cache.write(SyntheticTiles.tile(d), false, StoredTile.NO_PARTS);

            // A write for a new key and a delete of B are both rejected while the map is full.
            // markStale on B does not throw.
            assertThrows(CacheWriteRejectedException.class,
                    () -> cache.write(SyntheticTiles.tile(B, 9), false, StoredTile.NO_PARTS));
            assertThrows(CacheWriteRejectedException.class, () -> cache.delete(B));
            cache.markStale(B);
            // c is already pending, so rewriting it is accepted despite the limit.
            cache.write(SyntheticTiles.tile(c, 2), false, StoredTile.NO_PARTS);

            // A was persisted as not stale with parts {11, -22}. After the rejections it reads
            // back from disk as stale and with no parts.
            StoredTile onDisk = cache.read(A).orElseThrow();
            assertTrue(onDisk.stale());
            assertEquals(0, onDisk.parts().length);
            assertEquals(2, cache.read(c).orElseThrow().tile().generation());
            assertFalse(cache.read(c).orElseThrow().stale());
            // B still reads as generation 8 because the rejected generation-9 write never replaced
            // it.
            assertEquals(8, cache.read(B).orElseThrow().tile().generation());
        }
    }
}

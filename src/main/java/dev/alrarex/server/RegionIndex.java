package dev.alrarex.server;

import dev.alrarex.lod.TileKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which chunks of one region directory have a saved copy. Region headers are parsed on demand and
 * cached; after five seconds a cached region is checked against the file's modification time again and
 * parsed anew only when it changed.
 */
final class RegionIndex {

    /**
     * Five seconds in nanoseconds.
     */
    private static final long RECHECK_NANOS = 5_000_000_000L;

    /** modified 0 with present null marks a missing region file. */
    private record Entry(long checkedNanos, long modified, long[] present) {
    }

    private final Path directory;
    private final ConcurrentHashMap<Long, Entry> regions = new ConcurrentHashMap<>();

    RegionIndex(Path regionDirectory) {
        this.directory = regionDirectory;
    }

    /** Whether any chunk under the tile (4 << level chunks a side) has a saved copy. */
    boolean anySaved(TileKey key) {
        // Level 0 covers 4 chunks a side, and level 3 covers 32, one whole region.
        int chunks = 4 << key.level();
        int minX = key.x() * chunks, minZ = key.z() * chunks;
        int maxX = minX + chunks - 1, maxZ = minZ + chunks - 1;
        // >> 5 divides by the 32-chunk region size rounding down, also for negatives, so chunk -1
        // lies in region -1.
        for (int rz = minZ >> 5; rz <= maxZ >> 5; rz++) {
            for (int rx = minX >> 5; rx <= maxX >> 5; rx++) {
                long[] present = present(rx, rz);
                if (present == null) continue;
                // & 31 gives the chunk's place within its region, 0 to 31, also for negative
                // coordinates: -1 & 31 is 31.
                int x0 = Math.max(minX, rx << 5) & 31, x1 = Math.min(maxX, (rx << 5) + 31) & 31;
                int z0 = Math.max(minZ, rz << 5) & 31, z1 = Math.min(maxZ, (rz << 5) + 31) & 31;
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        int index = x + z * 32;
                        // 1024 chunk bits are held in 16 longs: the word is index >> 6 and the bit
                        // is index & 63.
                        if ((present[index >> 6] & (1L << (index & 63))) != 0L) return true;
                    }
                }
            }
        }
        return false;
    }

    boolean saved(int chunkX, int chunkZ) {
        long[] present = present(chunkX >> 5, chunkZ >> 5);
        if (present == null) return false;
        int index = (chunkX & 31) + (chunkZ & 31) * 32;
        return (present[index >> 6] & (1L << (index & 63))) != 0L;
    }

    /** Saved-chunk mask of one region, null when the file is missing, short or unreadable. */
    private long[] present(int regionX, int regionZ) {
        // z is masked so its sign bits do not overwrite x in the upper half.
        long id = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        long now = System.nanoTime();
        var entry = regions.get(id);
        if (entry != null) {
            // Within five seconds the cached mask, null included, is returned without touching the
            // file.
            if (now - entry.checkedNanos < RECHECK_NANOS) return entry.present;
        }
        var file = directory.resolve("r." + regionX + "." + regionZ + ".mca");
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException missing) {
            regions.put(id, new Entry(now, 0L, null)); // clears any mask of a deleted file
            return null;
        }
        if (entry != null && entry.modified == modified) {
            regions.put(id, new Entry(now, modified, entry.present)); // unchanged, keep the parse
            return entry.present;
        }
        long[] present = null;
        try (var channel = FileChannel.open(file, StandardOpenOption.READ)) {
            var table = ByteBuffer.allocate(4096);
            // A read may return fewer bytes than asked, so it loops until 4096 are read or the
            // file ends.
            while (table.hasRemaining() && channel.read(table) > 0) {}
            if (!table.hasRemaining()) { // a header shorter than 4096 bytes gives no mask
                table.flip();
                present = new long[16];
                for (int i = 0; i < 1024; i++) {
                    // There is one 4-byte header entry per chunk of the 32 × 32 region, and a
                    // nonzero entry counts as saved.
                    if (table.getInt(i * 4) != 0) present[i >> 6] |= 1L << (i & 63);
                }
            }
        } catch (IOException unreadable) {
            // An unreadable file is cached as null with its time, so it is parsed again only after
            // it changes.
            present = null;
        }
        regions.put(id, new Entry(now, modified, present));
        return present;
    }
}

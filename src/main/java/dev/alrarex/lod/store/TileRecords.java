package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.io.IOException;
import java.util.zip.Deflater;

/// The region format's record codec, exposed for use outside the store.
///
/// A record is one tile plus its parts and stale flag.
/// The format lives in [RegionFormat].
public final class TileRecords {

    // Deflater is not thread-safe, so each thread keeps its own.
    private static final ThreadLocal<Deflater> DEFLATERS = ThreadLocal.withInitial(() -> new Deflater(Deflater.DEFAULT_COMPRESSION));
    /**
     * Level 0 writes DEFLATE stored blocks. Each thread has its own because a Deflater is not
     * thread-safe.
     */
    private static final ThreadLocal<Deflater> STORED = ThreadLocal.withInitial(() -> new Deflater(Deflater.NO_COMPRESSION));

    private TileRecords() {
    }

    /// A record for the given tile and bookkeeping -- the bytes that a region file carries for one slot.
    ///
    /// @param parts the part keys the tile was built from, 255 at most
    public static byte[] encode(ColumnTile tile, boolean stale, long[] parts) {
        // Uses the calling thread's own Deflater.
        return RegionFormat.encodeRecord(tile, stale, parts, DEFLATERS.get());
    }

    /// Like [#encode], but at level 0: DEFLATE stored blocks, framed and checksummed identically.
    public static byte[] encodeStored(ColumnTile tile, boolean stale, long[] parts) {
        return RegionFormat.encodeRecord(tile, stale, parts, STORED.get());
    }

    /// Decodes one slot's record. Any damage -- truncation, a checksum mismatch, a key that does not match the slot, or a
    /// failure while decoding -- is an [IOException].
    public static StoredTile decode(byte[] record, TileKey key) throws IOException {
        try {
            return RegionFormat.decodeRecord(record, key);
        } catch (CacheFormatException error) {
            throw new IOException("tile record of " + key + ": " + error.getMessage(), error);
        } catch (RuntimeException error) {
            throw new IOException("tile record of " + key + " is damaged: " + error, error);
        }
    }
}

package dev.alrarex.lod.store;

import dev.alrarex.lod.ColumnTile;

import java.util.Objects;

/// One stored tile plus the parts it was built from and whether it has been marked stale.
///
/// @param parts the part keys the tile was built from; [#NO_PARTS] when there are none
public record StoredTile(ColumnTile tile, boolean stale, long[] parts) {

    /**
     * One shared empty array for every tile without parts.
     */
    public static final long[] NO_PARTS = new long[0];

    /// The most part keys a tile may carry, enforced at the constructor to match the record format's one-byte count.
    public static final int MAX_PARTS = 255;

    public StoredTile {
        Objects.requireNonNull(tile, "tile");
        Objects.requireNonNull(parts, "parts");
        // 255 is the largest count the record format's one unsigned byte can hold.
        if (parts.length > MAX_PARTS) {
            throw new IllegalArgumentException("Too many parts: " + parts.length);
        }
    }

    /// This tile flagged stale; returns itself if it already is.
    public StoredTile asStale() {
        // Returning this for an already stale tile leaves the stored object unchanged.
        return stale ? this : new StoredTile(tile, true, parts);
    }
}

/*
 * Packages one meshed tile for sending. of encodes the tile once with TileRecords and computes a
 * 64-bit content hash over each column's surface, water, ground, walls and tops, then the beams,
 * middle bands and ceiling. carrier wraps the encoded bytes in a TileMesh with empty buffers so
 * the scheduler can queue it. A consumer can match the carrier back to its Built by key and
 * generation.
 */
package dev.alrarex.server;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.LookTiles;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.TileSource;
import dev.alrarex.lod.store.StoredTile;
import dev.alrarex.lod.store.TileRecords;

import java.nio.ByteBuffer;

/// One server tile ready to be sent: its encoded record and a content hash.
record Built (TileKey key, long generation, byte[] record, long hash, boolean provisional,
        int[] handles, TileSource source) {
    static Built of (ColumnTile tile, boolean provisional) {
        // Encoding happens once here, so record(int) gives the same bytes to every caller.
        byte[] record = TileRecords.encode(tile, false, StoredTile.NO_PARTS);
        return new Built(tile.key(), tile.generation(), record, hash(tile), provisional, LookTiles.handles(tile),
                tile.source());
    }

    /// The same pre-encoded record is returned for every version.
    byte[] record (int recordVersion) { return record; }

    /// Wraps the record in a mesh so the scheduler can carry it to the ready queue.
    TileMesh carrier () {
        // ByteBuffer.wrap shares the array without copying, so the record bytes must not change
        // after building.
        return new TileMesh(key, generation, 0, 0, 0, ByteBuffer.wrap(record),
                EMPTY, 0, EMPTY, EMPTY, 0);
    }

    /**
     * One zero-length buffer is reused for every unused mesh buffer.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    static long hash (ColumnTile tile) {
        // XORing the level into the seed makes identical content at different levels start from
        // different states.
        long entropy = 0x9e3779b97f4a7c15L ^ tile.key().level();

        // Each column folds two words. The first packs surface and water heights (16 bits each)
        // with material and light (8 bits each) into bits 0 to 47. The second holds surface color
        // in the high half and water color in the low half.
        for (int column = 0; column < ColumnTile.CELLS; column++) {
            entropy = mix(entropy ^ (tile.surface(column) & 0xffffL
                    | (tile.water(column) & 0xffffL) << 16
                    | (tile.material(column) & 0xffL) << 32
                    | (long)(tile.light(column) & 0xff) << 40));
            entropy = mix(entropy ^ ((long)tile.surfaceColor(column) << 32
                    | (long)tile.waterColor(column) & 0xffffffffL));
            // Ground fields count only when the tile has runs and the column has a gap. Each
            // optional section XORs its own constant, so equal packed words from different
            // sections mix differently.
            if (tile.runs() != null && tile.bottom(column) != ColumnTile.NO_GAP) {
                entropy = mix(entropy ^ (tile.bottom(column) & 0xffffL
                        | (tile.ground(column) & 0xffffL) << 16
                        | (tile.groundMaterial(column) & 0xffL) << 32
                        | (long)(tile.groundLight(column) & 0xff) << 40)
                        ^ 0x5851f42d4c957f2dL);
                entropy = mix(entropy ^ (long)tile.groundColor(column) & 0xffffffffL);
            }
            ColumnTile.Walls walls = tile.walls();
            if (walls != null && walls.has(column)) {
                entropy = mix(entropy ^ ((long)walls.sideColor()[column] << 32
                        | (long)walls.subColor()[column] & 0xffffffffL)
                        ^ 0x2545f4914f6cdd1dL);
                entropy = mix(entropy ^ ((long)walls.rockColor()[column] & 0xffffffffL
                        | (long)(walls.subDepth()[column] & 0xff) << 32
                        | (long)(walls.rockDepth()[column] & 0xff) << 40
                        | (long)(walls.subMaterial()[column] & 0xff) << 48
                        | (long)(walls.rockMaterial()[column] & 0xff) << 56));
            }
            ColumnTile.Tops tops = tile.tops();
            if (tops != null && tops.has(column)) {
                // Tops carry the column index in bits 40 and up, so the same color in two columns
                // changes the hash differently.
                entropy = mix(entropy ^ ((long)tops.color()[column] & 0xffffffffL
                        | (long)column << 40)
                        ^ 0x1f83d9abfb41bd6bL);
            }
        }
        entropy = tile.beams().mixInto(entropy);
        ColumnTile.Middles middles = tile.middles();
        if (middles != null) for (int column = 0; column < ColumnTile.CELLS; column++) {
            // A column's bands are indices first through first+count-1 in the shared arrays; with
            // first 5 and count 2, bands 5 and 6 are folded, each tagged with the column in bits
            // 48 and up.
            int band = middles.first(column), bands = band + middles.count(column);
            for (; band < bands; band++) {
                entropy = mix(entropy ^ (middles.top()[band] & 0xffffL
                        | (middles.bottom()[band] & 0xffffL) << 16
                        | (middles.material()[band] & 0xffL) << 32
                        | (long)(middles.light()[band] & 0xff) << 40)
                        ^ (long)column << 48 ^ 0x6a09e667f3bcc909L);
                entropy = mix(entropy ^ (long)middles.color()[band] & 0xffffffffL);
            }
        }
        ColumnTile.Ceiling ceiling = tile.ceiling();
        if (ceiling != null) for (int column = 0; column < ColumnTile.CELLS; column++) {
            // Columns without a ceiling add nothing to the hash.
            if (!ceiling.has(column)) continue;
            entropy = mix(entropy ^ (ceiling.y()[column] & 0xffffL
                    | (ceiling.material()[column] & 0xffL) << 16
                    | (long)(ceiling.light()[column] & 0xff) << 24
                    | (long)column << 32)
                    ^ 0x510e527fade682d1L);
            entropy = mix(entropy ^ (long)ceiling.color()[column] & 0xffffffffL);
        }
        // Zero is remapped to 1, so this method never returns 0.
        return entropy == 0 ? 1 : entropy;
    }

    /**
     * Two xor-shift-multiply rounds and a final xor-shift spread every input bit across the whole
     * result.
     */
    private static long mix (long value) {
        value = (value ^ value >>> 33) * 0xff51afd7ed558ccdL;
        value = (value ^ value >>> 33) * 0xc4ceb9fe1a85ec53L;
        return value ^ value >>> 33;
    }
}

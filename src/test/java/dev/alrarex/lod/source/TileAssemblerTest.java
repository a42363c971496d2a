/*
 * Checks TileAssembler.assemble on a 4 by 4 grid of chunks of flat ground at 70, where every
 * column's walls carry WALL with depth 1. A cave gap with closed ground on all sides is dropped,
 * and its walls are taken from a neighbour. A gap in the tile's westmost column keeps its bottom
 * and ground.
 */
package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TileAssemblerTest {
    private static final int WALL = 0xFF806040;

    /** A chunk of flat ground at 70 with one-block dirt walls, and a cave (60 over 50) at the given local cell, if any. */
    private static ChunkColumns chunk(int chunkX, int chunkZ, int caveCell) {
        short[] surface = new short[256];
        Arrays.fill(surface, (short) 70);
        short[] bottom = new short[256];
        short[] ground = new short[256];
        // NO_GAP in bottom and ground marks a column without a cave; only caveCell gets bottom 60
        // over ground 50, with its walls zeroed.
        Arrays.fill(bottom, ColumnTile.NO_GAP);
        Arrays.fill(ground, ColumnTile.NO_GAP);
        ChunkColumns.Walls walls = ChunkColumns.Walls.empty();
        Arrays.fill(walls.sideColor(), WALL);
        Arrays.fill(walls.subDepth(), (byte) 1);
        if (caveCell >= 0) {
            bottom[caveCell] = 60;
            ground[caveCell] = 50;
            walls.sideColor()[caveCell] = 0;
            walls.subDepth()[caveCell] = 0;
        }
        return new ChunkColumns(chunkX, chunkZ, 1L, surface, new short[256], new int[256], new int[256],
                new byte[256], new byte[256], bottom, ground, new int[256], new byte[256], new byte[256], walls);
    }

    @Test
    void dropsAnEnclosedGapAndRewallsItKeepingAGapOpenAtTheEdge() {
        List<ChunkColumns> chunks = new ArrayList<>();
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                // Chunk (1, 1) holds a cave under closed ground; chunk (0, 1) one on the tile's west edge.
                int cave = x == 1 && z == 1 ? ChunkColumns.index(8, 8) : x == 0 && z == 1 ? ChunkColumns.index(0, 14) : -1;
                chunks.add(chunk(x, z, cave));
            }
        }
        ColumnTile tile = TileAssembler.assemble(new TileKey(0, 0, 0), -64, chunks, null, 2L);

        int enclosed = ColumnTile.index(24, 24);
        int edge = ColumnTile.index(0, 30);
        // Column (24, 24) is closed on all four sides, so its gap is removed.
        assertEquals(ColumnTile.NO_GAP, tile.bottom(enclosed));
        assertEquals(60, tile.bottom(edge));
        assertEquals(50, tile.ground(edge));
        // The closed cell takes its walls from a neighbour.
        assertEquals(1, tile.walls().subDepth()[enclosed]);
        assertEquals(WALL, tile.walls().sideColor()[enclosed]);
    }
}

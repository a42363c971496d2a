/*
 * Checks that GeneratedChunks makes a level-0 tile whose 4096 one-block columns stand on the
 * generator's ocean-floor heights. Water sits at 63 only where the floor lies below 63, and every
 * other column holds ColumnTile.NO_WATER.
 */
package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedChunksTest {
    @Test
    void generatedTileStandsOnTheGeneratorsFloors(@TempDir Path world) {
        ServerLevel level = StandInWorld.overworld(world);
        GeneratedChunks generated = GeneratedChunks.forLevel(level, BlockColors.create()).orElseThrow();
        TileKey key = new TileKey(0, -4, -4);
        ColumnTile tile = generated.generate(key, 1L);
        for (int i = 0; i < 4096; i++) {
            // Row-major over 64 by 64 blocks: i % 64 steps x and i / 64 steps z.
            int x = key.minBlockX() + i % 64;
            int z = key.minBlockZ() + i / 64;
            int floor = StandInWorld.floor(level, x, z);
            assertEquals(floor, tile.surface(i), "floor at " + x + ", " + z);
            assertEquals(floor < 63 ? 63 : ColumnTile.NO_WATER, tile.water(i));
        }
    }
}

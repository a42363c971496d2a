/*
 * Checks NoiseTileSource on the seed-42 plains overworld from StandInWorld. The source must report
 * batched, and a level-0 tile must match the generator's ocean floor at every column. Columns
 * below sea level must hold water at sea level with the plains water colour. All other columns
 * must hold no water and the grass colour, and the test requires at least one column of each kind.
 */
package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoiseTileSourceTest {
    @Test
    void tileFollowsTheGeneratorsFloorsWithGrassAndSea(@TempDir Path world) {
        ServerLevel level = StandInWorld.overworld(world);
        BlockColors colors = BlockColors.create();
        NoiseTileSource source = NoiseTileSource.forLevel(level, colors).orElseThrow();
        assertTrue(source.batched());
        // TILE_X and TILE_Z are declared at the foot of the class; the chosen tile has both land
        // and sea columns.
        TileKey key = new TileKey(0, TILE_X, TILE_Z);
        ColumnTile tile = source.build(key, 7L);

        Biome plains = StandInWorld.biome(Biomes.PLAINS).value();
        int land = 0;
        int sea = 0;
        for (int i = 0; i < 4096; i++) {
            int x = key.minBlockX() + i % 64;
            int z = key.minBlockZ() + i / 64;
            int floor = StandInWorld.floor(level, x, z);
            assertEquals(floor, tile.surface(i), "floor at " + x + ", " + z);
            // A floor exactly at sea level counts as land, with no water over it.
            if (floor < level.getSeaLevel()) {
                sea++;
                assertEquals(level.getSeaLevel(), tile.water(i));
                assertEquals(colors.water(plains), tile.waterColor(i));
            } else {
                land++;
                assertEquals(ColumnTile.NO_WATER, tile.water(i));
                assertEquals(colors.surfaceColor(Blocks.GRASS_BLOCK.defaultBlockState(), plains, x, z), tile.surfaceColor(i));
            }
        }
        assertTrue(land > 0 && sea > 0, land + " land and " + sea + " sea columns");
    }

    /** A tile on the shore for seed 42. */
    private static final int TILE_X = -4;
    private static final int TILE_Z = -4;
}

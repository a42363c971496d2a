/*
 * Checks that DensityTileSource builds a nether tile straight from the generator's final density.
 * The test unpacks the density tree to reach its floor and roof height functions, then builds a
 * level-2 tile. For each of the 4096 columns it compares the surface, the surface colour, the
 * ceiling height and the ceiling colour with values computed from those two functions. It also
 * checks that only DensityTileSource, not NoiseTileSource, takes this level.
 */
package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.densityfunction.generator.HeightFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DensityTileSourceTest {
    private static final long SEED = 7L;

    @Test
    void netherTileHasTheFloorLavaAndRoofOfTheDensity(@TempDir Path world) {
        NoiseGeneratorSettings nether = NoiseGeneratorSettings.nether();
        // The stand-in nether's terrain: a floor and a roof, each a height function.
        if (!(nether.noiseRouter().finalDensity() instanceof UnaryFunction(var squeeze, BinaryFunction(var mul, var scale,
                InterpolatedFunction(BinaryFunction(var max, HeightFunction floor, HeightFunction roof), var xz, var y))))) {
            // The throw is what lets floor and roof be used after the if, since the pattern
            // variables are only in scope where the match has succeeded.
            throw new AssertionError("unexpected nether density");
        }
        ServerLevel level = StandInWorld.level(new MinecraftServer(world, StandInWorld.REGISTRIES), Level.NETHER,
                BuiltinDimensionTypes.NETHER, Biomes.CRIMSON_FOREST, nether, SEED);
        BlockColors colors = BlockColors.create();
        // NoiseTileSource declines the level, so the tile below comes from the density path alone.
        assertTrue(DensityTileSource.forLevel(level, colors).isPresent());
        assertTrue(NoiseTileSource.forLevel(level, colors).isEmpty());

        // Level 2: one column every 4 blocks, sampled at the middle of its cell.
        TileKey key = new TileKey(2, 1, 1);
        ColumnTile tile = DensityTileSource.forLevel(level, colors).orElseThrow().build(key, 1L);
        Biome crimson = StandInWorld.biome(Biomes.CRIMSON_FOREST).value();
        int lava = 0;
        for (int i = 0; i < 4096; i++) {
            // Index i runs row-major over a 64 by 64 grid with 4-block steps plus 2 to reach the
            // cell middle; for i = 65 that gives x = minBlockX + 6 and z = minBlockZ + 6.
            int x = key.minBlockX() + 2 + i % 64 * 4;
            int z = key.minBlockZ() + 2 + i / 64 * 4;
            // The floor height is rounded up to a whole block, so a floor at 31.2 gives a surface
            // of 32.
            int ground = (int) Math.ceil(floor.height(SEED, x, z));
            boolean flooded = ground < level.getSeaLevel();
            lava += flooded ? 1 : 0;
            // Ground under sea level is covered with lava up to sea level, so the surface is the
            // higher of the two heights and its colour is lava's.
            assertEquals(Math.max(ground, level.getSeaLevel()), tile.surface(i), "surface at " + x + ", " + z);
            assertEquals(colors.surfaceColor((flooded ? Blocks.LAVA : Blocks.CRIMSON_NYLIUM).defaultBlockState(), crimson, x, z),
                    tile.surfaceColor(i));
            // The roof height is floored and one is added, so a roof at 100.4 gives a ceiling y of
            // 101.
            assertEquals((int) Math.floor(roof.height(SEED, x, z)) + 1, tile.ceiling().y()[i], "roof at " + x + ", " + z);
            assertEquals(colors.surfaceColor(Blocks.NETHERRACK.defaultBlockState(), crimson, x, z), tile.ceiling().color()[i]);
        }
        // Requires both flooded and dry columns so that both colour branches were checked.
        assertTrue(lava > 0 && lava < 4096, lava + " lava columns");
    }
}

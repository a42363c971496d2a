package dev.alrarex.lod.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedChunksTest {
    @Test
    void generatedTileStandsOnTheGeneratorsFloors(@TempDir Path world) {
        ServerLevel level = StandInWorld.level(world, Level.OVERWORLD, BuiltinDimensionTypes.OVERWORLD, Biomes.PLAINS,
                NoiseGeneratorSettings.overworld(), 42L);
        GeneratedChunks generated = GeneratedChunks.forLevel(level, BlockColors.create()).orElseThrow();
        TileKey key = new TileKey(0, -4, -4);
        ColumnTile tile = generated.generate(key, 1L);
        for (int i = 0; i < 4096; i++) {
            int x = key.minBlockX() + i % 64;
            int z = key.minBlockZ() + i / 64;
            int floor = level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                    level.getChunkSource().randomState());
            assertEquals(floor, tile.surface(i), "floor at " + x + ", " + z);
            assertEquals(floor < 63 ? 63 : ColumnTile.NO_WATER, tile.water(i));
        }
    }
}

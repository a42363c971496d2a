// Stand-in for Minecraft's VanillaRegistries: the world registries built in code: biomes (climate, colours, tags) and placed features (none here).
package net.minecraft.data.registries;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import static net.minecraft.tags.BiomeTags.*;

public final class VanillaRegistries {
    private VanillaRegistries() {
    }

    /** Fresh registries; plains is biome 0, the biome new sections start with. */
    public static RegistryAccess createLookup() {
        // Minecraft's createLookup holds every code-built worldgen registry, with all vanilla
        // biomes and their generation settings and no tags until data packs bind them; here only
        // the biomes below exist, each with empty generation settings and tags fixed at
        // registration, and the placed-feature registry stays empty.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biome(biomes, Biomes.PLAINS, 0.8f, 0.4f, 0x3F76E4);
        biome(biomes, Biomes.OCEAN, 0.5f, 0.5f, 0x3F76E4, IS_OCEAN);
        biome(biomes, Biomes.DEEP_OCEAN, 0.5f, 0.5f, 0x3F76E4, IS_OCEAN, IS_DEEP_OCEAN);
        biome(biomes, Biomes.BEACH, 0.8f, 0.4f, 0x3F76E4, IS_BEACH);
        biome(biomes, Biomes.RIVER, 0.5f, 0.5f, 0x3F76E4, IS_RIVER);
        biome(biomes, Biomes.FOREST, 0.7f, 0.8f, 0x3F76E4, IS_FOREST);
        biomes.register(Biomes.DARK_FOREST, new Biome(0.7f, 0.8f, new BiomeSpecialEffects(0x3F76E4, Optional.empty(),
                Optional.empty(), Optional.empty(), BiomeSpecialEffects.GrassColorModifier.DARK_FOREST),
                BiomeGenerationSettings.EMPTY), Set.of(IS_FOREST));
        biome(biomes, Biomes.TAIGA, 0.25f, 0.8f, 0x287082, IS_TAIGA);
        biome(biomes, Biomes.SNOWY_PLAINS, 0.0f, 0.5f, 0x3D57D6);
        biome(biomes, Biomes.DESERT, 2.0f, 0.0f, 0x32A598);
        biome(biomes, Biomes.SAVANNA, 2.0f, 0.0f, 0x2C8B9C, IS_SAVANNA);
        biome(biomes, Biomes.JUNGLE, 0.95f, 0.9f, 0x14A2C5, IS_JUNGLE);
        biome(biomes, Biomes.BADLANDS, 2.0f, 0.0f, 0x4E7F81, IS_BADLANDS);
        biome(biomes, Biomes.WINDSWEPT_HILLS, 0.2f, 0.3f, 0x0E4ECF, IS_MOUNTAIN);
        biome(biomes, Biomes.NETHER_WASTES, 2.0f, 0.0f, 0x3F76E4);
        biome(biomes, Biomes.CRIMSON_FOREST, 2.0f, 0.0f, 0x3F76E4);
        biome(biomes, Biomes.WARPED_FOREST, 2.0f, 0.0f, 0x3F76E4);
        biome(biomes, Biomes.SOUL_SAND_VALLEY, 2.0f, 0.0f, 0x3F76E4);
        biome(biomes, Biomes.BASALT_DELTAS, 2.0f, 0.0f, 0x3F76E4);
        biome(biomes, Biomes.THE_END, 0.5f, 0.5f, 0x3F76E4);
        biome(biomes, Biomes.ERODED_BADLANDS, 2.0f, 0.0f, 0x497F99, IS_BADLANDS);
        biome(biomes, Biomes.WOODED_BADLANDS, 2.0f, 0.0f, 0x55809E, IS_BADLANDS);
        return RegistryAccess.of(biomes, new MappedRegistry<PlacedFeature>(Registries.PLACED_FEATURE));
    }

    @SafeVarargs
    private static void biome(MappedRegistry<Biome> biomes, ResourceKey<Biome> key, float temperature, float downfall,
            int waterColor, TagKey<Biome>... tags) {
        biomes.register(key, new Biome(temperature, downfall, BiomeSpecialEffects.water(waterColor),
                BiomeGenerationSettings.EMPTY), Set.of(tags));
    }
}

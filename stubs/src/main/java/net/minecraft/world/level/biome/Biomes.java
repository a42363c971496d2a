// Stand-in for Minecraft's Biomes: the keys of the biomes the stand-in registries hold.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only these biome keys exist in this stub; the game defines many more.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = create("plains");
    public static final ResourceKey<Biome> OCEAN = create("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = create("deep_ocean");
    public static final ResourceKey<Biome> BEACH = create("beach");
    public static final ResourceKey<Biome> RIVER = create("river");
    public static final ResourceKey<Biome> FOREST = create("forest");
    public static final ResourceKey<Biome> DARK_FOREST = create("dark_forest");
    public static final ResourceKey<Biome> TAIGA = create("taiga");
    public static final ResourceKey<Biome> SNOWY_PLAINS = create("snowy_plains");
    public static final ResourceKey<Biome> DESERT = create("desert");
    public static final ResourceKey<Biome> SAVANNA = create("savanna");
    public static final ResourceKey<Biome> JUNGLE = create("jungle");
    public static final ResourceKey<Biome> BADLANDS = create("badlands");
    public static final ResourceKey<Biome> ERODED_BADLANDS = create("eroded_badlands");
    public static final ResourceKey<Biome> WOODED_BADLANDS = create("wooded_badlands");
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = create("windswept_hills");
    public static final ResourceKey<Biome> NETHER_WASTES = create("nether_wastes");
    public static final ResourceKey<Biome> CRIMSON_FOREST = create("crimson_forest");
    public static final ResourceKey<Biome> WARPED_FOREST = create("warped_forest");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = create("soul_sand_valley");
    public static final ResourceKey<Biome> BASALT_DELTAS = create("basalt_deltas");
    public static final ResourceKey<Biome> THE_END = create("the_end");

    private Biomes() {
    }

    private static ResourceKey<Biome> create(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}

// Stand-in for Minecraft's BiomeGenerationSettings: a biome's placed features, one list per decoration step.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
}

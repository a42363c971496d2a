// Stand-in for Minecraft's PlacedFeature: a feature and where it goes, placed through a world-generation level; the
// stand-in registries hold no features, so there is no kind of feature to place.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class PlacedFeature {
    /** Places the feature for a chunk origin; true when something was placed. */
    public abstract boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}

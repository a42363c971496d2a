// Stand-in for Minecraft's PlacedFeature: a feature and where it goes, placed through a world-generation level.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class PlacedFeature {
    /** Places the feature for a chunk origin; true when something was placed. */
    @FunctionalInterface
    public interface Placement {
        boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
    }

    private final Placement placement;

    public PlacedFeature(Placement placement) {
        this.placement = placement;
    }

    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placement.place(level, generator, random, origin);
    }
}

package dev.alrarex.lod.source;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

/// The worldgen calls that depend on the game version the extractor runs
/// against, kept in one place.
final class WorldgenVersion {
    /**
     * Static calls only; there is no instance.
     */
    private WorldgenVersion() {}

    /// An uncached biome resolver over `biomes` for `random`.
    static BiomeResolver uncachedResolver(BiomeSource biomes, RandomState random) {
        return biomes.createUncachedResolver(random);
    }

    /// The default state of the orange poplar leaves block.
    static BlockState poplarLeaves() {
        return Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState();
    }
}

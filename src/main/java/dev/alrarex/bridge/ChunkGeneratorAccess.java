/*
 * Gives outside code the chunk generator's per-step feature lists, handed out as a supplier
 * through one accessor.
 */
package dev.alrarex.bridge;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;

/** Mixin-added field accessor on {@link net.minecraft.world.level.chunk.ChunkGenerator}. */
public interface ChunkGeneratorAccess {
    /**
     * Returns the supplier rather than the list, so each caller gets the list by calling get() on
     * it.
     */
    Supplier<List<FeatureSorter.StepFeatureData>> macosVoxel$featuresPerStep();
}

/*
 * Implements ChunkGeneratorAccess on every ChunkGenerator by handing out the generator's own
 * featuresPerStep supplier, so other code can reach its per-step feature data.
 */
package dev.alrarex.mixin;

import dev.alrarex.bridge.ChunkGeneratorAccess;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the generator's per-step feature data. */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin implements ChunkGeneratorAccess {
	@Shadow
	@Final
	private Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

	@Override
	public Supplier<List<FeatureSorter.StepFeatureData>> macosVoxel$featuresPerStep() {
		// Returns the supplier itself rather than its list, so the list is obtained only when the
		// caller invokes get().
		return this.featuresPerStep;
	}
}

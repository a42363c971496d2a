/*
 * Implements NoiseGeneratorAccess on NoiseBasedChunkGenerator by returning its globalFluidPicker
 * supplier, giving other code the generator's own fluid picker.
 */
package dev.alrarex.mixin;

import dev.alrarex.bridge.NoiseGeneratorAccess;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the generator's global fluid picker. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin implements NoiseGeneratorAccess {
	@Shadow
	@Final
	private Supplier<Aquifer.FluidPicker> globalFluidPicker;

	@Override
	public Supplier<Aquifer.FluidPicker> macosVoxel$globalFluidPicker() {
		// The supplier itself is returned, so callers decide when get() is invoked.
		return this.globalFluidPicker;
	}
}

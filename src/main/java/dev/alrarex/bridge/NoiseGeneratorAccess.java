package dev.alrarex.bridge;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;

/** Mixin-added field accessors on {@link net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator}. */
public interface NoiseGeneratorAccess {
    /**
     * Hands out the generator's global fluid picker through a supplier.
     */
    Supplier<Aquifer.FluidPicker> macosVoxel$globalFluidPicker();
}

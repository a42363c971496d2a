package dev.alrarex.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the seed {@link BiomeManager} uses for its zoomed biome lookup.
 */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
	/**
	 * Reads the private field named biomeZoomSeed, so this name must match the target field.
	 */
	@Accessor("biomeZoomSeed")
	long macosVoxel$biomeZoomSeed();
}

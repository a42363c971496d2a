/*
 * Reports each Sodium render region's id, together with its origin X and Z, to RefinementSections
 * every time getOrAcquireId returns. This lets section data keyed by region id be mapped back to
 * world position. The hook runs at RETURN, so it sees the final id, and @Pseudo allows the target
 * class to be absent.
 */
package dev.alrarex.mixin;

import dev.alrarex.render.refine.RefinementSections;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class SodiumRefinementRegionMixin {
	@Shadow public abstract int getOriginX();
	@Shadow public abstract int getOriginZ();

	@Inject(method = "getOrAcquireId", at = @At("RETURN"))
	private void macosVoxel$region(CallbackInfoReturnable<Integer> callback) {
		RefinementSections.region(callback.getReturnValue(), getOriginX(), getOriginZ());
	}
}

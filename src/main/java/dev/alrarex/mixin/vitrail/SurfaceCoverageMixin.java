/*
 * Passes each view returned by ColorTargets.coverage to CompleteSurfaceFrame.coverageView. It then
 * returns that same view, so callers receive it unchanged.
 */
package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.render.refine.CompleteSurfaceFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Identifies Vitrail's real coverage view without mutating coverage state. */
@Mixin(targets = "dev.vitrail.render.ColorTargets", remap = false)
public abstract class SurfaceCoverageMixin {
	@ModifyReturnValue(method = "coverage", at = @At("RETURN"))
	private GpuTextureView macosVoxel$coverageIdentity(GpuTextureView original) {
		CompleteSurfaceFrame.coverageView(original);
		return original;
	}
}

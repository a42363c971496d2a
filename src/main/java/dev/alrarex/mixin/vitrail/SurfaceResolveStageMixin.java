/*
 * Calls CompleteSurfaceFrame.resolvePack at the head of EngineStages.afterOpaqueBlocks, once per
 * call of that stage and before any of its own work.
 */
package dev.alrarex.mixin.vitrail;

import dev.alrarex.render.refine.CompleteSurfaceFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resolves the surface pack at the start of Vitrail's after-opaque-blocks stage. */
@Mixin(targets = "dev.vitrail.platform.EngineStages", remap = false)
public abstract class SurfaceResolveStageMixin {
	@Inject(method = "afterOpaqueBlocks", at = @At("HEAD"))
	private static void macosVoxel$resolveBeforeEntities(CallbackInfo ci) {
		CompleteSurfaceFrame.resolvePack();
	}
}

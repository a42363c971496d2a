/*
 * Forces DhLods.usable to return true while VitrailBridge is enabled, skipping the original check;
 * otherwise the original runs unchanged.
 */
package dev.alrarex.mixin.vitrail;

import dev.alrarex.render.vitrail.VitrailBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.vitrail.dh.DhLods", remap = false)
public abstract class DhLodsMixin {
	@Inject(method = "usable", at = @At("HEAD"), cancellable = true, remap = false)
	private static void macosVoxel$usable(CallbackInfoReturnable<Boolean> callback) {
		if (VitrailBridge.enabled()) callback.setReturnValue(true);
	}
}

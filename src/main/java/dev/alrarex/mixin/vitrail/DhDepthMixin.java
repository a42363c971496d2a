/*
 * While VitrailBridge reports enabled, short-circuits DhDepth's static queries. present and usable
 * return true, zRow returns VitrailBridge.zRow for the same vector, and renderDistanceBlocks
 * returns VitrailBridge's value. Setting a return value on a cancellable HEAD injection skips the
 * original body entirely. When disabled, every hook falls through and the original methods run.
 */
package dev.alrarex.mixin.vitrail;

import dev.alrarex.render.vitrail.VitrailBridge;

import org.joml.Vector2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.vitrail.dh.DhDepth", remap = false)
public abstract class DhDepthMixin {
	@Inject(method = "present", at = @At("HEAD"), cancellable = true, remap = false)
	private static void macosVoxel$present(CallbackInfoReturnable<Boolean> callback) {
		if (VitrailBridge.enabled()) callback.setReturnValue(true);
	}

	@Inject(method = "usable", at = @At("HEAD"), cancellable = true, remap = false)
	private static void macosVoxel$usable(CallbackInfoReturnable<Boolean> callback) {
		if (VitrailBridge.enabled()) callback.setReturnValue(true);
	}

	@Inject(method = "zRow", at = @At("HEAD"), cancellable = true, remap = false)
	private static void macosVoxel$zRow(Vector2f dest, CallbackInfoReturnable<Boolean> callback) {
		// dest is handed to VitrailBridge.zRow in place of DhDepth's own logic, which does not
		// run.
		if (VitrailBridge.enabled()) callback.setReturnValue(VitrailBridge.zRow(dest));
	}

	@Inject(method = "renderDistanceBlocks", at = @At("HEAD"), cancellable = true, remap = false)
	private static void macosVoxel$renderDistanceBlocks(CallbackInfoReturnable<Integer> callback) {
		if (VitrailBridge.enabled()) callback.setReturnValue(VitrailBridge.renderDistanceBlocks());
	}
}

/*
 * After DistantDraw.record returns true, passes the instance's depthView field to
 * CompleteSurfaceFrame.farDepth; a false result reports nothing. The field is read at RETURN, so
 * it reflects any assignment made during record. @Coerce lets the runtime-view parameter be typed
 * as Object.
 */
package dev.alrarex.mixin.vitrail;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.render.refine.CompleteSurfaceFrame;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Observes, but does not alter, the current Vitrail far-depth identity. */
@Mixin(targets = "dev.vitrail.render.DistantDraw", remap = false)
public abstract class SurfaceFarDepthMixin {
	@Shadow
	private GpuTextureView depthView;

	@Inject(method = "record", at = @At("RETURN"))
	private void macosVoxel$farDepth(
		GpuDevice device,
		Minecraft minecraft,
		@Coerce Object runtimeView,
		List<?> sections,
		CallbackInfoReturnable<Boolean> result) {
		// getReturnValueZ reads the boolean return value without boxing.
		if (result.getReturnValueZ()) {
			CompleteSurfaceFrame.farDepth(depthView);
		}
	}
}

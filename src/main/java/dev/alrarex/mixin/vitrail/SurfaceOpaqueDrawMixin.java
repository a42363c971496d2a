/*
 * Tells CompleteSurfaceFrame which pipeline TerrainDraw.bind is binding. It does so only while
 * TerrainDraw's static shadowing flag is false, so binds made for the shadow pass are excluded.
 * The hook runs at HEAD, before the bind itself.
 */
package dev.alrarex.mixin.vitrail;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.alrarex.render.refine.CompleteSurfaceFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.vitrail.render.TerrainDraw", remap = false)
public abstract class SurfaceOpaqueDrawMixin {
	@Shadow private static boolean shadowing;

	@Inject(method = "bind", at = @At("HEAD"))
	private static void macosVoxel$actualOpaqueDraw(
		RenderPass pass,
		RenderPipeline pipeline,
		CallbackInfo callback) {
		if (!shadowing) {
			CompleteSurfaceFrame.cameraOpaquePipeline(pipeline);
		}
	}
}

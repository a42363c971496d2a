/*
 * For Vitrail geometry programs whose pipeline has a non-negative ChunkRefinement ownership slot,
 * builds the pass descriptor inside a CompleteSurfaceFrame begin/end bracket. It then passes the
 * original descriptor and the coverage view from endDescriptor to terrainDescriptor, whose result
 * replaces it. A negative slot leaves descriptor building untouched.
 */
package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.render.refine.ChunkRefinement;
import dev.alrarex.render.refine.CompleteSurfaceFrame;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "dev.vitrail.render.GeometryProgram", remap = false)
public abstract class SurfaceDescriptorMixin {
	@Shadow @Final private RenderPipeline pipeline;

	@WrapMethod(method = "descriptor")
	private RenderPassDescriptor macosVoxel$completeSurface(
		GpuTextureView colorView,
		GpuTextureView depthView,
		Operation<RenderPassDescriptor> original) {
		if (ChunkRefinement.ownershipSlot(pipeline) < 0) {
			return original.call(colorView, depthView);
		}

		CompleteSurfaceFrame.beginDescriptor();
		RenderPassDescriptor descriptor;
		GpuTextureView coverage;
		try {
			descriptor = original.call(colorView, depthView);
		} finally {
			// In finally, so the bracket closes even if the original throws; the exception still
			// propagates and terrainDescriptor is skipped.
			coverage = CompleteSurfaceFrame.endDescriptor();
		}
		return CompleteSurfaceFrame.terrainDescriptor(pipeline, descriptor, coverage);
	}
}

/*
 * Runs inside Sodium's chunk draw. Each time the draw asks for the compiled form of a terrain
 * pipeline, that call is wrapped so MetalFrameHooks.terrainPipeline receives the source pipeline,
 * its compiled result and the pass being drawn. Sodium then gets the same compiled object back.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.alrarex.render.metal.MetalFrameHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands each terrain pipeline Sodium compiles for its chunk draw to the native block handover,
 * before the pipeline is set on the pass.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class SodiumSurfacePipelineMixin {
	@WrapOperation(method = "render", remap = false, at = @At(value = "INVOKE", remap = false,
			target = "Lcom/mojang/blaze3d/systems/RenderSystem;getCompiledPipeline"
					+ "(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)"
					+ "Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;"))
	private CompiledRenderPipeline macosVoxel$terrainPipeline(RenderPipeline pipeline,
			Operation<CompiledRenderPipeline> original, @Local(argsOnly = true) RenderPass pass) {
		// Compiling first lets the hook see exactly the object that Sodium will set on the pass.
		CompiledRenderPipeline compiled = original.call(pipeline);
		MetalFrameHooks.terrainPipeline(pass, pipeline, compiled);
		return compiled;
	}
}

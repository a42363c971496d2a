/*
 * Wraps the GLSL-to-SPIR-V compile in PipelineBuilder.generateBackendCreateInfo so pipelines
 * selected by FarTerrainHoist are built through FarTerrainHoist.stage. Pipelines that
 * ChunkRefinement claims, or that FarTerrainHoist does not apply to, compile exactly as before.
 * For hoisted pipelines, stage receives the pipeline, the stage type and id, a supplier that runs
 * the original compile, and a function that compiles any other stage of the same pipeline on
 * demand.
 */
package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import dev.alrarex.render.refine.ChunkRefinement;
import dev.alrarex.render.vitrail.FarTerrainHoist;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PipelineBuilder.class)
public abstract class PipelineHoistMixin {
	/**
	 * The body never runs; Mixin binds calls here to PipelineBuilder's own loader.
	 */
	@Shadow
	private static String loadShaderSource(Identifier id, ShaderType type, ShaderSource source) {
		throw new AssertionError();
	}

	@WrapOperation(
		method = "generateBackendCreateInfo",
		at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/frontend/shaders/GlslCompiler;compileToSpv(Ljava/lang/String;Ljava/lang/String;Lcom/mojang/renderpearl/api/pipeline/ShaderType;Lnet/minecraft/client/renderer/ShaderDefines;Lcom/mojang/renderpearl/api/pipeline/ShaderSource;)Lcom/mojang/renderpearl/backend/api/SpvModule;"))
	private SpvModule macosVoxel$hoist(
		GlslCompiler compiler, String id, String source, ShaderType type,
		ShaderDefines defines, ShaderSource resolver,
		Operation<SpvModule> original, @Local(argsOnly = true) RenderPipeline pipeline) throws Exception {
		// ChunkRefinement is checked first, so a pipeline matching both is never hoisted.
		if (ChunkRefinement.applies(pipeline) || !FarTerrainHoist.applies(pipeline)) {
			return original.call(compiler, id, source, type, defines, resolver);
		}

		return FarTerrainHoist.stage(
			pipeline,
			type,
			id,
			() -> original.call(compiler, id, source, type, defines, resolver),
			otherType -> {
				// The other stage is looked up by type in the pipeline's shader map; a missing
				// entry or missing source yields null instead of a compiled stage.
				Identifier identifier = pipeline.getShaders().get(otherType);
				String otherSource = identifier == null ? null : loadShaderSource(identifier, otherType, resolver);
				if (otherSource == null) return null;
				try {
					return new FarTerrainHoist.CompiledStage(
						compiler.compileToSpv(identifier.toString(), otherSource, otherType, defines, resolver),
						identifier.toString());
				} catch (Exception exception) {
					// The lambda cannot throw checked exceptions, so compile failures are rethrown
					// unchecked with the cause kept.
					throw new IllegalStateException(exception);
				}
			});
	}
}

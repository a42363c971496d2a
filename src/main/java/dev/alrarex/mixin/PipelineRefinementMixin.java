/*
 * Routes renderpearl shader compilation through ChunkRefinement. The whole
 * generateBackendCreateInfo call runs inside ChunkRefinement.compiling for its pipeline. Inside
 * it, each compileToSpv call either passes straight through or, for pipelines
 * ChunkRefinement.applies to, goes to ChunkRefinement.stage. stage receives the plain compile and
 * a function that compiles another shader stage of the same pipeline. That function loads the
 * other stage's source through PipelineBuilder's private loadShaderSource.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import dev.alrarex.render.refine.ChunkRefinement;
import dev.alrarex.render.vitrail.FarTerrainHoist;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PipelineBuilder.class)
public abstract class PipelineRefinementMixin {
	/**
	 * Shadow of PipelineBuilder's private static source loader; calls reach the target's own
	 * method, and this body throws only if the mixin is not applied.
	 */
	@Shadow
	private static String loadShaderSource(Identifier id, ShaderType type, ShaderSource source) {
		throw new AssertionError();
	}

	@WrapMethod(method = "generateBackendCreateInfo")
	private BackendRenderPipeline.CreateInfo macosVoxel$compileScope(
			RenderPipeline pipeline,
			ShaderSource source,
			ReferenceArrayList<BackendRenderPipeline.CreateInfo.Shader> shaders,
			Object2IntOpenHashMap<String> uniforms,
			Operation<BackendRenderPipeline.CreateInfo> original
	) {
		// Runs the whole pipeline compile inside the refinement scope.
		return ChunkRefinement.compiling(
				pipeline,
				() -> original.call(pipeline, source, shaders, uniforms)
		);
	}

	@WrapOperation(method = "generateBackendCreateInfo", at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/frontend/shaders/GlslCompiler;compileToSpv(Ljava/lang/String;Ljava/lang/String;"
					+ "Lcom/mojang/renderpearl/api/pipeline/ShaderType;Lnet/minecraft/client/renderer/ShaderDefines;"
					+ "Lcom/mojang/renderpearl/api/pipeline/ShaderSource;)Lcom/mojang/renderpearl/backend/api/SpvModule;"))
	private SpvModule macosVoxel$refinement(
			GlslCompiler compiler,
			String name,
			String source,
			ShaderType type,
			ShaderDefines defines,
			ShaderSource shaderSource,
			Operation<SpvModule> original,
			@Local(argsOnly = true) RenderPipeline pipeline
	) throws Exception {
		// Pipelines that ChunkRefinement does not apply to compile exactly as without this hook.
		if (!ChunkRefinement.applies(pipeline)) {
			return original.call(compiler, name, source, type, defines, shaderSource);
		}
		return ChunkRefinement.stage(pipeline, type, name, () -> original.call(compiler, name, source, type, defines, shaderSource), other -> {
			// Looks up the requested stage's shader identifier in the pipeline. A missing
			// identifier, or source that loads as null, makes the function return null.
			Identifier id = pipeline.getShaders().get(other);
			String text = id == null ? null : loadShaderSource(id, other, shaderSource);
			if (text == null) {
				return null;
			}
			try {
				// The other stage is compiled with the same compiler, defines and shader source as
				// the stage being refined. Its identifier string serves as both the compile name
				// and the CompiledStage label.
				return new FarTerrainHoist.CompiledStage(compiler.compileToSpv(
						id.toString(),
						text,
						other,
						defines,
						shaderSource
				), id.toString());
			} catch (Exception e) {
				// A compile failure leaves the lambda as an IllegalStateException that keeps the
				// original exception as its cause.
				throw new IllegalStateException(e);
			}
		});
	}
}

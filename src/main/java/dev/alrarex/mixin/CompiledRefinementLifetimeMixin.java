/*
 * Ties ChunkRefinement's bookkeeping to the lifetime of each renderpearl FrontendRenderPipeline.
 * The end of the constructor registers the pipeline with its name, uniforms and color targets, and
 * the end of close unregisters it. The three shadowed fields are read only after the constructor
 * body has assigned them.
 */
package dev.alrarex.mixin;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import dev.alrarex.render.refine.ChunkRefinement;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens and closes refinement ownership together with renderpearl's compiled pipeline. */
@Mixin(FrontendRenderPipeline.class)
public abstract class CompiledRefinementLifetimeMixin {
	@Shadow
	@Final
	private String name;

	@Shadow
	@Final
	private List<BindGroupLayout.UniformDescription> uniforms;

	@Shadow
	@Final
	private List<ColorTargetState> colorTargetStates;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void macosVoxel$ownershipOpened(CallbackInfo callback) {
		// Runs at TAIL so name, uniforms and colorTargetStates are already set. At runtime this is
		// the FrontendRenderPipeline instance itself, passed on as a CompiledRenderPipeline.
		ChunkRefinement.compiledOpened((CompiledRenderPipeline) this, this.name, this.uniforms, this.colorTargetStates);
	}

	@Inject(method = "close", at = @At("TAIL"))
	private void macosVoxel$ownershipClosed(CallbackInfo callback) {
		// Runs after close's own body, so the pipeline is reported closed only when that body
		// completes without throwing.
		ChunkRefinement.compiledClosed((CompiledRenderPipeline) this);
	}
}

/*
 * Replaces the bind group layouts and color target states a RenderPipeline reports whenever
 * ChunkRefinement gives it a non-negative ownership slot. ChunkRefinement builds each replacement
 * list from the original list. The list is cached on the pipeline with the generation it was built
 * for and rebuilt on the next call after the generation changes. Pipelines without a slot get the
 * original lists.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.alrarex.render.refine.ChunkRefinement;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Substitutes the refinement's bind group layouts and color targets for pipelines that own a refinement slot,
 * caching them per refinement generation.
 */
@Mixin(RenderPipeline.class)
public abstract class RefinementBindingsMixin {
	@Unique private List<BindGroupLayout> macosVoxel$refinementGroups;
	@Unique private List<ColorTargetState> macosVoxel$ownershipTargets;
	/**
	 * -1 marks a list not yet built. The null checks below also force the first build, even if the
	 * generation reported is -1.
	 */
	@Unique private long macosVoxel$groupsGeneration = -1L, macosVoxel$targetsGeneration = -1L;

	@ModifyReturnValue(method = "getBindGroupLayouts", at = @At("RETURN"))
	private List<BindGroupLayout> macosVoxel$refinementGroups(List<BindGroupLayout> original) {
		if (ChunkRefinement.ownershipSlot((RenderPipeline) (Object) this) < 0) {
			return original;
		}
		long generation = ChunkRefinement.generation((RenderPipeline) (Object) this);
		// For example, a list built at generation 3 is reused for every call at 3, and the first
		// call at 4 rebuilds it from that call's original list.
		if (this.macosVoxel$refinementGroups == null || this.macosVoxel$groupsGeneration != generation) {
			this.macosVoxel$groupsGeneration = generation;
			this.macosVoxel$refinementGroups = ChunkRefinement.bindings((RenderPipeline) (Object) this, original);
		}
		return this.macosVoxel$refinementGroups;
	}

	@ModifyReturnValue(method = "getColorTargetStates", at = @At("RETURN"))
	private List<ColorTargetState> macosVoxel$ownershipTarget(List<ColorTargetState> original) {
		if (ChunkRefinement.ownershipSlot((RenderPipeline) (Object) this) < 0) {
			return original;
		}
		long generation = ChunkRefinement.generation((RenderPipeline) (Object) this);
		// Targets keep their own generation, separate from the groups, so each list is rebuilt
		// only when its own getter is next called.
		if (this.macosVoxel$ownershipTargets == null || this.macosVoxel$targetsGeneration != generation) {
			this.macosVoxel$targetsGeneration = generation;
			this.macosVoxel$ownershipTargets = ChunkRefinement.colorTargets((RenderPipeline) (Object) this, original);
		}
		return this.macosVoxel$ownershipTargets;
	}
}

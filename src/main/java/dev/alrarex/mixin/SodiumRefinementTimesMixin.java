/*
 * Mirrors Sodium's per-section mesh-time writes into a RefinementSections owned by each
 * UniformBufferManager. Mesh times are copied only while RefinementUniforms reports enabled, but
 * region clears are always forwarded. The buffer returned by getSectionTimeInfo is attached to the
 * mirror, and the mirror is closed when the manager is deleted.
 */
package dev.alrarex.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import dev.alrarex.render.refine.RefinementSections;
import dev.alrarex.render.refine.RefinementUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager", remap = false)
public abstract class SodiumRefinementTimesMixin {
	/**
	 * One mirror per patched manager, created with it and closed in its delete.
	 */
	@Unique private final RefinementSections macosVoxel$sections = new RefinementSections();

	@Inject(method = "writeMeshTimes", at = @At("RETURN"))
	private void macosVoxel$meshTime(int region, int section, int time, CallbackInfo callback) {
		if (RefinementUniforms.enabled()) macosVoxel$sections.mesh(region, section, time);
	}

	@Inject(method = "clearRegionTimes", at = @At("RETURN"))
	private void macosVoxel$clearTimes(int region, CallbackInfo callback) {
		// Not gated on enabled, so entries recorded earlier are still dropped after the feature is
		// switched off.
		macosVoxel$sections.clearRegion(region);
	}

	@Inject(method = "getSectionTimeInfo", at = @At("RETURN"))
	private void macosVoxel$sectionBuffer(CallbackInfoReturnable<GpuBuffer> callback) {
		macosVoxel$sections.attach(callback.getReturnValue());
	}

	/**
	 * At HEAD, so the mirror is closed before the manager's own deletion runs.
	 */
	@Inject(method = "delete", at = @At("HEAD"))
	private void macosVoxel$close(CallbackInfo callback) {
		macosVoxel$sections.close();
	}
}

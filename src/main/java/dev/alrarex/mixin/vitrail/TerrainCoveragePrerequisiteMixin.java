/*
 * Wraps the compile call inside Vitrail's TerrainDraw.prepare so that the shadowed programs map,
 * the program about to compile and the GPU device first go to
 * TransparentCoveragePrerequisite.prepare.
 */
package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.alrarex.render.refine.TransparentCoveragePrerequisite;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Runs the transparent-coverage prerequisite right before each terrain
 * program is compiled in Vitrail's terrain prepare step.
 */
@Mixin(targets = "dev.vitrail.render.TerrainDraw", remap = false)
public abstract class TerrainCoveragePrerequisiteMixin {
	/**
	 * Vitrail's own program map, read through the shadow and handed whole to the prerequisite
	 * step.
	 */
	@Shadow private Map<?, ?> programs;

	@WrapOperation(
		method = "prepare",
		at = @At(
			value = "INVOKE",
			target = "Ldev/vitrail/render/TerrainProgram;compile(Lcom/mojang/renderpearl/api/device/GpuDevice;)Z"
		)
	)
	private boolean macosVoxel$transparentFirst(@Coerce Object program, GpuDevice device,
			Operation<Boolean> original) {
		TransparentCoveragePrerequisite.prepare(this.programs, program, device);
		// The compile result passes back untouched, so prepare sees the same success flag.
		return original.call(program, device);
	}
}

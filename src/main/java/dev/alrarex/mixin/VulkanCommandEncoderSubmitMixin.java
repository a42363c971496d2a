/*
 * Measures each VulkanCommandEncoder submit: total wall time for the whole call, and separately
 * the time spent inside its awaitSubmitCompletion calls. Both figures go to QueueTimings when
 * submit finishes, even if it throws.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import dev.alrarex.render.metal.QueueTimings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanCommandEncoder.class)
public abstract class VulkanCommandEncoderSubmitMixin {
	/**
	 * Reset at the start of each submit and summed by the fence-wait wrapper; totals are only
	 * correct when submits on one encoder do not overlap.
	 */
	@Unique private long macosVoxel$waitNanos;

	@WrapMethod(method = "submit")
	private void macosVoxel$timeSubmit(Operation<Void> original) {
		long begin = System.nanoTime();
		macosVoxel$waitNanos = 0;
		try {
			original.call();
		} finally {
			// For example, two fence waits of 2 ms and 3 ms inside a 9 ms submit report 9 ms total
			// and 5 ms waiting.
			QueueTimings.submitted(System.nanoTime() - begin, macosVoxel$waitNanos);
		}
	}

	@WrapOperation(
		method = "submit",
		at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;awaitSubmitCompletion(JJ)Z"))
	private boolean macosVoxel$timeFenceWait(
		VulkanCommandEncoder encoder,
		long submitIndex,
		long timeoutNanoseconds,
		Operation<Boolean> original) {
		long begin = System.nanoTime();
		try {
			return original.call(encoder, submitIndex, timeoutNanoseconds);
		} finally {
			// Added in finally, so a wait that throws is still counted.
			macosVoxel$waitNanos += System.nanoTime() - begin;
		}
	}
}

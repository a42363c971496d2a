/*
 * Times the Vulkan surface's acquireNextTexture and present calls with System.nanoTime and reports
 * each duration to QueueTimings. The report sits in a finally block, so it is made even when the
 * wrapped call throws.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import dev.alrarex.render.metal.QueueTimings;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(VulkanGpuSurface.class)
public abstract class VulkanGpuSurfaceTimingMixin {
	@WrapMethod(method = "acquireNextTexture")
	private void macosVoxel$timeAcquire(Operation<Void> original) {
		long begin = System.nanoTime();
		try {
			original.call();
		} finally {
			QueueTimings.acquired(System.nanoTime() - begin);
		}
	}

	@WrapMethod(method = "present")
	private void macosVoxel$timePresent(Operation<Void> original) {
		long begin = System.nanoTime();
		try {
			original.call();
		} finally {
			QueueTimings.presented(System.nanoTime() - begin);
		}
	}
}

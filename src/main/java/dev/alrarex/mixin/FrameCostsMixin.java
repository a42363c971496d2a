package dev.alrarex.mixin;

import dev.alrarex.client.AutoFarDetail;
import dev.alrarex.client.FrameCosts;
import dev.alrarex.dev.DevTools;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link FrameCosts}, the dev tools' benchmark and the far-detail GPU clock: the frame start at the head of
 * {@code Minecraft.runTick}, the start and end of {@code renderFrame}, and, inside it, the moment before the
 * swapchain blit and the submit.
 */
@Mixin(Minecraft.class)
public abstract class FrameCostsMixin {
	/**
	 * The head of runTick marks the frame start, before any tick or render work in it.
	 */
	@Inject(method = "runTick", at = @At("HEAD"))
	private void macosVoxel$costsFrameStart(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.frameStart();
		DevTools.onFrameStart();
	}

	@Inject(method = "renderFrame", at = @At("HEAD"))
	private void macosVoxel$costsRenderStart(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.renderFrameStart();
		DevTools.onRenderFrameStart();
		AutoFarDetail.renderFrameStart();
	}

	/**
	 * The frame's GPU work up to the swapchain blit closes the GPU spans; the submit closes them too when no blit came
	 * first.
	 */
	@Inject(method = "renderFrame", at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanGpuSurface;blit(Lcom/mojang/renderpearl/api/textures/GpuTextureView;)V"))
	private void macosVoxel$beforeSwapchainBlit(boolean advanceGameTime, CallbackInfo callback) {
		DevTools.onBeforeSwapchainBlit();
		AutoFarDetail.frameGpuEnd();
	}

	@Inject(method = "renderFrame", at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;submit()V"))
	private void macosVoxel$renderFrameSubmit(boolean advanceGameTime, CallbackInfo callback) {
		DevTools.onRenderFrameSubmit();
		AutoFarDetail.frameGpuEnd();
	}

	/**
	 * Fires on each normal return of renderFrame and passes Minecraft's own frame time in
	 * nanoseconds.
	 */
	@Inject(method = "renderFrame", at = @At("RETURN"))
	private void macosVoxel$costsRenderEnd(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.renderFrameEnd(((Minecraft) (Object) this).getFrameTimeNs());
		DevTools.onRenderFrameEnd();
	}
}

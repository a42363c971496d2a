package dev.alrarex.mixin;

import dev.alrarex.client.FrameCosts;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link FrameCosts}: the frame start at the head of {@code Minecraft.runTick}, and the start and end of
 * {@code renderFrame}.
 */
@Mixin(Minecraft.class)
public abstract class FrameCostsMixin {
	/**
	 * The head of runTick marks the frame start, before any tick or render work in it.
	 */
	@Inject(method = "runTick", at = @At("HEAD"))
	private void macosVoxel$costsFrameStart(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.frameStart();
	}

	@Inject(method = "renderFrame", at = @At("HEAD"))
	private void macosVoxel$costsRenderStart(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.renderFrameStart();
	}

	/**
	 * Fires on each normal return of renderFrame and passes Minecraft's own frame time in
	 * nanoseconds.
	 */
	@Inject(method = "renderFrame", at = @At("RETURN"))
	private void macosVoxel$costsRenderEnd(boolean advanceGameTime, CallbackInfo callback) {
		FrameCosts.renderFrameEnd(((Minecraft) (Object) this).getFrameTimeNs());
	}
}

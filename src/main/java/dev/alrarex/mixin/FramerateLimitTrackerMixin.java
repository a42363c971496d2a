/*
 * While DevTools.automated() is true, getFramerateLimit is cancelled at its head and returns the
 * options' frame rate limit directly, skipping the tracker's own logic. Otherwise the tracker
 * decides as usual.
 */
package dev.alrarex.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import dev.alrarex.dev.DevTools;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses the configured frame rate limit, skipping the tracker's throttling, while the dev tools run automated. */
@Mixin(FramerateLimitTracker.class)
public abstract class FramerateLimitTrackerMixin {
	@Shadow
	@Final
	private Options options;

	@Inject(method = "getFramerateLimit", at = @At("HEAD"), cancellable = true)
	private void macosVoxel$noThrottleWhileAutomated(CallbackInfoReturnable<Integer> callback) {
		if (DevTools.automated()) {
			// The value is read from the options on every call, so a changed limit takes effect on
			// the next query.
			callback.setReturnValue(options.framerateLimit().get());
		}
	}
}

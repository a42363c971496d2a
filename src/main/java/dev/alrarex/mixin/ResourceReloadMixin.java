/*
 * Calls ResourceReloads.finished() only once finishReload's body has run, so it is not signalled
 * when that body throws.
 */
package dev.alrarex.mixin;

import dev.alrarex.client.ResourceReloads;

import net.minecraft.client.ResourceLoadStateTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Notifies ResourceReloads when a resource reload finishes.
@Mixin(ResourceLoadStateTracker.class)
public abstract class ResourceReloadMixin {
	@Inject(method = "finishReload", at = @At("TAIL"))
	private void macosVoxel$reloaded(CallbackInfo callback) {
		ResourceReloads.finished();
	}
}

/*
 * Reports client-side block changes to BlockChangeTracker by column, after
 * ClientLevel.sendBlockUpdated has run.
 */
package dev.alrarex.mixin;

import dev.alrarex.world.BlockChangeTracker;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockChangeMixin {
	@Inject(method = "sendBlockUpdated", at = @At("RETURN"))
	private void macosVoxel$trackBlockChange(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo callback) {
		// This compares references, so an update that keeps the same state object is not reported.
		// Only X and Z are passed, so changes at any height in a column count as one column.
		if (oldState != newState) {
			BlockChangeTracker.blockChanged((ClientLevel) (Object) this, pos.getX(), pos.getZ());
		}
	}
}

package dev.alrarex.mixin;

import dev.alrarex.server.ChunkSaves;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells the LOD server of every chunk the game writes to its region files, so the chunk's tile is rebuilt. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSaveMixin {
	@Shadow
	@Final
	ServerLevel level;

	@Inject(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z", at = @At("RETURN"))
	private void macosVoxel$chunkSaved(ChunkAccess chunk, CallbackInfoReturnable<Boolean> callback) {
		// Only a save that wrote the chunk changes what the region files hold.
		if (callback.getReturnValueZ()) ChunkSaves.saved(level, chunk.getPos().x(), chunk.getPos().z());
	}
}

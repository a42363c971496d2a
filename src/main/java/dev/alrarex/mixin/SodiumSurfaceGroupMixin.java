/*
 * Brackets Sodium's opaque chunk-layer rendering with MetalFrameHooks calls. beforeTerrain
 * receives the render pass and the main render target before the group draws. afterTerrain
 * receives the same pass once the group returns. Every other layer group is left untouched.
 */
package dev.alrarex.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.alrarex.render.metal.MetalFrameHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.SodiumChunkSection", remap = false)
public abstract class SodiumSurfaceGroupMixin {
	@Inject(method = "renderGroup", at = @At("HEAD"))
	private void macosVoxel$surfaceStart(
		ChunkSectionLayerGroup group, RenderPass pass, GpuSampler sampler, GpuTextureView texture,
		boolean flag, CallbackInfo callback) {
		if (group == ChunkSectionLayerGroup.OPAQUE) {
			MetalFrameHooks.beforeTerrain(pass, Minecraft.getInstance().gameRenderer.mainRenderTarget());
		}
	}

	/**
	 * A RETURN injection does not run if renderGroup throws, so afterTerrain pairs with
	 * beforeTerrain only when the draw completes normally.
	 */
	@Inject(method = "renderGroup", at = @At("RETURN"))
	private void macosVoxel$surfaceEnd(
		ChunkSectionLayerGroup group, RenderPass pass, GpuSampler sampler, GpuTextureView texture,
		boolean flag, CallbackInfo callback) {
		if (group == ChunkSectionLayerGroup.OPAQUE) {
			MetalFrameHooks.afterTerrain(pass);
		}
	}
}

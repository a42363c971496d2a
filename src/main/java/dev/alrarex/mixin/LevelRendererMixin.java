package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import dev.alrarex.render.metal.MetalFrameHooks;
import dev.alrarex.render.metal.TerrainPass;
import dev.alrarex.render.refine.RefinementUniforms;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the level render to the Metal LODs and block refinement: the frame start and its
 * projection, the level pass the native handover can reopen, and the LOD draw after the solid
 * terrain.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	/**
	 * Runs once a frame, before START_MAIN, whose handlers read the captured projection and report
	 * this frame's coverage.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void macosVoxel$frameStart(GameRenderer gameRenderer, LevelRenderState state, CallbackInfo callback) {
		RefinementUniforms.beginFrame();
		MetalFrameHooks.captureLevelProjection(state.cameraRenderState.projectionMatrix);
	}

	/**
	 * Wraps the level pass only while native refinement needs to reopen it with the ownership
	 * attachment.
	 */
	@WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
			target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;createRenderPass"
					+ "(Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;)"
					+ "Lcom/mojang/renderpearl/api/commands/RenderPass;"))
	private RenderPass macosVoxel$levelPass(CommandEncoder encoder, RenderPassDescriptor descriptor,
			Operation<RenderPass> original) {
		RenderPass pass = original.call(encoder, descriptor);
		return MetalFrameHooks.wrapLevelPass() ? TerrainPass.wrap(encoder, descriptor, pass) : pass;
	}

	/**
	 * The LODs are drawn and composited into the level pass right after the opaque sections.
	 */
	@WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;renderSectionLayer"
					+ "(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;"
					+ "Lcom/mojang/renderpearl/api/commands/RenderPass;)V"))
	private void macosVoxel$afterSolidTerrain(LevelRenderer renderer, ChunkSectionLayerGroup group, RenderPass pass,
			Operation<Void> original, @Local(argsOnly = true) GameRenderer gameRenderer) {
		original.call(renderer, group, pass);
		if (group == ChunkSectionLayerGroup.OPAQUE) {
			MetalFrameHooks.afterSolidTerrain(pass, gameRenderer.mainRenderTarget());
		}
	}
}

package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.alrarex.render.refine.RefinementSections;
import dev.alrarex.render.refine.RefinementUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Binds the refinement control block and the section directions next to the buffer Sodium binds
 * in its chunk draw. Its class file is also the probe that registers the Sodium mixin config.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class SodiumRefinementMixin {
	/**
	 * The section directions are found by the buffer bound here; any other buffer binds only the
	 * control block.
	 */
	@WrapOperation(method = "render", remap = false, at = @At(value = "INVOKE", remap = false,
			target = "Lcom/mojang/renderpearl/api/commands/RenderPass;setUniform"
					+ "(Ljava/lang/String;Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V"))
	private void macosVoxel$bindRefinement(RenderPass pass, String name, GpuBuffer buffer, Operation<Void> original) {
		original.call(pass, name, buffer);
		RefinementUniforms.bind(pass);
		RefinementSections.bind(pass, buffer);
	}
}

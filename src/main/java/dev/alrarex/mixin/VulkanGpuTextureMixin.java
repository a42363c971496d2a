package dev.alrarex.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.alrarex.bridge.VulkanTextureAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the device that owns a Vulkan texture, for the Metal export in VulkanMetalInterop. */
@Mixin(VulkanGpuTexture.class)
public abstract class VulkanGpuTextureMixin implements VulkanTextureAccess {
	@Shadow
	@Final
	private VulkanDevice device;

	@Override
	public VulkanDevice macosVoxel$device() {
		return this.device;
	}
}

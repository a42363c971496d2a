package dev.alrarex.bridge;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

/**
 * Reaches the owning {@link VulkanDevice} of a {@link com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture}.
 */
public interface VulkanTextureAccess {
    /**
     * Returns the device this texture belongs to.
     */
    VulkanDevice macosVoxel$device();
}

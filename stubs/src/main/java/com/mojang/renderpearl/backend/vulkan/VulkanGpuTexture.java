// Stand-in for RenderPearl's VulkanGpuTexture: a texture backed by a VkImage on a Vulkan device.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
    /** The owning device, which the game keeps for the texture's Vulkan calls. */
    private final VulkanDevice device;
    private final long vkImage;

    public VulkanGpuTexture(VulkanDevice device, long vkImage, String label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.device = device;
        this.vkImage = vkImage;
    }

    public long vkImage() {
        return vkImage;
    }
}

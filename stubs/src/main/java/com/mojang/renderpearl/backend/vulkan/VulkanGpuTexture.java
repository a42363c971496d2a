// Stand-in for RenderPearl's VulkanGpuTexture: a texture backed by a VkImage on a Vulkan device. The stand-in VkImage is
// a small native block that MoltenVK's stand-in reads: width, height, VkFormat and VkImageUsageFlags.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import org.lwjgl.system.MemoryUtil;

public class VulkanGpuTexture extends GpuTexture {
    /** The owning device, which the game keeps for the texture's Vulkan calls. */
    private final VulkanDevice device;
    private final long vkImage;

    public VulkanGpuTexture(VulkanDevice device, String label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.device = device;
        this.vkImage = MemoryUtil.nmemCalloc(1, 64);
        MemoryUtil.memPutInt(vkImage, width);
        MemoryUtil.memPutInt(vkImage + 4, height);
        // VK_FORMAT_R8G8B8A8_UNORM, R32_UINT, R32_SINT, R32_SFLOAT, D32_SFLOAT.
        MemoryUtil.memPutInt(vkImage + 8, switch (format) {
            case RGBA8_UNORM -> 37;
            case R32_UINT -> 98;
            case R32_SINT -> 99;
            case R32_FLOAT -> 100;
            case D32_FLOAT -> 126;
        });
        // Sampled (4) becomes VK_IMAGE_USAGE_SAMPLED_BIT, a render attachment (8) the colour or depth attachment bit.
        MemoryUtil.memPutInt(vkImage + 12, (usage & 4) | ((usage & 8) == 0 ? 0 : format.hasColorAspect() ? 0x10 : 0x20));
    }

    public long vkImage() {
        return vkImage;
    }

    @Override
    public void close() {
        if (!isClosed()) MemoryUtil.nmemFree(vkImage);
        super.close();
    }
}

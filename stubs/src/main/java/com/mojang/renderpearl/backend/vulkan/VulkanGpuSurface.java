// Stand-in for RenderPearl's VulkanGpuSurface: a swapchain of images taken in turn, blitted to and presented; the
// images hold no pixels and nothing is shown here.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class VulkanGpuSurface {
    public VulkanGpuSurface(int images) {
    }

    public void acquireNextTexture() {
    }

    /** Copies a frame into the acquired image. */
    public void blit(GpuTextureView source) {
    }

    public void present() {
    }
}

// Stand-in for RenderPearl's VulkanGpuSurface: a swapchain of images taken in turn, blitted to and presented in order.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class VulkanGpuSurface {
    private final int images;
    private int acquired = -1;
    private long presented;

    public VulkanGpuSurface(int images) {
        this.images = images;
    }

    public void acquireNextTexture() {
        if (acquired >= 0) {
            throw new IllegalStateException("Image " + acquired + " is acquired and not presented");
        }
        acquired = (int) (presented % images);
    }

    /** Copies a frame into the acquired image; the images hold no pixels here, so only the use is checked. */
    public void blit(GpuTextureView source) {
        if (acquired < 0) {
            throw new IllegalStateException("Nothing acquired to blit to");
        }
        if (source.isClosed()) {
            throw new IllegalStateException("Blit from a closed view");
        }
    }

    public void present() {
        if (acquired < 0) {
            throw new IllegalStateException("Nothing acquired to present");
        }
        acquired = -1;
        presented++;
    }
}

// Stand-in for RenderPearl's VulkanGpuSurface: a swapchain of images taken in turn and presented in order.
package com.mojang.renderpearl.backend.vulkan;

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

    public void present() {
        if (acquired < 0) {
            throw new IllegalStateException("Nothing acquired to present");
        }
        acquired = -1;
        presented++;
    }
}

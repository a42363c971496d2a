// Stand-in for Vitrail's ColorTargets: the pack's extra colour targets, here its R32_FLOAT coverage target.
package dev.vitrail.render;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class ColorTargets {
    private GpuTextureView coverage;

    public void resize(GpuDevice device, int width, int height) {
        coverage = GraphicsApi.sized(coverage, device, "vitrail coverage", GpuFormat.R32_FLOAT, width, height);
    }

    /** Null until the first frame is drawn. */
    public GpuTextureView coverage() {
        return coverage;
    }
}

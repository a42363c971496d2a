// Stand-in for Blaze3D's RenderSystem: the installed GPU device, compiled pipelines and samplers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    private static volatile GpuDevice device;
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    /** Installs the device the game renders with. */
    public static void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
    }

    public static GpuDevice getDevice() {
        GpuDevice current = device;
        if (current == null) {
            throw new IllegalStateException("Can't getDevice() before it was initialized");
        }
        return current;
    }

    /** The device, or null before one is installed. */
    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return getDevice().compilePipeline(pipeline);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}

// Stand-in for Vitrail's TerrainProgram: a pack's terrain pipeline, compiled on the device when prepared.
package dev.vitrail.render;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class TerrainProgram {
    private final RenderPipeline pipeline;

    public TerrainProgram(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Whether the pipeline compiled; a program whose shaders fail stays unusable. */
    public boolean compile(GpuDevice device) {
        try {
            return !device.compilePipeline(pipeline).isClosed();
        } catch (RuntimeException failure) {
            return false;
        }
    }
}

// Stand-in for Vitrail's TerrainProgram: a pack's terrain pipeline, compiled on the device from the pack's shader text
// when prepared.
package dev.vitrail.render;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;

import org.slf4j.LoggerFactory;

public final class TerrainProgram {
    private final RenderPipeline pipeline;
    private final ShaderSource source;

    public TerrainProgram(RenderPipeline pipeline, ShaderSource source) {
        this.pipeline = pipeline;
        this.source = source;
    }

    /** Whether the pipeline compiled; a program whose shaders fail stays unusable, and the failure is logged. */
    public boolean compile(GpuDevice device) {
        try {
            return !device.compilePipeline(pipeline, source).isClosed();
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("Vitrail").error("Vitrail: {} did not compile", pipeline.getLocation(), failure);
            return false;
        }
    }
}

// Stand-in for Vitrail's GeometryProgram: a pack program drawing geometry into the pack's colour and depth targets.
package dev.vitrail.render;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GeometryProgram {
    private final RenderPipeline pipeline;

    public GeometryProgram(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** The pass the program draws in: the colour and depth are kept, not cleared. */
    public RenderPassDescriptor descriptor(GpuTextureView colorView, GpuTextureView depthView) {
        return RenderPassDescriptor.builder(() -> "vitrail " + pipeline.getLocation())
                .withColorAttachment(colorView)
                .withDepthAttachment(depthView)
                .build();
    }
}

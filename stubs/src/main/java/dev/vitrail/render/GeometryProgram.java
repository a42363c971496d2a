// Stand-in for Vitrail's GeometryProgram: a pack program drawing geometry into the pack's colour and depth targets, and
// into Vitrail's coverage target.
package dev.vitrail.render;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GeometryProgram {
    private final RenderPipeline pipeline;
    private final ColorTargets targets;

    public GeometryProgram(RenderPipeline pipeline, ColorTargets targets) {
        this.pipeline = pipeline;
        this.targets = targets;
    }

    /** The pass the program draws in: the colour, the coverage and the depth are kept, not cleared. */
    public RenderPassDescriptor descriptor(GpuTextureView colorView, GpuTextureView depthView) {
        return RenderPassDescriptor.builder(() -> "vitrail " + pipeline.getLocation())
                .withColorAttachment(colorView)
                .withColorAttachment(targets.coverage())
                .withDepthAttachment(depthView)
                .build();
    }
}

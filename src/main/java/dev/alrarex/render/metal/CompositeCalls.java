/*
 * Setup helper for compositing: it selects the compiled pipeline and exposes the source texture to
 * the shader under the name InSampler.
 */
package dev.alrarex.render.metal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * Binds the composite pipeline and its source texture onto a render pass.
 */
final class CompositeCalls {
    private CompositeCalls() {
    }

    static void bind(RenderPass pass, RenderPipeline pipeline, GpuTextureView source) {
        // The pass takes the compiled form of the pipeline, looked up through RenderSystem.
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        // Nearest filtering with clamp-to-edge reads source texels without blending neighbours or
        // wrapping at the borders.
        pass.setUniform("InSampler", source,
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }
}

// Stand-in for Sodium's chunk section drawing: draws one layer group of the sections with its terrain pipeline.
package net.caffeinemc.mods.sodium.client.util;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.resources.Identifier;

public class SodiumChunkSection {
    private static final RenderPipeline SOLID = terrain("solid_terrain", Optional.empty(), true);
    private static final RenderPipeline TRANSLUCENT = terrain("translucent_terrain",
            Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA), false);

    private final DefaultChunkRenderer renderer = new DefaultChunkRenderer();
    private final UniformBufferManager uniforms;

    public SodiumChunkSection(UniformBufferManager uniforms) {
        this.uniforms = uniforms;
    }

    private static RenderPipeline terrain(String name, Optional<BlendFunction> blend, boolean writeDepth) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("sodium", "pipeline/" + name))
                .withColorTargetState(new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 15))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, writeDepth))
                .build();
    }

    /** The last argument is not used here. */
    public void renderGroup(ChunkSectionLayerGroup group, RenderPass pass, GpuSampler sampler, GpuTextureView blockAtlas,
            boolean flag) {
        pass.setUniform("Sampler0", blockAtlas, sampler);
        renderer.render(pass, group == ChunkSectionLayerGroup.OPAQUE ? SOLID : TRANSLUCENT, uniforms);
    }
}

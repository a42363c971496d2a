// Stand-in for Sodium's chunk section drawing: draws one layer group of the sections with its terrain pipelines (solid
// and cutout, or translucent; their shader is sodium:blocks/block_layer), or with a shader pack's in their place.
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

import java.util.List;
import java.util.Optional;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.resources.Identifier;

public class SodiumChunkSection {
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer");
    private static final RenderPipeline SOLID = terrain("solid_terrain", Optional.empty(), true).build();
    private static final RenderPipeline CUTOUT = terrain("cutout_terrain", Optional.empty(), true)
            .withShaderDefine("USE_FRAGMENT_DISCARD").build();
    private static final RenderPipeline TRANSLUCENT = terrain("translucent_terrain",
            Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA), false).build();

    private final DefaultChunkRenderer renderer = new DefaultChunkRenderer();
    private final UniformBufferManager uniforms;
    private List<RenderPipeline> packPipelines = List.of();

    public SodiumChunkSection(UniformBufferManager uniforms) {
        this.uniforms = uniforms;
    }

    private static RenderPipeline.Builder terrain(String name, Optional<BlendFunction> blend, boolean writeDepth) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("sodium", "pipeline/" + name))
                .withVertexShader(SHADER)
                .withFragmentShader(SHADER)
                .withColorTargetState(new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 15))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, writeDepth));
    }

    /** A shader pack's pipelines for the next groups, or Sodium's own when the list is empty. */
    public void usePipelines(List<RenderPipeline> pipelines) {
        packPipelines = pipelines;
    }

    /** The last argument is not used here. */
    public void renderGroup(ChunkSectionLayerGroup group, RenderPass pass, GpuSampler sampler, GpuTextureView blockAtlas,
            boolean flag) {
        pass.setUniform("Sampler0", blockAtlas, sampler);
        List<RenderPipeline> pipelines = !packPipelines.isEmpty() ? packPipelines
                : group == ChunkSectionLayerGroup.OPAQUE ? List.of(SOLID, CUTOUT) : List.of(TRANSLUCENT);
        for (RenderPipeline pipeline : pipelines) {
            renderer.render(pass, pipeline, uniforms);
        }
    }
}

// Stand-in for Vitrail's EngineStages: the points of the level render where a shader pack runs its stages, which the
// game's level render calls while a pack draws: before the world (the render scale and its target, the far depth range
// the pack's uniforms take from DhDepth, the shadow pass), the world's geometry pass with the terrain programs, after
// the opaque blocks, the translucent blocks reading Vitrail's coverage, and after the world.
package dev.vitrail.platform;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.vitrail.dh.DhDepth;
import dev.vitrail.pack.ShaderPack;
import dev.vitrail.render.GeometryHold;
import dev.vitrail.render.PackChoice;
import dev.vitrail.render.RenderScale;
import dev.vitrail.render.TerrainDraw;

import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.joml.Vector2f;
import org.slf4j.LoggerFactory;

public final class EngineStages {
    /** The pack whose far-terrain uniforms and shadow casters were logged. */
    private static ShaderPack reported;

    private EngineStages() {
    }

    /** The pack's frame, begun: null while no pack draws. */
    public static Frame beginWorld(RenderTarget main) {
        ShaderPack pack = PackChoice.session().map(PackChoice.Session::pack).orElse(null);
        if (pack == null) {
            return null;
        }
        RenderScale.wanted(100);
        RenderTarget output = RenderScale.ensure(main);
        pack.targets().resize(RenderSystem.getDevice(), main.width, main.height);
        Vector2f row = new Vector2f();
        boolean far = DhDepth.usable() && DhDepth.zRow(row);
        int distance = DhDepth.renderDistanceBlocks();
        long casters = TerrainDraw.shadowPass();
        if (far && casters > 0 && reported != pack) {
            reported = pack;
            LoggerFactory.getLogger("Vitrail").info("Vitrail: the pack's far depth row is {}, {} and its far render"
                    + " distance {} blocks (DhDepth); the shadow pass drew {} far-terrain indices", row.x, row.y, distance,
                    casters);
        }
        return new Frame(pack, output);
    }

    /** After the opaque blocks: held geometry is flushed before entities draw. */
    public static void afterOpaqueBlocks() {
        GeometryHold.flush(() -> "after opaque blocks");
    }

    /** One frame of the pack, drawn into the render scale's output target. */
    public record Frame(ShaderPack pack, RenderTarget output) {
        public RenderPassDescriptor geometryPass() {
            return pack.geometry().descriptor(output.getColorTextureView(), output.getDepthTextureView());
        }

        public void opaqueBlocks(RenderPass pass) {
            terrain(ChunkSectionLayerGroup.OPAQUE).forEach(pipeline -> TerrainDraw.bind(pass, pipeline));
        }

        /** The pack's terrain pipelines for a group of chunk sections. */
        public List<RenderPipeline> terrain(ChunkSectionLayerGroup group) {
            return group == ChunkSectionLayerGroup.OPAQUE
                    ? List.of(pack.pipeline(TerrainDraw.Pass.SOLID), pack.pipeline(TerrainDraw.Pass.CUTOUT))
                    : List.of(pack.pipeline(TerrainDraw.Pass.TRANSLUCENT));
        }

        public void translucentBlocks(RenderPass pass) {
            terrain(ChunkSectionLayerGroup.TRANSLUCENT).forEach(pipeline -> TerrainDraw.bind(pass, pipeline));
            pass.setUniform("colortex1", pack.targets().coverage(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        }

        public void endWorld(RenderTarget main, CommandEncoder encoder) {
            RenderScale.endWorld(main, encoder);
        }
    }
}

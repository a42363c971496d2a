// Stand-in for Vitrail's DistantDraw: takes the far-terrain sections handed for each half and, while a pack is drawing, draws them into its far depth.
package dev.vitrail.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.vitrail.dh.DhLods;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class DistantDraw {
    private static final RenderPipeline DEPTH = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("vitrail", "pipeline/distant_depth"))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    private static final DistantDraw INSTANCE = new DistantDraw();

    private List<?> shadowOpaque = List.of();
    private GpuTextureView depthView;

    private DistantDraw() {
    }

    /**
     * One half of the far terrain (opaque or water) as DhLods sections: true when the pack drew
     * them, false when it declines because no pack is drawing or there is no device.
     */
    public static boolean draw(boolean opaque, List<?> sections) {
        if (!PackChain.drawingPack()) {
            return false;
        }
        if (opaque) {
            INSTANCE.shadowOpaque = sections;
        }
        return INSTANCE.record(RenderSystem.tryGetDevice(), Minecraft.getInstance(),
                PackChoice.session().orElseThrow().pack().targets(), sections);
    }

    /** Draws the sections' pieces into the far depth, sized to the main target; false without a device. */
    public boolean record(GpuDevice device, Minecraft minecraft, ColorTargets colorTargets, List<?> sections) {
        if (device == null) {
            return false;
        }
        if (minecraft != null && minecraft.gameRenderer != null) {
            RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
            depthView = GraphicsApi.sized(depthView, device, "vitrail far depth", GpuFormat.D32_FLOAT, main.width, main.height);
            colorTargets.resize(device, main.width, main.height);
        }
        if (depthView == null || sections.isEmpty()) {
            return true;
        }
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(RenderPassDescriptor
                .builder(() -> "vitrail distant terrain").withDepthAttachment(depthView).build())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(DEPTH));
            for (Object section : sections) {
                for (DhLods.Piece piece : ((DhLods.Section) section).pieces()) {
                    pass.setVertexBuffer(0, piece.vertices().slice());
                    pass.setIndexBuffer(piece.indices(), IndexType.INT);
                    pass.drawIndexed(piece.indexCount(), 1, 0, 0, 0);
                }
            }
        }
        return true;
    }

    /** The shadow pass draws the opaque sections as light casters; the number of indices it draws. */
    public static long shadow() {
        long indices = 0;
        for (Object section : INSTANCE.shadowOpaque) {
            for (DhLods.Piece piece : ((DhLods.Section) section).pieces()) {
                indices += piece.indexCount();
            }
        }
        return indices;
    }
}

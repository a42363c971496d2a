// Stand-in for Minecraft's LevelRenderer: a frame of the level: the level render events in order, around the main level
// pass on the main target, which draws the opaque then the translucent sections.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    /** Whether every queued section has been built; the stand-in keeps no section geometry, so none ever waits. */
    public boolean hasRenderedAllSections() {
        return true;
    }

    /**
     * One frame: the main pass with its events: START_MAIN before the terrain, BEFORE_TRANSLUCENT_TERRAIN after the
     * opaque terrain, END_MAIN at the end. The level pass draws into the main target's colour and depth.
     */
    public void renderLevel(GameRenderer gameRenderer, LevelRenderState state) {
        LevelTerrainRenderContext context = new LevelTerrainRenderContext(gameRenderer, state);
        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        RenderTarget main = gameRenderer.mainRenderTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "Main level")
                .withColorAttachment(main.getColorTextureView()).withDepthAttachment(main.getDepthTextureView()).build())) {
            renderSectionLayer(ChunkSectionLayerGroup.OPAQUE, pass);
            LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(context);
            renderSectionLayer(ChunkSectionLayerGroup.TRANSLUCENT, pass);
        }
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
    }

    /** Draws one group of the built sections into the level pass; the stand-in keeps no section geometry, so it draws none. */
    private void renderSectionLayer(ChunkSectionLayerGroup group, RenderPass pass) {
    }
}

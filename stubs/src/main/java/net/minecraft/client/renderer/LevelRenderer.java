// Stand-in for Minecraft's LevelRenderer: a frame of the level: the level render events in order, around the main level
// pass on the main target, which draws the opaque then the translucent sections (by Sodium while it is loaded: the
// chunks and block changes go to it); Vitrail's stages where it hooks them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import dev.vitrail.platform.EngineStages;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelRenderer {
    /** Sodium's world renderer, while Sodium is loaded. */
    private final SodiumWorldRenderer sodium = FabricLoader.getInstance().isModLoaded("sodium") ? new SodiumWorldRenderer() : null;
    /** The shader pack's frame, while a pack draws. */
    private EngineStages.Frame pack;

    /** The level drawn from now on (null when the client leaves it). */
    public void setLevel(ClientLevel level) {
        if (sodium != null) sodium.setLevel();
    }

    /** A chunk arrived: its sections are built. */
    public void chunkLoaded(LevelChunk chunk) {
        if (sodium != null) sodium.chunkChanged(chunk);
    }

    public void chunkUnloaded(ChunkPos pos) {
        if (sodium != null) sodium.chunkUnloaded(pos);
    }

    /** A block changed: its section is built again. */
    public void blockChanged(BlockPos pos) {
        if (sodium != null) sodium.sectionChanged(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** Whether every queued section has been built; the stand-in keeps no section geometry, so none ever waits. */
    public boolean hasRenderedAllSections() {
        return true;
    }

    /**
     * One frame: the main pass with its events: START_MAIN before the terrain, BEFORE_TRANSLUCENT_TERRAIN after the
     * opaque terrain, END_MAIN at the end. The level pass draws into the main target's colour and depth; while a Vitrail
     * shader pack draws, Vitrail's stages run around it and its geometry pass takes its place.
     */
    public void renderLevel(GameRenderer gameRenderer, LevelRenderState state) {
        LevelTerrainRenderContext context = new LevelTerrainRenderContext(gameRenderer, state);
        RenderTarget main = gameRenderer.mainRenderTarget();
        pack = EngineStages.beginWorld(main);
        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(pack != null ? pack.geometryPass() : RenderPassDescriptor.builder(
                () -> "Main level").withColorAttachment(main.getColorTextureView()).withDepthAttachment(main.getDepthTextureView()).build())) {
            if (pack != null) pack.opaqueBlocks(pass);
            renderSectionLayer(ChunkSectionLayerGroup.OPAQUE, pass);
            if (pack != null) EngineStages.afterOpaqueBlocks();
            LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(context);
            if (pack != null) pack.translucentBlocks(pass);
            renderSectionLayer(ChunkSectionLayerGroup.TRANSLUCENT, pass);
        }
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
        if (pack != null) pack.endWorld(main, encoder);
    }

    /** Draws one group of the built sections into the level pass: Sodium's, the game's own keeping no geometry here. */
    private void renderSectionLayer(ChunkSectionLayerGroup group, RenderPass pass) {
        if (sodium != null) sodium.drawChunkLayer(group, pass, pack == null ? List.of() : pack.terrain(group));
    }
}

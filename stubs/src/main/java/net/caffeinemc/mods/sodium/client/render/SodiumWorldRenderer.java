// Stand-in for Sodium's world renderer: while Sodium is loaded the game's level renderer hands it the chunk sections. A
// chunk that arrives, or one whose block changes, is meshed (no geometry is built here): each of its sections that holds
// blocks gets its render region's id (a region is 8 x 4 x 8 sections) and its mesh time, in milliseconds since the
// renderer was made. A region whose chunks are all unloaded has its times cleared, and the section times are deleted
// with the level. Each frame draws the opaque, then the translucent group into the level pass, with a shader pack's
// terrain pipelines while one draws.
package net.caffeinemc.mods.sodium.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.render.chunk.IntPool;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.SodiumChunkSection;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class SodiumWorldRenderer {
    private final long start = System.currentTimeMillis();
    private final IntPool ids = new IntPool();
    private final Map<List<Integer>, RenderRegion> regions = new HashMap<>();
    /** The chunks meshed in each region. */
    private final Map<RenderRegion, Set<Long>> chunks = new HashMap<>();
    private UniformBufferManager uniforms;
    private SodiumChunkSection sections;

    /** A new level: the old one's section times are deleted. */
    public void setLevel() {
        if (uniforms != null) uniforms.delete();
        uniforms = new UniformBufferManager();
        sections = new SodiumChunkSection(uniforms);
        regions.clear();
        chunks.clear();
    }

    public void chunkChanged(LevelChunk chunk) {
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].hasOnlyAir()) sectionChanged(chunk.getPos().x(), chunk.getMinSectionY() + i, chunk.getPos().z());
        }
    }

    public void sectionChanged(int x, int y, int z) {
        RenderRegion region = regions.computeIfAbsent(List.of(x >> 3, y >> 2, z >> 3),
                key -> new RenderRegion((x >> 3) << 7, (z >> 3) << 7));
        chunks.computeIfAbsent(region, key -> new HashSet<>()).add(ChunkPos.pack(x, z));
        uniforms.writeMeshTimes(region.getOrAcquireId(ids), (x & 7) << 5 | (z & 7) << 2 | (y & 3),
                (int) (System.currentTimeMillis() - start));
    }

    public void chunkUnloaded(ChunkPos pos) {
        for (Map.Entry<RenderRegion, Set<Long>> region : chunks.entrySet()) {
            if (region.getValue().remove(pos.pack()) && region.getValue().isEmpty()) {
                uniforms.clearRegionTimes(region.getKey().getOrAcquireId(ids));
            }
        }
    }

    /** One group of the sections, with the pack's pipelines for it, or Sodium's own when that list is empty. */
    public void drawChunkLayer(ChunkSectionLayerGroup group, RenderPass pass, List<RenderPipeline> packPipelines) {
        sections.usePipelines(packPipelines);
        sections.renderGroup(group, pass, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), null, false);
    }
}

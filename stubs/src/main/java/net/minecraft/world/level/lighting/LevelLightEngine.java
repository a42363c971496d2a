// Stand-in for Minecraft's LevelLightEngine: sky light straight down from the top, block light spread from emitters within a chunk.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    /** An engine that holds no light at all. */
    public static final LevelLightEngine EMPTY = new LevelLightEngine(false);

    private final boolean hasSkyLight;
    private final Map<Long, DataLayer> sky = new ConcurrentHashMap<>();
    private final Map<Long, DataLayer> block = new ConcurrentHashMap<>();

    public LevelLightEngine(boolean hasSkyLight) {
        this.hasSkyLight = hasSkyLight;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<Long, DataLayer> layers = layer == LightLayer.SKY ? sky : block;
        return section -> layers.get(section.asLong());
    }

    /** Stores a section's light, as loading a saved chunk does. */
    public void queueSectionData(LightLayer layer, SectionPos section, DataLayer data) {
        (layer == LightLayer.SKY ? sky : block).put(section.asLong(), data);
    }

    /** Computes and stores the light of every section of the chunk. */
    public void lightChunk(ChunkAccess chunk) {
        if (this == EMPTY) {
            return;
        }
        int sections = chunk.getSectionsCount();
        DataLayer[] skyLayers = new DataLayer[sections];
        DataLayer[] blockLayers = new DataLayer[sections];
        for (int i = 0; i < sections; i++) {
            skyLayers[i] = new DataLayer();
            blockLayers[i] = new DataLayer();
        }
        int minY = chunk.getMinY();
        int height = chunk.getHeight();
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int light = hasSkyLight ? 15 : 0;
                for (int y = minY + height - 1; y >= minY; y--) {
                    BlockState state = chunk.getSectionBlockState(x, y, z);
                    light = Math.max(0, light - state.getLightDampening());
                    skyLayers[(y - minY) >> 4].set(x, y & 15, z, light);
                    int emission = state.getLightEmission();
                    if (emission > 0) {
                        blockLayers[(y - minY) >> 4].set(x, y & 15, z, emission);
                        queue.enqueue(pack(x, y - minY, z));
                    }
                }
            }
        }
        // Block light falls by one per step, and by the dampening of the block it enters.
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int cell = queue.dequeueInt();
            int x = cell & 15, z = cell >> 4 & 15, y = cell >>> 8;
            int level = blockLayers[y >> 4].get(x, y & 15, z);
            for (int[] step : steps) {
                int nx = x + step[0], ny = y + step[1], nz = z + step[2];
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) continue;
                BlockState next = chunk.getSectionBlockState(nx, ny + minY, nz);
                int reached = level - Math.max(1, next.getLightDampening());
                if (reached > blockLayers[ny >> 4].get(nx, ny & 15, nz)) {
                    blockLayers[ny >> 4].set(nx, ny & 15, nz, reached);
                    queue.enqueue(pack(nx, ny, nz));
                }
            }
        }
        for (int i = 0; i < sections; i++) {
            SectionPos section = SectionPos.of(chunk.getPos().x(), chunk.getMinSectionY() + i, chunk.getPos().z());
            if (hasSkyLight) {
                // Section light is stored at once in this stub, so layer listeners see it straight
                // away; Minecraft's queued section data takes effect only once light updates are
                // run.
                queueSectionData(LightLayer.SKY, section, skyLayers[i]);
            }
            queueSectionData(LightLayer.BLOCK, section, blockLayers[i]);
        }
    }

    private static int pack(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }
}

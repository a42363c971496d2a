// Stand-in for Minecraft's ChunkSource: where a level's chunks and light come from.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    /** The chunk at that position when it has reached the status, loading it when load is set; else null. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public abstract LevelLightEngine getLightEngine();

    /** The loaded full chunk at that position, or null. */
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }
}

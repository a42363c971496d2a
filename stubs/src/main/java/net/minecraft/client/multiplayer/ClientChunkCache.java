// Stand-in for Minecraft's ClientChunkCache: the chunks a client holds (none arrive yet: the client joins in a later change).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final Long2ObjectMap<LevelChunk> chunks = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(boolean hasSkyLight) {
        this.lightEngine = new LevelLightEngine(hasSkyLight);
    }

    /** A chunk the client holds; nothing is loaded on request. */
    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}

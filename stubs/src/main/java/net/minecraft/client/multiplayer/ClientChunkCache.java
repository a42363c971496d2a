// Stand-in for Minecraft's ClientChunkCache: the chunks a client holds, as the server sends and unloads them.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Long2ObjectMap<LevelChunk> chunks = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level, boolean hasSkyLight) {
        this.level = level;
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

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    /**
     * A chunk the server sent: the client keeps its own copy of the blocks and biomes in its level, lit by its own
     * light engine, in place of any it held there; then Fabric API's chunk-load listeners hear of it.
     */
    public LevelChunk receive(LevelChunk sent) {
        LevelChunkSection[] sections = sent.getSections().clone();
        for (int i = 0; i < sections.length; i++) sections[i] = sections[i].copy();
        LevelChunk chunk = new LevelChunk(level, sent.getPos(), sections);
        lightEngine.lightChunk(chunk);
        drop(sent.getPos());
        chunks.put(chunk.getPos().pack(), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        Minecraft.getInstance().levelRenderer.chunkLoaded(chunk);
        return chunk;
    }

    /** The server unloaded the chunk: the client lets it go, and the chunk-unload listeners hear of it. */
    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(pos.pack());
        if (chunk != null) {
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
            Minecraft.getInstance().levelRenderer.chunkUnloaded(pos);
        }
    }
}

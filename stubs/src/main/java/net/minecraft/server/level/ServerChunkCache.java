// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, loaded from its region files or generated, lit on load.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final LevelLightEngine lightEngine;
    private final Long2ObjectMap<LevelChunk> loaded = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkMap chunkMap,
            LevelLightEngine lightEngine) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkMap = chunkMap;
        this.lightEngine = lightEngine;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Loaded chunks are full; with load set, a missing chunk is read from disk or else generated. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The status argument is ignored, so any chunk comes back full; the game can return a
        // chunk generated only up to the status asked.
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk == null && load) {
            chunk = loadOrGenerate(new ChunkPos(x, z));
            loaded.put(key, chunk);
        }
        return chunk;
    }

    private LevelChunk loadOrGenerate(ChunkPos pos) {
        Optional<CompoundTag> saved = chunkMap.read(pos).join();
        if (saved.isPresent()) {
            SerializableChunkData data = SerializableChunkData.parse(level, level.palettedContainerFactory(), saved.get());
            if (data != null && data.chunkStatus().isOrAfter(ChunkStatus.FULL)) {
                return data.read(level);
            }
        }
        // Generation here runs only biomes, noise terrain and surface; the game's steps also add
        // structures, carvers and features such as ores and trees before a chunk is full.
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
        generator.createBiomes(randomState, proto);
        generator.fillFromNoise(randomState, proto);
        generator.buildSurface(randomState, new BiomeManager(proto::getNoiseBiome, BiomeManager.obfuscateSeed(level.getSeed())), proto);
        LevelChunk chunk = new LevelChunk(level, pos, proto.getSections());
        lightEngine.lightChunk(chunk);
        return chunk;
    }

    /** Writes every loaded chunk to the level's region files, each through its chunk map as the game saves. */
    public void saveAllChunks() {
        List<LevelChunk> chunks;
        synchronized (loaded) {
            chunks = List.copyOf(loaded.values());
        }
        chunks.forEach(chunkMap::save);
    }

    /** Chunk work not yet done; chunks load and generate at once here, so none ever waits. */
    public int getPendingTasksCount() {
        return 0;
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }
}

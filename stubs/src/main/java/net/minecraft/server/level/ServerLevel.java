// Stand-in for Minecraft's ServerLevel: a dimension of a server's world from a seed: its generator, chunks on disk and in memory, and light.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final AtomicLong gameTime = new AtomicLong();

    /** A level whose chunks are saved under the dimension's folder of the server's world. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator, long seed) {
        super(dimension, type, server.registryAccess());
        this.server = server;
        this.seed = seed;
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.chunkSource = new ServerChunkCache(this, generator, RandomState.create(settings, seed),
                new ChunkMap(DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("region")),
                new LevelLightEngine(type.hasSkyLight()));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }

    public LevelData getLevelData() {
        return gameTime::get;
    }
}

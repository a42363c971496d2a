// Stand-in for Minecraft's ServerLevel: a dimension of a server's world from a seed: its generator, chunks on disk and in memory, and light.
package net.minecraft.server.level;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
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
    private volatile LevelData.RespawnData respawn;

    /** A level whose chunks are saved under the dimension's folder of the server's world; it joins the server's levels. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator, long seed) {
        super(dimension, type, server.registryAccess());
        this.server = server;
        this.seed = seed;
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.chunkSource = new ServerChunkCache(this, generator, RandomState.create(settings, seed),
                new ChunkMap(this, DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("region")),
                new LevelLightEngine(type.hasSkyLight()));
        server.addLevel(this);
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

    /**
     * The nearest generated biome that matches, searched outward from a position in square rings horizontalStep apart
     * up to radius blocks, each column from the top of the level down in verticalStep steps; null if none matches.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> biome, BlockPos from, int radius,
            int horizontalStep, int verticalStep) {
        Climate.Sampler climate = chunkSource.randomState().sampler();
        for (int ring = 0; ring <= radius; ring += horizontalStep) {
            for (int dx = -ring; dx <= ring; dx += horizontalStep) {
                boolean edge = Math.abs(dx) == ring;
                for (int dz = -ring; dz <= ring; dz += edge ? horizontalStep : 2 * ring) {
                    int x = from.getX() + dx;
                    int z = from.getZ() + dz;
                    for (int y = getMaxY(); y >= getMinY(); y -= verticalStep) {
                        Holder<Biome> found = chunkSource.getGenerator().getBiomeSource().getNoiseBiome(
                                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climate);
                        if (biome.test(found)) return new Pair<>(new BlockPos(x, y, z), found);
                    }
                    if (ring == 0) break;
                }
            }
        }
        return null;
    }

    /** Where players spawn: on the generated surface at the origin. */
    public LevelData.RespawnData getRespawnData() {
        LevelData.RespawnData data = respawn;
        if (data == null) {
            int y = chunkSource.getGenerator().getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE_WG, this,
                    chunkSource.randomState());
            respawn = data = new LevelData.RespawnData(new BlockPos(0, y, 0));
        }
        return data;
    }

    /** The level's running state; the server ticks no game time here, so it stays 0. */
    public LevelData getLevelData() {
        return () -> 0L;
    }
}

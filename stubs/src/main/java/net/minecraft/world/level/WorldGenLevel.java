// Stand-in for Minecraft's WorldGenLevel: the level view world-generation features run against.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

public interface WorldGenLevel extends LevelHeightAccessor, BlockGetter {
    long getSeed();

    FluidState getFluidState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropResources, Entity breaker, int recursionLeft);

    /** One above the highest block of the heightmap's kind at x, z. */
    int getHeight(Heightmap.Types type, int x, int z);

    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require);

    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate);

    boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate);

    BlockEntity getBlockEntity(BlockPos pos);

    BiomeManager getBiomeManager();

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    RegistryAccess registryAccess();

    DimensionType dimensionType();

    FeatureFlagSet enabledFeatures();

    int getSeaLevel();

    RandomSource getRandom();

    LevelData getLevelData();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    LevelLightEngine getLightEngine();

    WorldBorder getWorldBorder();

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    int getSkyDarken();

    boolean isClientSide();

    long nextSubTickCount();

    ServerLevel getLevel();

    MinecraftServer getServer();

    ChunkSource getChunkSource();

    EnvironmentAttributeReader environmentAttributes();

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void playSound(Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void levelEvent(Entity entity, int type, BlockPos pos, int data);

    void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context);

    @Override
    default int getMinY() {
        return dimensionType().minY();
    }

    @Override
    default int getHeight() {
        return dimensionType().height();
    }
}

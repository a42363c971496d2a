/*
 * Presents a set of chunks, keyed by packed chunk position, as a WorldGenLevel so feature
 * placement can read and write blocks with no live server level. Callers fill the window through
 * put before running features. Block, fluid and height reads then find their chunk from the block
 * position, and a missing chunk or a position outside build height gives the empty answer. Chunks
 * added through put(chunk, false) are recorded in readOnly, so setBlock refuses them while reads
 * still see them. The BiomeManager, getUncachedNoiseBiome and biomeResolver all share storedBiome,
 * which prefers a chunk's stored biome over the resolver.
 */
package dev.alrarex.lod.source;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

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
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/// A window of chunks behind the [WorldGenLevel] API, so worldgen features can
/// run without a `ServerLevel`.
///
/// Blocks outside the window read as air; biomes outside it come from the
/// biome resolver. Methods with no meaning for such a level answer empty,
/// zero or null.
final class VirtualWorldGenLevel implements WorldGenLevel {
    /**
     * Keyed by ChunkPos.pack of the chunk coordinates; a later put at the same position replaces
     * the earlier chunk.
     */
    private final Long2ObjectOpenHashMap<ChunkAccess> chunks = new Long2ObjectOpenHashMap<>();
    private final long seed;
    private final int seaLevel;
    private final RegistryAccess registries;
    private final DimensionType dimensionType;
    private final FeatureFlagSet features;
    private final LevelData levelData;
    private final BiomeResolver biomes;
    private final BiomeManager biomeManager;
    private final RandomSource random;
    private final WorldBorder border = new WorldBorder();
    /**
     * Built once and returned for every position, with zero level time, inhabited time and moon
     * factor.
     */
    private final DifficultyInstance difficulty =
            new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0F);

    VirtualWorldGenLevel(long seed, int seaLevel, RegistryAccess registries,
            DimensionType dimensionType, FeatureFlagSet features, LevelData levelData,
            BiomeResolver biomes, RandomSource random) {
        this.seed = seed;
        this.seaLevel = seaLevel;
        this.registries = registries;
        this.dimensionType = dimensionType;
        this.features = features;
        this.levelData = levelData;
        this.biomes = biomes;
        this.biomeManager = new BiomeManager(this::storedBiome, BiomeManager.obfuscateSeed(seed));
        this.random = random;
    }

    /// Adds a writable chunk to the window.
    void put(ChunkAccess chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
        // Clearing the mark means re-adding a chunk through this overload makes it writable again,
        // even if it was read-only before.
        readOnly.remove(chunk.getPos().pack());
    }

    /// Adds a chunk to the window; one that is not writable can be read but
    /// rejects every block change.
    void put(ChunkAccess chunk, boolean writable) {
        put(chunk);
        // The mark is added after put(chunk) has cleared it; in the other order a read-only chunk
        // would end up writable.
        if (!writable) {
            readOnly.add(chunk.getPos().pack());
        }
    }

    /**
     * Packed positions of chunks that reject writes. It is declared below the methods, but like
     * every field initialiser it runs before the constructor body, so put can use it at once.
     */
    private final LongOpenHashSet readOnly = new LongOpenHashSet();

    /**
     * Quart coordinates step in 4-block cells, so >> 2 gives the chunk coordinate: quartX 9 covers
     * blocks 36 to 39 and lands in chunk 2. The arithmetic shift keeps negatives right: quartX -1
     * gives chunk -1.
     */
    private Holder<Biome> storedBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = chunks.get(ChunkPos.pack(quartX >> 2, quartZ >> 2));
        return chunk == null ? biomes.getNoiseBiome(quartX, quartY, quartZ)
                : chunk.getNoiseBiome(quartX, quartY, quartZ);
    }

    ChunkAccess chunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /// A resolver reading the biomes stored in the window's chunks, falling
    /// back to the biome resolver outside it.
    BiomeResolver biomeResolver() {
        return this::storedBiome;
    }

    /**
     * The arithmetic shift floors toward negative infinity, so x -1 lands in chunk -1 and x 16 in
     * chunk 1.
     */
    private ChunkAccess chunkAt(BlockPos pos) {
        return chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        // Positions outside build height are answered here, so the chunk is only asked about
        // positions within build height.
        return chunk == null || isOutsideBuildHeight(pos)
                ? Blocks.AIR.defaultBlockState()
                : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk == null || isOutsideBuildHeight(pos)
                ? Fluids.EMPTY.defaultFluidState()
                : chunk.getFluidState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        ChunkAccess chunk = chunkAt(pos);
        // A write is refused for three reasons: the chunk is not in the window, the position is
        // outside build height, or the chunk was added as read-only. In all three cases nothing is
        // changed.
        if (chunk == null || isOutsideBuildHeight(pos)
                || readOnly.contains(chunk.getPos().pack())) {
            return false; // outside the writable window
        }
        chunk.setBlockState(pos, state, flags);
        return true;
    }

    // Removing a block fills the cell with the fluid present there; destroying
    // one leaves air and drops nothing.
    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The fluid's legacy block replaces the block, so water becomes a water source block and
        // an empty cell becomes air.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, 512);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, Entity breaker,
            int recursionLeft) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    // Columns outside the window report the minimum height.
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        // The chunk heightmap is read with local coordinates (x & 15, so x -1 gives column 15).
        // The +1 turns the top block's y into the first y above it: a top block at 63 reports 64.
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        // The requested status is not consulted; any chunk in the window is returned as it stands.
        ChunkAccess chunk = chunk(chunkX, chunkZ);
        // Outside the window a caller that passed require false gets null and must handle it,
        // while require true fails with this exception.
        if (chunk == null && require) {
            throw new IllegalStateException(
                    "Chunk " + chunkX + ", " + chunkZ + " is outside the virtual window");
        }
        return chunk;
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        // Goes through getBlockState, so outside the window the predicate sees air.
        return predicate.test(getBlockState(pos));
    }

    @Override
    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        // Goes through getFluidState, so outside the window the predicate sees the empty fluid.
        return predicate.test(getFluidState(pos));
    }

    /// This level holds no block entities.
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        // Uses the same lookup as the BiomeManager, so cached and uncached biome queries agree.
        return storedBiome(quartX, quartY, quartZ);
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return features;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    /// A fixed normal difficulty for every position.
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return difficulty;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        // The empty light engine answers every light query without any lit chunks.
        return LevelLightEngine.EMPTY;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    // Ticks scheduled here are discarded: this level runs none.
    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        // Fluid ticks go to the same discarding list as block ticks.
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public int getSkyDarken() {
        return 0;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    /// Always zero: this level runs no ticks.
    @Override
    public long nextSubTickCount() {
        return 0;
    }

    @Override
    public ServerLevel getLevel() {
        // No server level exists behind this window, so this and the three methods below return
        // null; callers receive null rather than an object.
        return null;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public ChunkSource getChunkSource() {
        return null;
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return null;
    }

    // A features-only level has no entities, so these answer empty.
    @Override
    public List<Entity> getEntities(Entity except, AABB box,
            Predicate<? super Entity> predicate) {
        return List.of();
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box,
            Predicate<? super T> predicate) {
        // The typed query is empty as well, matching the untyped one above.
        return List.of();
    }

    @Override
    public List<? extends Player> players() {
        // No players are ever listed.
        return List.of();
    }

    // Notifications have no listeners in a level that was never placed in a
    // server.
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx,
            double dy, double dz) {}

    /**
     * Sounds, like particles, are dropped with no effect.
     */
    @Override
    public void playSound(Entity entity, BlockPos pos, SoundEvent sound,
            SoundSource source, float volume, float pitch) {}

    /**
     * Level events are dropped.
     */
    @Override
    public void levelEvent(Entity entity, int type, BlockPos pos, int data) {}

    /**
     * Game events are dropped too, so no listener ever receives one from this level.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
}

package dev.alrarex.lod.source;

import dev.alrarex.VoxelClient;
import dev.alrarex.bridge.ChunkGeneratorAccess;
import dev.alrarex.bridge.NoiseGeneratorAccess;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * Runs the game's noise chunk generator offline: biomes, terrain and surface
 * into virtual chunks held by a {@link VirtualWorldGenLevel}, followed by
 * optional feature decoration.
 */
final class VirtualChunkGenerator {
    /**
     * What collection fills in. {@link #NONE} is terrain+surface only;
     * {@link #VISIBLE} limits placement to the {@link #visibleSteps} plus the
     * {@code disk_} features of {@code UNDERGROUND_ORES}, skipping the
     * {@link #HIDDEN_FEATURES}; {@link #ALL} places every step.
     */
    enum Steps { NONE, VISIBLE, ALL }

    /**
     * The {@link Steps#VISIBLE} placement list for overworld-like dimensions;
     * other dimensions use the wider list below.
     */
    private static final EnumSet<GenerationStep.Decoration> VISIBLE_STEPS = EnumSet.of(
            GenerationStep.Decoration.LAKES,
            GenerationStep.Decoration.LOCAL_MODIFICATIONS,
            GenerationStep.Decoration.VEGETAL_DECORATION,
            GenerationStep.Decoration.TOP_LAYER_MODIFICATION);
    /**
     * Also RAW_GENERATION and SURFACE_STRUCTURES.
     */
    private static final EnumSet<GenerationStep.Decoration> VISIBLE_STEPS_OTHER_DIMENSIONS = EnumSet.of(
            GenerationStep.Decoration.RAW_GENERATION,
            GenerationStep.Decoration.LAKES,
            GenerationStep.Decoration.LOCAL_MODIFICATIONS,
            GenerationStep.Decoration.SURFACE_STRUCTURES,
            GenerationStep.Decoration.VEGETAL_DECORATION,
            GenerationStep.Decoration.TOP_LAYER_MODIFICATION);

    /** Per-phase nanosecond timings and counters of the generation passes. */
    static final class Stats {
        /**
         * LongAdder because passes on several threads add to the same Stats.
         */
        final LongAdder biomeNanos = new LongAdder();
        final LongAdder bandNanos = new LongAdder();
        final LongAdder heightmapNanos = new LongAdder();
        final LongAdder terrainNanos = new LongAdder(), surfaceNanos = new LongAdder();
        final LongAdder featureNanos = new LongAdder();
        final LongAdder terrainChunks = new LongAdder(), decoratedChunks = new LongAdder();

        /** Zoom-sampler counters: calls answered by the uniform shortcut, and
         *  all calls. */
        final LongAdder zoomShortcuts = new LongAdder();
        final LongAdder zoomCalls = new LongAdder();
        final LongAdder placed = new LongAdder();
        /** Caught per-feature failures by feature key and exception type. */
        final java.util.Map<String, LongAdder> failures = new java.util.concurrent.ConcurrentHashMap<>();

        /** Per-feature time, only recorded while {@link #profileFeatures} is set. */
        final java.util.Map<String, LongAdder> featureNanosById = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Volatile so a toggle from another thread is seen by running decoration.
         */
        volatile boolean profileFeatures;
    }

    /** The registries, dimension type, feature flags and level data the
     *  virtual world is built from. */
    record World(
            net.minecraft.core.RegistryAccess registries,
            net.minecraft.world.level.dimension.DimensionType dimensionType,
            net.minecraft.world.flag.FeatureFlagSet features,
            net.minecraft.world.level.storage.LevelData levelData) {
        static World of(ServerLevel level) {
            return new World(level.registryAccess(), level.dimensionType(), level.enabledFeatures(), level.getLevelData());
        }
    }

    /** Whether the terrain fill is limited to a height band around the
     *  sampled floors. */
    private volatile boolean band = true;

    private final NoiseBasedChunkGenerator generator;
    private final NoiseGeneratorSettings settings;
    private final NoiseSettings noise;
    private final RandomState random;
    private final Aquifer.FluidPicker fluids;
    private final LevelHeightAccessor heights;
    private final PalettedContainerFactory containers;
    private final Set<Holder<Biome>> possibleBiomes;
    private final List<FeatureSorter.StepFeatureData> featuresPerStep;
    private final World world;
    private final long seed;
    private final ThreadLocal<BiomeManager.NoiseBiomeSource> resolvers;
    private final NoiseHeightSampler floors;
    /** {@link #settings} with ore veins disabled, used for the terrain fill. */
    private final NoiseGeneratorSettings terrainSettings;

    private final Set<GenerationStep.Decoration> visibleSteps;

    /** Margin below the lowest sampled floor. */
    static final int BAND_BELOW = 16;
    /** Margin above the highest sampled floor or sea level. */
    static final int BAND_ABOVE = 16;
    /** Biome fill margins around the terrain band. */
    private static final int BIOMES_BELOW = 16;
    private static final int BIOMES_ABOVE = 48;

    private VirtualChunkGenerator(
            ServerLevel level,
            NoiseBasedChunkGenerator generator,
            List<FeatureSorter.StepFeatureData> featuresPerStep,
            Aquifer.FluidPicker fluids) {
        this(World.of(level), generator, level.getChunkSource().randomState(), level.getSeed(),
                LevelHeightAccessor.create(level.getMinY(), level.getHeight()), level.palettedContainerFactory(),
                DimensionRules.of(level.dimensionType()).isDefault(), featuresPerStep, fluids);
    }

    VirtualChunkGenerator(
            World world,
            NoiseBasedChunkGenerator generator,
            RandomState random,
            long seed,
            LevelHeightAccessor heights,
            PalettedContainerFactory containers,
            boolean overworldLike,
            List<FeatureSorter.StepFeatureData> featuresPerStep,
            Aquifer.FluidPicker fluids) {
        this.world = world;
        this.generator = generator;
        this.settings = generator.generatorSettings().value();
        this.heights = heights;
        // Noise bounds clamped to the level's height, the outer limits of every band.
        this.noise = settings.noiseSettings().clampToHeightAccessor(heights);
        this.random = random;
        this.fluids = fluids;
        this.containers = containers;
        this.possibleBiomes = generator.getBiomeSource().possibleBiomes();
        this.featuresPerStep = featuresPerStep;
        this.seed = seed;
        // Each thread gets its own resolver instance over the shared biome source and sampler.
        this.resolvers = ThreadLocal.withInitial(() -> (x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, random.sampler()));
        // Null when no sampler can be built; band() then always returns the full noise height.
        this.floors = NoiseHeightSampler.create(generator, random, heights, fluids).orElse(null);
        // Used only for the noise fill; the surface pass still gets settings.
        this.terrainSettings = withoutOreVeins(settings);
        // Overrides the field's initial true: only overworld-like dimensions start with the band
        // on.
        this.band = overworldLike;
        this.visibleSteps = overworldLike ? VISIBLE_STEPS : VISIBLE_STEPS_OTHER_DIMENSIONS;
    }

    /** Enables or disables the height band of the terrain fill. */
    void band(boolean enabled) {
        band = enabled;
    }

    void primeHeightmaps(ChunkAccess chunk, Set<Heightmap.Types> types) {
        if (reference) {
            Heightmap.primeHeightmaps(chunk, types);
        } else {
            Heightmaps.prime(chunk, types);
        }
    }

    /**
     * Uses the vanilla reference paths (biome fill, heightmap priming, corner
     * sampling and per-block fill) instead of the faster ones.
     */
    private volatile boolean reference;
    void reference(boolean enabled) {
        reference = enabled;
    }

    static Optional<VirtualChunkGenerator> forLevel(ServerLevel level) {
        // Only noise-based generators can be run offline; any other yields empty.
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
            return Optional.empty();
        }
        // A generator without the bridge interfaces fails the cast with a RuntimeException, which
        // is logged and yields empty.
        try {
            ChunkGeneratorAccess access = (ChunkGeneratorAccess) generator;
            List<FeatureSorter.StepFeatureData> featuresPerStep = access.macosVoxel$featuresPerStep().get();
            Aquifer.FluidPicker fluids = ((NoiseGeneratorAccess) generator).macosVoxel$globalFluidPicker().get();
            return Optional.of(new VirtualChunkGenerator(level, generator, featuresPerStep, fluids));
        } catch (RuntimeException error) {
            VoxelClient.LOGGER.warn("Virtual chunk generator unavailable: {}", error.toString());
            return Optional.empty();
        }
    }

    int minY() {
        return heights.getMinY();
    }

    /**
     * Fills a size² window: biomes, then terrain+surface for every chunk;
     * unless {@code steps} is {@link Steps#NONE}, the chunks inside
     * {@code decorateMargin} get their final heightmaps primed and are
     * decorated. {@code WORLD_SURFACE} is primed for every chunk last.
     */
    VirtualWorldGenLevel generate(int minChunkX, int minChunkZ, int size, int decorateMargin, Steps steps, Stats stats) {
        VirtualWorldGenLevel window = window(minChunkX, minChunkZ);
        long start = System.nanoTime();
        // All biomes come first, because each chunk's terrain zoom reads its neighbours' biomes
        // through the window.
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                window.put(biomes(new ChunkPos(minChunkX + dx, minChunkZ + dz)));
            }
        }
        stats.biomeNanos.add(System.nanoTime() - start);
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                ProtoChunk chunk = (ProtoChunk) window.chunk(minChunkX + dx, minChunkZ + dz);
                var zoom = new UniformZoomBiomeManager(
                        window.biomeResolver(),
                        BiomeManager.obfuscateSeed(seed),
                        minChunkX + dx,
                        minChunkZ + dz,
                        heights.getMinY(),
                        heights.getMaxY());
                terrain(chunk, zoom, stats);
                stats.zoomShortcuts.add(zoom.shortcuts);
                // Every zoom call is counted either as a shortcut or as a zoom.
                stats.zoomCalls.add(zoom.shortcuts + zoom.zooms);
            }
        }
        if (steps != Steps.NONE) {
            // Only chunks at least decorateMargin from every edge are decorated; the rest serve as
            // neighbours. For example, size 5 and margin 1 decorate the middle 3 x 3. With 2 *
            // margin >= size nothing is decorated.
            for (int dz = decorateMargin; dz < size - decorateMargin; dz++) {
                for (int dx = decorateMargin; dx < size - decorateMargin; dx++) {
                    // Every interior chunk is primed before any is decorated, so a feature
                    // reaching into a neighbouring interior chunk finds its heightmaps primed.
                    primeHeightmaps(window.chunk(minChunkX + dx, minChunkZ + dz), ChunkStatus.FINAL_HEIGHTMAPS);
                }
            }
            for (int dz = decorateMargin; dz < size - decorateMargin; dz++) {
                for (int dx = decorateMargin; dx < size - decorateMargin; dx++) {
                    decorate(window, window.chunk(minChunkX + dx, minChunkZ + dz), steps, stats);
                }
            }
        }
        // Always, and after decoration, so WORLD_SURFACE includes the
        // placed features.
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                primeHeightmaps(window.chunk(minChunkX + dx, minChunkZ + dz), EnumSet.of(Heightmap.Types.WORLD_SURFACE));
            }
        }
        return window;
    }

    VirtualWorldGenLevel window(int minChunkX, int minChunkZ) {
        return new VirtualWorldGenLevel(seed, generator.getSeaLevel(),
                world.registries(), world.dimensionType(), world.features(), world.levelData(),
                resolvers.get(), random.getOrCreateRandomFactory(
                        Identifier.withDefaultNamespace("macos_voxel_virtual")).at(minChunkX << 4, 0, minChunkZ << 4));
    }

    /**
     * Terrain + surface for one chunk within its sampled height band, with
     * biomes filled only for the sections around that band. The heightmaps
     * come back primed over {@link #WORLDGEN_AND_FINAL}.
     */
    ProtoChunk terrainChunk(ChunkPos pos, Stats stats) {
        long start = System.nanoTime();
        int[] band = band(pos);
        stats.bandNanos.add(System.nanoTime() - start);
        // The biome fill extends 16 blocks below and 48 above the terrain band.
        int fromY = band[0] - BIOMES_BELOW, toY = band[1] + BIOMES_ABOVE;
        ProtoChunk chunk;
        // The band's memoized neighbour ring, reused by the biome zoom.
        QuartBiomes ring = null;
        // Reference mode fills biomes through the generator directly and leaves ring null, so the
        // zoom uses the cache and live noise for neighbours.
        if (reference) {
            chunk = biomes(pos, fromY, toY);
        } else {
            var local = bandBiomes(pos, fromY, toY);
            chunk = local.chunk();
            ring = local.ring();
        }
        // Measured from start, so this also includes the band time recorded in bandNanos.
        stats.biomeNanos.add(System.nanoTime() - start);
        var zoom = new UniformZoomBiomeManager(
                new StoredBiomes(chunk, ring, resolvers.get()),
                BiomeManager.obfuscateSeed(seed),
                pos.x(),
                pos.z(),
                fromY,
                toY);
        terrain(chunk, zoom, band, stats);
        stats.zoomShortcuts.add(zoom.shortcuts);
        stats.zoomCalls.add(zoom.shortcuts + zoom.zooms);
        long primeStart = System.nanoTime();
        primeHeightmaps(chunk, WORLDGEN_AND_FINAL);
        stats.heightmapNanos.add(System.nanoTime() - primeStart);
        return chunk;
    }

    /**
     * Biome source for the zoom: the chunk's own quart cells are read from the
     * chunk, neighbouring cells from the band ring when inside it and from live
     * noise otherwise; cells outside the chunk are cached.
     */
    private static final class StoredBiomes implements BiomeManager.NoiseBiomeSource {
        private final ChunkAccess chunk;
        private final int chunkX;
        private final int chunkZ;
        private final QuartBiomes ring;
        private final BiomeManager.NoiseBiomeSource noise;
        /**
         * Unsynchronized and owned by one StoredBiomes, which terrainChunk creates per call.
         */
        private final Long2ObjectOpenHashMap<Holder<Biome>> outside = new Long2ObjectOpenHashMap<>();

        StoredBiomes(ChunkAccess chunk, QuartBiomes ring, BiomeManager.NoiseBiomeSource noise) {
            this.chunk = chunk;
            this.chunkX = chunk.getPos().x();
            this.chunkZ = chunk.getPos().z();
            this.ring = ring;
            this.noise = noise;
        }

        @Override
        public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
            // A quart belongs to this chunk when quart >> 2 equals the chunk coordinate.
            if (net.minecraft.core.QuartPos.toSection(quartX) == chunkX
                    && net.minecraft.core.QuartPos.toSection(quartZ) == chunkZ) {
                return chunk.getNoiseBiome(quartX, quartY, quartZ);
            }
            // Packs quart coordinates into a cache key. The values lie far inside BlockPos's
            // packed field ranges.
            long key = BlockPos.asLong(quartX, quartY, quartZ);
            var biome = outside.get(key);
            if (biome == null) {
                biome = ring != null && ring.contains(quartX, quartY, quartZ)
                        ? ring.resolver().getNoiseBiome(quartX, quartY, quartZ)
                        : noise.getNoiseBiome(quartX, quartY, quartZ);
                outside.put(key, biome);
            }
            return biome;
        }
    }

    /** A memoized quart-space biome resolver and the inclusive box it covers. */
    private record QuartBiomes(BiomeManager.NoiseBiomeSource resolver,
                               int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean contains(int quartX, int quartY, int quartZ) {
            return quartX >= minX && quartX <= maxX
                    && quartY >= minY && quartY <= maxY
                    && quartZ >= minZ && quartZ <= maxZ;
        }
    }

    private record BandBiomes(ProtoChunk chunk, QuartBiomes ring) {}

    /**
     * Fills the biomes of the sections covering {@code [fromY, toY]} through a
     * memoizing resolver over the chunk plus a one-quart ring around it, and
     * returns that resolver as the ring for the zoom.
     */
    private BandBiomes bandBiomes(ChunkPos pos, int fromY, int toY) {
        int qx0 = net.minecraft.core.QuartPos.fromBlock(pos.getMinBlockX());
        int qz0 = net.minecraft.core.QuartPos.fromBlock(pos.getMinBlockZ());
        // fromY can lie below the world after BIOMES_BELOW, and toY above it, so sections are
        // clamped. The quart layers y0..y1 are not clamped.
        int sectionY0 = Math.max(heights.getMinSectionY(), fromY >> 4);
        int sectionY1 = Math.min(heights.getMaxSectionY(), toY >> 4);
        // Quart layers a zoom reads when it offsets by two blocks and also reads the next cell up.
        // For example, fromY = -64 gives (-66) >> 2 = -17, one layer below the section's own quart
        // -16, so the grid reaches below the filled sections.
        int y0 = Math.min(net.minecraft.core.QuartPos.fromSection(sectionY0), (fromY - 2) >> 2);
        // Top layer: the last filled section's top quart, or the zoom's highest read if that is
        // higher. For example, toY = 100 gives section 6, so max(24 + 3, (98 >> 2) + 1 = 25) = 27.
        int y1 = Math.max(net.minecraft.core.QuartPos.fromSection(sectionY1) + 3, ((toY - 2) >> 2) + 1);
        int height = y1 - y0 + 1;
        // 6 x 6 quart columns: the chunk's 4 x 4 plus the ring
        @SuppressWarnings("unchecked") Holder<Biome>[] grid = new Holder[36 * height];
        var delegate = resolvers.get();
        BiomeManager.NoiseBiomeSource resolver = (x, y, z) -> {
            // Maps a quart cell into the 6 x 6 x height grid: x and z run from qx0 - 1 to qx0 + 4,
            // so x - qx0 + 1 lies in 0..5. For example, x = qx0 - 1, z = qz0 + 4 and y = y0 give
            // index (0 * 6 + 5) * 6 + 0 = 30. Only cells inside the box returned below are valid.
            // A cell outside it lands on the wrong slot or goes out of bounds, which is why
            // StoredBiomes checks contains first.
            int index = ((y - y0) * 6 + z - qz0 + 1) * 6 + x - qx0 + 1;
            var cached = grid[index];
            if (cached == null) {
                grid[index] = cached = delegate.getNoiseBiome(x, y, z);
            }
            return cached;
        };
        var chunk = new ProtoChunk(pos, UpgradeData.EMPTY, heights, containers, null);
        // Sections outside sectionY0..sectionY1 keep the biomes the new ProtoChunk starts with.
        for (int sectionY = sectionY0; sectionY <= sectionY1; sectionY++) {
            chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)).fillBiomesFromNoise(
                    (x, y, z, out) -> resolver.getNoiseBiome(x, y, z), random.sampler(),
                    qx0, net.minecraft.core.QuartPos.fromSection(sectionY), qz0);
        }
        chunk.setPersistedStatus(ChunkStatus.BIOMES);
        // Inclusive box: qx0 - 1..qx0 + 4 and qz0 - 1..qz0 + 4 are the 6 x 6 columns of the grid.
        return new BandBiomes(chunk, new QuartBiomes(
                resolver, qx0 - 1, y0, qz0 - 1,
                qx0 + 4, y1,
                qz0 + 4));
    }

    /**
     * A SURFACE copy of a terrain chunk for decoration. With {@code writable}
     * the sections are deep-copied so placement does not write into the
     * terrain chunk; the worldgen and final heightmaps are carried over.
     */
    ProtoChunk copyForDecoration(ProtoChunk terrain, boolean writable) {
        var sections = terrain.getSections();
        if (writable) {
            var copies = new LevelChunkSection[sections.length];
            for (int i = 0; i < sections.length; i++) {
                copies[i] = sections[i].copy();
            }
            sections = copies;
        }
        // Without writable, the copy shares the terrain chunk's section objects, so placement
        // writes into both.
        var copy = new ProtoChunk(terrain.getPos(), UpgradeData.EMPTY, sections,
                new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), heights, containers, null);
        copy.setPersistedStatus(ChunkStatus.SURFACE);
        // Only types present on the terrain chunk are copied; a missing one stays absent on the
        // copy.
        for (var entry : terrain.getHeightmaps()) {
            if (WORLDGEN_AND_FINAL.contains(entry.getKey())) {
                // Raw data is cloned, so heightmap updates on the copy do not reach the terrain
                // chunk.
                copy.setHeightmap(entry.getKey(), entry.getValue().getRawData().clone());
            }
        }
        return copy;
    }

    /** The heightmaps primed after the surface pass and carried into
     *  decoration copies. */
    private static final EnumSet<Heightmap.Types> WORLDGEN_AND_FINAL = EnumSet.of(
            Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    /** Largest palette the direct fill packs at four bits per block; a
     *  section with more distinct states falls back to the per-block fill. */
    private static final int DIRECT_PALETTE = 16;

    /** Decorates one chunk with the {@link Steps#VISIBLE} steps. */
    void decorateChunk(VirtualWorldGenLevel window, ChunkAccess chunk, Stats stats) {
        decorate(window, chunk, Steps.VISIBLE, stats);
    }

    /** Biomes from the generator's biome source into a fresh
     *  {@link ProtoChunk}, for the sections covering {@code [fromY, toY]}. */
    private ProtoChunk biomes(ChunkPos pos, int fromY, int toY) {
        var chunk = new ProtoChunk(pos, UpgradeData.EMPTY, heights, containers, null);
        int sectionY0 = Math.max(heights.getMinSectionY(), fromY >> 4);
        int sectionY1 = Math.min(heights.getMaxSectionY(), toY >> 4);
        for (int sectionY = sectionY0; sectionY <= sectionY1; sectionY++) {
            chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)).fillBiomesFromNoise(
                    generator.getBiomeSource(), random.sampler(),
                    net.minecraft.core.QuartPos.fromBlock(pos.getMinBlockX()),
                    net.minecraft.core.QuartPos.fromSection(sectionY),
                    net.minecraft.core.QuartPos.fromBlock(pos.getMinBlockZ()));
        }
        chunk.setPersistedStatus(ChunkStatus.BIOMES);
        return chunk;
    }

    /** Whole-column biome fill. */
    private ProtoChunk biomes(ChunkPos pos) {
        return biomes(pos, heights.getMinY(), heights.getMaxY());
    }

    /**
     * The vertical range filled for a chunk: the full noise height, or, with
     * the band enabled and a floor sample available, the sampled floors'
     * range widened by {@link #BAND_BELOW} / {@link #BAND_ABOVE} (the top at
     * least sea level) and rounded outward to the cell grid.
     */
    private int[] band(ChunkPos pos) {
        int minY = this.noise.minY();
        int maxY = this.noise.minY() + this.noise.height();
        if (this.band && floors != null) {
            // All 25 entries feed the min/max below, so a non-null search must have written each
            // one. An unwritten entry would count as y 0.
            short[] floor = new short[25];
            var search = reference
                    ? floors.sampleCornersReference(pos.getMinBlockX(), pos.getMinBlockZ(), 4, 5, floor, CornerTileSearch.Mode.RESEEDED)
                    : floors.sampleCorners(pos.getMinBlockX(), pos.getMinBlockZ(), 4, 5, floor, CornerTileSearch.Mode.RESEEDED);
            // A null search keeps the full noise height.
            if (search != null) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (short value : floor) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
                // Rounded outward to whole noise cells; floorDiv keeps negatives rounding down.
                // For example, floors 63..80, sea level 63 and cell height 8 give minY =
                // floorDiv(47, 8) * 8 = 40.
                minY = Math.max(minY, Math.floorDiv(min - BAND_BELOW, this.noise.getCellHeight()) * this.noise.getCellHeight());
                // In the same example, ceilDiv(80 + 16, 8) * 8 = 96. Both ends stay clamped to the
                // clamped noise range.
                maxY = Math.min(maxY, Math.ceilDiv(Math.max(max, generator.getSeaLevel()) + BAND_ABOVE, this.noise.getCellHeight()) * this.noise.getCellHeight());
            }
        }
        return new int[] { minY, maxY };
    }

    private void terrain(ProtoChunk chunk, BiomeManager biomeZoomer, Stats stats) {
        terrain(chunk, biomeZoomer, band(chunk.getPos()), stats);
    }

    /** Fills and surfaces the chunk within an already resolved band. */
    private void terrain(ProtoChunk chunk, BiomeManager biomeZoomer, int[] band, Stats stats) {
        long start = System.nanoTime();
        ChunkPos pos = chunk.getPos();
        int floor = band[0], ceiling = band[1];
        // The band ends are cell-aligned, or the clamped noise bounds, so the height is a whole
        // number of cells.
        NoiseSettings bandNoise = new NoiseSettings(floor, ceiling - floor,
                noise.noiseSizeHorizontal(), noise.noiseSizeVertical());
        var noiseChunk = new LegacyNoiseChunk(random, terrainSettings, fluids, pos, bandNoise);
        LegacyNoiseChunk.BlockVolume volume = noiseChunk.sample(chunk, bandNoise, settings.defaultBlock());
        // The direct palette build fails on a section with too many distinct
        // states, leaving the chunk untouched; the per-block path then fills
        // it. Reference mode always uses the per-block path.
        if (reference || !fillDirect(volume, chunk)) {
            fillPerBlock(volume, chunk);
        }
        long filled = System.nanoTime();
        stats.terrainNanos.add(filled - start);
        // Needs the filled blocks and the WG heightmaps written by either fill path.
        random.surfaceSystem().buildSurface(random, biomeZoomer, settings.useLegacyRandomSource(),
                new WorldGenerationContext(generator, chunk.getHeightAccessorForGeneration()),
                chunk, noiseChunk, settings.surfaceRule(), possibleBiomes);
        stats.surfaceNanos.add(System.nanoTime() - filled);
        chunk.setPersistedStatus(ChunkStatus.SURFACE);
        stats.terrainChunks.increment();
    }

    /** {@code s} with ore veins switched off, or {@code s} itself when they
     *  already are. */
    static NoiseGeneratorSettings withoutOreVeins(NoiseGeneratorSettings s) {
        // The tenth argument is oreVeinsEnabled, set to false; every other field is passed through
        // in order.
        return s.oreVeinsEnabled() ? new NoiseGeneratorSettings(s.noiseSettings(), s.defaultBlock(), s.defaultFluid(),
                s.noiseRouter(), s.surfaceRule(), s.spawnTarget(), s.seaLevel(), s.disableMobGeneration(),
                s.aquifersEnabled(), false, s.useLegacyRandomSource()) : s;
    }

    /** The generic path: writes every non-air cell through its section and
     *  updates both worldgen heightmaps. A null cell is the default block. */
    private void fillPerBlock(LegacyNoiseChunk.BlockVolume volume, ChunkAccess chunk) {
        BlockState defaultBlock = settings.defaultBlock();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        for (int zi = 0; zi < volume.sizeZ(); zi++) {
            int z = volume.blockZ(zi);
            for (int xi = 0; xi < volume.sizeX(); xi++) {
                int x = volume.blockX(xi);
                // Walks top-down, like fillDirect, though here every heightmap update sees each
                // non-air state.
                for (int yi = volume.sizeY() - 1; yi >= 0; yi--) {
                    int y = volume.blockY(yi);
                    BlockState state = volume.state(xi, yi, zi);
                    if (state == null) {
                        state = defaultBlock;
                    }
                    if (!state.isAir()) {
                        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                        // Writes without the section lock; the chunk is not shared during the
                        // fill.
                        section.setBlockState(x & 15, y & 15, z & 15, state, false);
                        oceanFloor.update(x & 15, y, z & 15, state);
                        worldSurface.update(x & 15, y, z & 15, state);
                    }
                }
            }
        }
    }

    /**
     * The same fill, built as packed section containers: each touched
     * section gets a palette of at most {@link #DIRECT_PALETTE} states
     * (index 0 the container's default state) and 4-bit storage, which is
     * unpacked into a new container. The worldgen heightmaps are updated
     * from the topmost non-air and topmost opaque state per column.
     *
     * @return false when some section holds more than {@link #DIRECT_PALETTE}
     *         states; the chunk is then left unchanged.
     */
    private boolean fillDirect(LegacyNoiseChunk.BlockVolume volume, ChunkAccess chunk) {
        BlockState defaultBlock = settings.defaultBlock();

        // Assumes blockY grows with yi, so index 0 is the lowest section and sizeY - 1 the
        // highest.
        int firstSection = volume.blockY(0) >> 4;
        int lastSection = volume.blockY(volume.sizeY() - 1) >> 4;
        var palettes = new net.minecraft.world.level.block.state.BlockState[lastSection - firstSection + 1][];
        var lengths = new int[palettes.length];
        var bits = new long[palettes.length][];

        // Heightmap inputs gathered on the downward walk: the first state
        // passing OCEAN_FLOOR_WG's opacity test and the first non-air state
        // of each column, with their y.
        var solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        var floorStates = new BlockState[16 * 16];
        var surfaceStates = new BlockState[16 * 16];
        var floorYs = new int[16 * 16];
        var surfaceYs = new int[16 * 16];
        // A column's states are long runs of the same object, so the derived predicate is memoized
        BlockState memoState = null;
        // Only valid paired with memoState; reset whenever the state object changes.
        boolean memoSolid = false;

        for (int zi = 0; zi < volume.sizeZ(); zi++) {
            int z = volume.blockZ(zi);
            for (int xi = 0; xi < volume.sizeX(); xi++) {
                int x = volume.blockX(xi);
                // x + z * 16. The heightmap loop below decodes it as column2d & 15 for x and
                // column2d >> 4 for z.
                int column2d = (x & 15) + (z & 15) * 16;
                // Walks top-down, so the first hit recorded per column below is that column's
                // topmost match.
                for (int yi = volume.sizeY() - 1; yi >= 0; yi--) {
                    int y = volume.blockY(yi);
                    BlockState state = volume.state(xi, yi, zi);
                    if (state == null) {
                        state = defaultBlock;
                    }
                    if (!state.isAir()) {
                        // Section index relative to firstSection.
                        int section = (y >> 4) - firstSection;
                        var palette = palettes[section];
                        if (palette == null) {
                            // Allocated lazily, so a section that received no non-air state keeps
                            // its existing container.
                            palette = palettes[section] = new BlockState[DIRECT_PALETTE];
                            // Index 0 is the container's default state, the
                            // value of every unwritten storage entry.
                            palette[0] = containers.defaultBlockState();
                            lengths[section] = 1;
                            // 256 longs hold 4096 = 16 x 16 x 16 entries.
                            bits[section] = new long[256]; // 4 bits per entry: 16 entries per long
                        }
                        int id = 0;
                        // Identity comparison: matching states are the same BlockState object. The
                        // search is linear over at most DIRECT_PALETTE entries.
                        while (id < lengths[section] && palette[id] != state) {
                            id++;
                        }
                        if (id == lengths[section]) {
                            // This return comes before any section or heightmap is touched, so the
                            // per-block fallback starts from an unchanged chunk.
                            if (id == DIRECT_PALETTE) {
                                return false; // too many states for 4 bits: the per-block path's job
                            }
                            palette[id] = state;
                            lengths[section]++;
                        }
                        // Same y, z, x order as the container's storage. For example, x = 3, y =
                        // 2, z = 1 gives 531, so bits go into long 33 at shift 12.
                        int index = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
                        // OR-ing is correct only because every (x, y, z) is written at most once
                        // and starts at 0. An unwritten entry keeps id 0, which is palette[0], the
                        // container's default state; skipped air cells rely on that.
                        bits[section][index >> 4] |= (long) id << ((index & 15) << 2);

                        // WORLD_SURFACE takes the column's topmost non-air state
                        if (surfaceStates[column2d] == null) {
                            surfaceStates[column2d] = state;
                            surfaceYs[column2d] = y;
                        }
                        if (floorStates[column2d] == null) {
                            if (state != memoState) {
                                memoState = state;
                                memoSolid = solid.test(state);
                            }
                            if (memoSolid) {
                                floorStates[column2d] = state;
                                floorYs[column2d] = y;
                            }
                        }
                    }
                }
            }
        }

        // Everything below replaces the section containers, so it runs only
        // once the fill is known to succeed
        var strategy = containers.blockStatesStrategy();
        var sections = chunk.getSections();
        for (int section = 0; section < palettes.length; section++) {
            if (palettes[section] == null) {
                continue;
            }
            // The palette is trimmed to its used length. getOrThrow throws if the packed data is
            // rejected, after some sections may already be replaced.
            var states = PalettedContainer.unpack(strategy, new PalettedContainerRO.PackedData<>(
                    List.of(Arrays.copyOf(palettes[section], lengths[section])),
                    Optional.of(LongStream.of(bits[section])),
                    4)).getOrThrow();
            int position = chunk.getSectionIndexFromSectionY(firstSection + section);
            // Only the block states are replaced; the section keeps its biomes from the biome
            // fill.
            sections[position] = new LevelChunkSection(states, sections[position].getBiomes());
        }

        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        for (int column2d = 0; column2d < 16 * 16; column2d++) {
            // A column with no matching state leaves that heightmap unchanged.
            if (floorStates[column2d] != null) {
                oceanFloor.update(column2d & 15, floorYs[column2d], column2d >> 4, floorStates[column2d]);
            }
            if (surfaceStates[column2d] != null) {
                worldSurface.update(column2d & 15, surfaceYs[column2d], column2d >> 4, surfaceStates[column2d]);
            }
        }
        return true;
    }

    /**
     * Per-feature results cached across windows and threads; computeIfAbsent evaluates each
     * feature once.
     */
    private final Map<PlacedFeature, Boolean> disks = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<PlacedFeature, Boolean> hidden = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether a placed feature is one of the {@link #HIDDEN_FEATURES}. */
    private boolean hidden(VirtualWorldGenLevel window, PlacedFeature feature) {
        // Matches the registry path only, so a feature with a listed path in any namespace counts
        // as hidden. An unregistered feature is never hidden.
        return hidden.computeIfAbsent(feature, f -> window.registryAccess()
                .lookupOrThrow(Registries.PLACED_FEATURE).getResourceKey(f)
                .map(key -> HIDDEN_FEATURES.contains(key.identifier().getPath()))
                .orElse(false));
    }

    /** Placed features skipped under {@link Steps#VISIBLE}: cave vegetation,
     *  dripstone and sculk. */
    private static final Set<String> HIDDEN_FEATURES = Set.of("glow_lichen", "cave_vines",
            "lush_caves_ceiling_vegetation", "lush_caves_clay", "lush_caves_vegetation", "rooted_azalea_tree", "spore_blossom",
            "classic_vines_cave_feature", "dripstone_cluster", "large_dripstone", "pointed_dripstone",
            "sculk_vein", "sculk_patch_deep_dark",
            "sculk_patch_ancient_city");

    /** Whether a placed feature's registry path starts with {@code disk_}. */
    private boolean disk(VirtualWorldGenLevel window, PlacedFeature feature) {
        // Same rule as hidden: path only, and unregistered gives false.
        return disks.computeIfAbsent(feature, f -> window.registryAccess()
                .lookupOrThrow(Registries.PLACED_FEATURE).getResourceKey(f)
                .map(key -> key.identifier().getPath().startsWith("disk_"))
                .orElse(false));
    }

    /**
     * Places, step by step, the features of the biomes in the chunk and its
     * neighbours, seeded per feature from the decoration seed; structures are
     * not placed.
     */
    private void decorate(VirtualWorldGenLevel window, ChunkAccess chunk, Steps steps, Stats stats) {
        long start = System.nanoTime();
        ChunkPos pos = chunk.getPos();
        // The origin lies at the lowest section of the window, with x and z at the chunk's minimum
        // corner.
        BlockPos origin = SectionPos.of(pos, window.getMinSectionY()).origin();
        // The initial seed has no effect on output: setDecorationSeed and setFeatureSeed reseed
        // the generator. Placement therefore depends only on the world seed, the chunk origin, the
        // feature index and the step.
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long seed = random.setDecorationSeed(this.seed, origin.getX(), origin.getZ());

        // Biomes of the chunk and its 8 neighbours, limited to the
        // generator's possible biomes.
        var accessible = new ObjectArraySet<Holder<Biome>>();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                ChunkAccess neighbour = window.chunk(pos.x() + dx, pos.z() + dz);
                // Edge chunks of the window have neighbours outside it.
                if (neighbour != null) { // a neighbour may be missing from the window
                    for (var section : neighbour.getSections()) {
                        // Collects every biome in each neighbour's palettes, including unfilled
                        // sections.
                        section.getBiomes().getAll(accessible::add);
                    }
                }
            }
        }
        // Drops biomes the generator's biome source cannot produce, whose features the step data
        // has no index for.
        accessible.retainAll(possibleBiomes);

        GenerationStep.Decoration[] decorations = GenerationStep.Decoration.values();
        for (int stepIndex = 0; stepIndex < featuresPerStep.size(); stepIndex++) {
            // stepIndex may exceed the Decoration values. Under VISIBLE such steps are skipped, so
            // decorations[stepIndex] below is only read when it is in range.
            if (steps == Steps.VISIBLE
                    && !(stepIndex < decorations.length
                    && (visibleSteps.contains(decorations[stepIndex])
                    || decorations[stepIndex] == GenerationStep.Decoration.UNDERGROUND_ORES))) {
                continue;
            }
            FeatureSorter.StepFeatureData data = featuresPerStep.get(stepIndex);

            var featureIndices = new IntArraySet();
            for (Holder<Biome> biome : accessible) {
                List<HolderSet<PlacedFeature>> biomeFeatures =
                        generator.getBiomeGenerationSettings(biome).features();
                // A biome's feature list can have fewer steps than featuresPerStep.
                if (stepIndex >= biomeFeatures.size()) {
                    continue;
                }
                for (Holder<PlacedFeature> feature : biomeFeatures.get(stepIndex)) {
                    featureIndices.add(data.indexMapping().applyAsInt(feature.value()));
                }
            }
            // Sorted feature indices give a reproducible placement order.
            int[] ordered = featureIndices.toIntArray();
            // IntArraySet iterates in insertion order, which follows biome iteration. Sorting
            // makes the order the step's global feature order.
            Arrays.sort(ordered);
            // Under VISIBLE only the disk features of the ore step are placed.
            boolean diskOnly = steps == Steps.VISIBLE
                    && decorations[stepIndex] == GenerationStep.Decoration.UNDERGROUND_ORES;
            for (int featureIndex : ordered) {
                PlacedFeature feature = data.features().get(featureIndex);
                if (diskOnly && !disk(window, feature)) {
                    continue;
                }
                if (steps == Steps.VISIBLE && hidden(window, feature)) {
                    continue;
                }
                random.setFeatureSeed(seed, featureIndex, stepIndex);
                // 0 when not profiling; the value is then unused.
                boolean profile = stats.profileFeatures;
                long featureStart = profile ? System.nanoTime() : 0;
                try {
                    if (feature.placeWithBiomeCheck(window, generator, random, origin)) {
                        stats.placed.increment();
                    }
                    if (profile) {
                        String key = window.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)
                                .getResourceKey(feature).map(k -> k.identifier().getPath()).orElse("unregistered");
                        stats.featureNanosById.computeIfAbsent(key, k -> new LongAdder())
                                .add(System.nanoTime() - featureStart);
                    }
                } catch (RuntimeException error) {
                    // Decoration is best-effort: a failing feature is counted
                    // by feature key and exception type instead of aborting
                    // the chunk.
                    String key = window.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)
                            .getResourceKey(feature).map(k -> k.identifier().toString()).orElse("unregistered")
                            + ": " + error.getClass().getSimpleName();
                    // Keyed by full identifier plus exception simple name, whereas the profiling
                    // key above uses the path only.
                    stats.failures.computeIfAbsent(key, k -> new LongAdder()).increment();
                }
            }
        }
        stats.featureNanos.add(System.nanoTime() - start);
        stats.decoratedChunks.increment();
    }
}

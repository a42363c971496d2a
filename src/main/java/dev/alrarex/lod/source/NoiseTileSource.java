package dev.alrarex.lod.source;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Generates LOD tiles straight from the world noise, never loading a chunk.
 * The floor comes from the generator's base height, and everything else is
 * read from that floor and the biome source.
 */
public final class NoiseTileSource {

    /**
     * Every column is given full light, since no chunk exists here to be lit.
     */
    private static final byte NOISE_LIGHT = 15;
    /**
     * The steep threshold scales with the cell span, so with 4-block cells a neighbor must differ
     * by 8 blocks to count as steep.
     */
    private static final int STEEP_RISE_PER_BLOCK = 2;

    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor heights;
    private final int seaLevel;
    private final BlockColors colors;
    private final NoiseHeightSampler batched;
    /**
     * Each thread builds its own resolver on first use, so resolvers are never shared between
     * threads.
     */
    private final ThreadLocal<BiomeResolver> resolvers;
    /**
     * Shared by all building threads; each biome holder's traits are computed once and then
     * reused.
     */
    private final Map<Holder<Biome>, NoiseSurfaceRules.BiomeTraits> biomeTraits =
            new ConcurrentHashMap<>();
    /**
     * These four maps are filled only in the constructor and only read afterwards.
     */
    private final Map<NoiseSurfaceRules.Ground, BlockState> groundBlocks =
            new EnumMap<>(NoiseSurfaceRules.Ground.class);
    private final Map<NoiseSurfaceRules.Band, BlockState> bandBlocks =
            new EnumMap<>(NoiseSurfaceRules.Band.class);
    private final Map<NoiseSurfaceRules.Canopy, BlockState> canopyBlocks =
            new EnumMap<>(NoiseSurfaceRules.Canopy.class);
    private final Map<NoiseSurfaceRules.WallBlock, BlockState> wallBlocks =
            new EnumMap<>(NoiseSurfaceRules.WallBlock.class);

    static final int SUSPECT_THRESHOLD = 8;
    static final int CHECKED_MAX_LEVEL = 2;

    private NoiseTileSource(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights,
            int seaLevel, BlockColors colors, Optional<NoiseHeightSampler> batched) {
        this.generator = generator;
        this.random = random;
        this.heights = heights;
        this.seaLevel = seaLevel;
        this.colors = colors;
        // Null when no batched sampler exists; every use checks for null and falls back to
        // per-cell sampling.
        this.batched = batched.orElse(null);
        BiomeSource biomes = generator.getBiomeSource();
        this.resolvers = ThreadLocal.withInitial(() ->
                WorldgenVersion.uncachedResolver(biomes, random));
        groundBlocks.put(NoiseSurfaceRules.Ground.GRASS, Blocks.GRASS_BLOCK.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.SAND, Blocks.SAND.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.RED_SAND, Blocks.RED_SAND.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.TERRACOTTA, Blocks.TERRACOTTA.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.SNOW, Blocks.SNOW_BLOCK.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.ICE, Blocks.ICE.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.STONE, Blocks.STONE.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.GRAVEL, Blocks.GRAVEL.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.MUD, Blocks.MUD.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.MYCELIUM, Blocks.MYCELIUM.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.PODZOL, Blocks.PODZOL.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.COARSE_DIRT, Blocks.COARSE_DIRT.defaultBlockState());
        groundBlocks.put(NoiseSurfaceRules.Ground.DIRT, Blocks.DIRT.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.DIRT, Blocks.DIRT.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.STONE, Blocks.STONE.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.SANDSTONE, Blocks.SANDSTONE.defaultBlockState());
        wallBlocks.put(NoiseSurfaceRules.WallBlock.MUD, Blocks.MUD.defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.PLAIN, Blocks.TERRACOTTA.defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.ORANGE, Blocks.DYED_TERRACOTTA.orange().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.YELLOW, Blocks.DYED_TERRACOTTA.yellow().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.BROWN, Blocks.DYED_TERRACOTTA.brown().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.RED, Blocks.DYED_TERRACOTTA.red().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.WHITE, Blocks.DYED_TERRACOTTA.white().defaultBlockState());
        bandBlocks.put(NoiseSurfaceRules.Band.LIGHT_GRAY, Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.OAK, Blocks.OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.SPRUCE, Blocks.SPRUCE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.BIRCH, Blocks.BIRCH_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.JUNGLE, Blocks.JUNGLE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.ACACIA, Blocks.ACACIA_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.DARK_OAK, Blocks.DARK_OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.MANGROVE, Blocks.MANGROVE_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.CHERRY, Blocks.CHERRY_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.PALE_OAK, Blocks.PALE_OAK_LEAVES.defaultBlockState());
        canopyBlocks.put(NoiseSurfaceRules.Canopy.POPLAR, WorldgenVersion.poplarLeaves());
    }

    /**
     * The source for a level's noise, or empty outside the overworld.
     * The sea level is read from the level.
     */
    public static Optional<NoiseTileSource> forLevel(ServerLevel level, BlockColors colors) {
        if (level.dimension() != Level.OVERWORLD) {
            // Only the overworld is converted.
            return Optional.empty();
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        LevelHeightAccessor heights = LevelHeightAccessor.create(
                level.getMinY(), level.getHeight());
        return Optional.of(new NoiseTileSource(generator, random, heights,
                level.getSeaLevel(), colors, NoiseHeightSampler.create(generator, random, heights)));
    }

    /** Package-visible factory with an explicit fluid picker. */
    static NoiseTileSource create(NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor heights, int seaLevel, BlockColors colors,
            Aquifer.FluidPicker fluids) {
        return new NoiseTileSource(generator, random, heights, seaLevel, colors,
                NoiseHeightSampler.create(generator, random, heights, fluids));
    }

    public int seaLevel() {
        return seaLevel;
    }

    public int minY() {
        return heights.getMinY();
    }

    /** Whether a batched height sampler is available. */
    public boolean batched() {
        return batched != null;
    }

    enum HeightPath { AUTO, PER_CELL, BATCHED, CORNERS_EXHAUSTIVE, CORNERS_SEEDED, CORNERS_RESEEDED, CORNERS_CHECKED }

    /** Per-tile detail of a corner-search floor build. */
    record FloorStats(CornerTileSearch.Stats corners, int rechecked) {}

    /**
     * Cleared at the start of each floor build so stats from an earlier tile never outlive a build
     * that skipped the corner search.
     */
    private static final ThreadLocal<FloorStats> LAST_STATS = new ThreadLocal<>();

    /** Stats for the current thread's most recent floor build; null unless it ran the corner search. */
    static FloorStats lastStats() {
        return LAST_STATS.get();
    }

    /**
     * Samples the floor height at each cell center of the tile.
     * Result is 64×64, index z * 64 + x.
     */
    short[] sampleFloors(TileKey key, HeightPath path) {
        int cell = key.cellBlocks();
        // Samples sit at cell centers: with minBlockX 128 and 8-block cells, x runs from 132 to
        // 132 + 63 * 8 = 636.
        int originX = key.minBlockX() + cell / 2;
        int originZ = key.minBlockZ() + cell / 2;
        short[] floor = new short[ColumnTile.CELLS];
        LAST_STATS.remove();
        if (path == HeightPath.AUTO) {
            // Level 0 samples in batch; levels up to CHECKED_MAX_LEVEL run the
            // corner search with a re-check of suspect cells; coarser levels reseed.
            path = key.level() == 0
                    ? HeightPath.BATCHED
                    : key.level() <= CHECKED_MAX_LEVEL
                    ? HeightPath.CORNERS_CHECKED
                    : HeightPath.CORNERS_RESEEDED;
        }
        // Without a batched sampler every path, BATCHED included, ends in the per-cell loop below.
        if (batched != null) {
            switch (path) {
                case BATCHED -> {
                    batched.sample(originX, originZ, cell, ColumnTile.SIZE, floor);
                    return floor;
                }
                case CORNERS_EXHAUSTIVE, CORNERS_SEEDED, CORNERS_RESEEDED, CORNERS_CHECKED -> {
                    CornerTileSearch.Mode mode = switch (path) {
                        case CORNERS_EXHAUSTIVE -> CornerTileSearch.Mode.EXHAUSTIVE;
                        case CORNERS_SEEDED -> CornerTileSearch.Mode.SEEDED;
                        // CORNERS_CHECKED searches in RESEEDED mode, then re-samples its suspect
                        // cells below.
                        default -> CornerTileSearch.Mode.RESEEDED;
                    };
                    CornerTileSearch.Stats stats = batched.sampleCorners(
                            originX, originZ, cell, ColumnTile.SIZE, floor, mode);
                    // A null result leaves LAST_STATS empty and falls through to per-cell
                    // sampling.
                    if (stats != null) {
                        int rechecked = 0;
                        if (path == HeightPath.CORNERS_CHECKED) {
                            // Suspect cells are sampled again exactly at their cell centers,
                            // overwriting the corner-search values.
                            int[] suspects = SuspectCells.find(floor, ColumnTile.SIZE, SUSPECT_THRESHOLD);
                            for (int idx : suspects) {
                                // Indices decode as z * 64 + x: index 130 is x 2, z 2.
                                floor[idx] = (short) baseHeight(
                                        originX + (idx % ColumnTile.SIZE) * cell,
                                        originZ + (idx / ColumnTile.SIZE) * cell);
                            }
                            rechecked = suspects.length;
                        }
                        LAST_STATS.set(new FloorStats(stats, rechecked));
                        return floor;
                    }
                    // No corner result: fall back to per-cell sampling.
                }
                // Only PER_CELL reaches here, since AUTO was resolved above.
                default -> { }
            }
        }
        for (int z = 0; z < ColumnTile.SIZE; z++) {
            for (int x = 0; x < ColumnTile.SIZE; x++) {
                // The re-check above decodes indices as z * 64 + x, so ColumnTile.index must keep
                // that layout.
                floor[ColumnTile.index(x, z)] = (short) baseHeight(
                        originX + x * cell, originZ + z * cell);
            }
        }
        return floor;
    }

    private int baseHeight(int x, int z) {
        // OCEAN_FLOOR_WG gives the seabed under water; water is added later from the sea level.
        return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
    }

    /**
     * Uses the same per-thread resolver and traits cache as build; block coordinates are converted
     * to quart positions.
     */
    NoiseSurfaceRules.BiomeTraits biomeAt(int x, int y, int z) {
        Holder<Biome> holder = resolvers.get().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        return biomeTraits.computeIfAbsent(holder, NoiseTileSource::traitsOf);
    }

    public ColumnTile build(TileKey key, long generation) {
        int cell = key.cellBlocks();
        int half = cell / 2;
        int originX = key.minBlockX() + half;
        int originZ = key.minBlockZ() + half;
        short[] floor = sampleFloors(key, HeightPath.AUTO);
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        int[] surfaceColor = new int[ColumnTile.CELLS];
        int[] waterColor = new int[ColumnTile.CELLS];
        byte[] material = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        // Short.MIN_VALUE marks a column without water; only unfrozen columns below sea level get
        // a level.
        Arrays.fill(water, ColumnTile.NO_WATER);
        Arrays.fill(light, NOISE_LIGHT);
        ColumnTile.Walls walls = ColumnTile.Walls.empty();
        // Fetched once per tile rather than once per column.
        BiomeResolver resolver = resolvers.get();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < ColumnTile.SIZE; z++) {
            for (int x = 0; x < ColumnTile.SIZE; x++) {
                int index = ColumnTile.index(x, z);
                int blockX = originX + x * cell;
                int blockZ = originZ + z * cell;
                int floorTop = floor[index];
                // With sea level 63, a floor at 50 is underwater and its biome is read at y 62; a
                // floor at 80 reads its biome at y 79.
                boolean underwater = floorTop < seaLevel;
                // biome just below the floor top or the sea surface, whichever is higher
                int biomeY = Math.max(floorTop, seaLevel) - 1;
                Holder<Biome> holder = resolver.getNoiseBiome(
                        QuartPos.fromBlock(blockX), QuartPos.fromBlock(biomeY),
                        QuartPos.fromBlock(blockZ));
                Biome biome = holder.value();
                NoiseSurfaceRules.BiomeTraits traits = biomeTraits.computeIfAbsent(
                        holder, NoiseTileSource::traitsOf);
                if (underwater) {
                    // Freezing is judged at the block just under the sea surface, not at the
                    // floor.
                    boolean frozen = NoiseSurfaceRules.freezesOver(traits, biome.coldEnoughToSnow(
                            pos.set(blockX, seaLevel - 1, blockZ), seaLevel));
                    // A frozen column shows only ice at sea level: no water entry, no canopy, and
                    // its walls stay as Walls.empty() made them.
                    if (frozen) {
                        BlockState ice = groundBlocks.get(NoiseSurfaceRules.Ground.ICE);
                        surface[index] = (short) seaLevel;
                        surfaceColor[index] = colors.surfaceColor(ice, biome, blockX, blockZ);
                        material[index] = colors.material(ice);
                        continue;
                    }
                    water[index] = (short) seaLevel;
                    waterColor[index] = colors.water(biome);
                }
                // Snow and steepness are only judged for dry columns.
                boolean cold = !underwater && biome.coldEnoughToSnow(
                        pos.set(blockX, floorTop, blockZ), seaLevel);
                NoiseSurfaceRules.Pick pick = NoiseSurfaceRules.pick(traits, floorTop, seaLevel, cold,
                        !underwater && steep(floor, x, z, cell));
                // Terracotta ground is drawn from the band chosen by the pick, not from the ground
                // map.
                BlockState ground = pick.ground() == NoiseSurfaceRules.Ground.TERRACOTTA
                        ? bandBlocks.get(pick.band()) : groundBlocks.get(pick.ground());
                int color = colors.surfaceColor(ground, biome, blockX, blockZ);
                byte groundMaterial = colors.material(ground);
                int leafColor = 0;
                float share = 0.0f;
                if (pick.canopy() != NoiseSurfaceRules.Canopy.NONE && pick.canopyShare() > 0.0f) {
                    BlockState leaves = canopyBlocks.get(pick.canopy());
                    leafColor = colors.surfaceColor(leaves, biome, blockX, blockZ);
                    share = pick.canopyShare();
                    color = colors.space().lerp(color, leafColor, share);
                    // Once leaves cover at least half the column, its material becomes 1 instead
                    // of the ground's.
                    if (share >= 0.5f) {
                        groundMaterial = 1;
                    }
                }
                wallColors(walls, index, pick, ground, floorTop, biome, blockX, blockZ, leafColor, share);
                surface[index] = (short) floorTop;
                surfaceColor[index] = color;
                material[index] = groundMaterial;
            }
        }
        return new ColumnTile(key, heights.getMinY(), surface, water,
                surfaceColor, waterColor, material, light, null,
                walls, TileSource.NOISE, generation);
    }

    /**
     * Writes one column's wall layers: side, subsurface and rock, each with its color and depth.
     */
    private void wallColors(ColumnTile.Walls walls, int index, NoiseSurfaceRules.Pick pick,
            BlockState ground, int floorTop, Biome biome, int blockX, int blockZ,
            int leafColor, float share) {
        NoiseSurfaceRules.Subsurface below = NoiseSurfaceRules.subsurface(pick.ground());
        int side = colors.sideColor(ground, biome, blockX, blockZ);
        // Without a subsurface block the sub layer repeats the ground's side color and material.
        int subColor = side;
        byte subMaterial = colors.material(ground);
        if (below.sub() != null) {
            // The layer block is picked at its own height so terracotta bands follow the terrain:
            // with floorTop 100 and subDepth 3 the band is taken at y 96.
            BlockState sub = wallBlock(below.sub(), floorTop - 1 - below.subDepth());
            subColor = colors.sideColor(sub, biome, blockX, blockZ);
            subMaterial = colors.material(sub);
        }
        // Rock falls back to the sub layer; it is copied before the leaf tint below, so rock is
        // never tinted.
        int rockColor = subColor;
        byte rockMaterial = subMaterial;
        if (below.rock() != null) {
            BlockState rock = wallBlock(below.rock(), floorTop - 1 - below.rockDepth());
            rockColor = colors.sideColor(rock, biome, blockX, blockZ);
            rockMaterial = colors.material(rock);
        }
        // Leaves tint the side by their full share and the sub layer by half of it.
        if (share > 0.0f) {
            side = colors.space().lerp(side, leafColor, share);
            subColor = colors.space().lerp(subColor, leafColor, share * 0.5f);
        }
        walls.sideColor()[index] = side;
        walls.subColor()[index] = subColor;
        walls.subMaterial()[index] = subMaterial;
        walls.subDepth()[index] = (byte) below.subDepth();
        walls.rockColor()[index] = rockColor;
        walls.rockMaterial()[index] = rockMaterial;
        walls.rockDepth()[index] = (byte) below.rockDepth();
    }

    /**
     * Band blocks vary with y and are looked up by height; every other wall block is fixed.
     */
    private BlockState wallBlock(NoiseSurfaceRules.WallBlock block, int y) {
        return block == NoiseSurfaceRules.WallBlock.TERRACOTTA_BAND
                ? bandBlocks.get(NoiseSurfaceRules.terracottaBand(y)) : wallBlocks.get(block);
    }

    /** True when any neighbor differs by two blocks per block of span. */
    private static boolean steep(short[] floor, int x, int z, int cell) {
        int here = floor[ColumnTile.index(x, z)];
        int rise = 0;
        if (x > 0) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x - 1, z)]));
        }
        if (x < ColumnTile.SIZE - 1) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x + 1, z)]));
        }
        if (z > 0) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x, z - 1)]));
        }
        if (z < ColumnTile.SIZE - 1) {
            rise = Math.max(rise, Math.abs(here - floor[ColumnTile.index(x, z + 1)]));
        }
        // Neighbors lie one cell apart, so the limit is two blocks per block of that span: 2 for
        // 1-block cells, 32 for 16-block cells.
        return rise >= STEEP_RISE_PER_BLOCK * cell;
    }

    private static NoiseSurfaceRules.BiomeTraits traitsOf(Holder<Biome> biome) {
        // A holder without a registry key gets the path "unknown".
        String path = biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("unknown");
        return new NoiseSurfaceRules.BiomeTraits(path,
                biome.is(BiomeTags.IS_OCEAN),
                biome.is(BiomeTags.IS_DEEP_OCEAN),
                biome.is(BiomeTags.IS_BEACH),
                biome.is(BiomeTags.IS_RIVER),
                biome.is(BiomeTags.IS_BADLANDS),
                biome.is(BiomeTags.IS_MOUNTAIN),
                biome.is(BiomeTags.IS_FOREST),
                biome.is(BiomeTags.IS_TAIGA),
                biome.is(BiomeTags.IS_JUNGLE),
                biome.is(BiomeTags.IS_SAVANNA));
    }
}

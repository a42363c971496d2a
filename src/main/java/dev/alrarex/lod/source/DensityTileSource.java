/*
 * Builds approximate column tiles for noise-based dimensions other than the overworld by sampling
 * the generator's terrain density at cell corners, without generating chunks. forLevel and create
 * set up a DensityGrid from the generator's interpolated cell density. build then gets one column
 * of corner densities per tile cell, either sampled directly or interpolated bilinearly from a
 * coarser corner grid. scan walks each column top-down, with kind classifying each block, and
 * per-biome palettes turn the result into the surface, run, middle, ceiling and wall arrays of a
 * ColumnTile. Thread-local scratch buffers and biome caches are reused by every build on the same
 * thread, while the palette map is shared across threads.
 */
package dev.alrarex.lod.source;

import dev.alrarex.VoxelCommon;
import dev.alrarex.bridge.NoiseGeneratorAccess;
import dev.alrarex.lod.BeaconBeams;
import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileSource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * Builds approximate distant tiles straight from the generator's terrain density: the point where
 * the sampled density turns to air is the surface. Density is taken at cell corners and
 * interpolated for the interior.
 */
public final class DensityTileSource {

    /**
     * Tile cell size, in density cells, at or above which only every other vertical corner is
     * sampled.
     */
    private static final int COARSE_CELLS = Math.max(1, Integer.getInteger("alrarex.densityCoarseCells", 1));

    private final DensityGrid densityGrid;
    private final int cellHeight;
    private final int cellWidth;
    /**
     * The lowest noise Y rounded down to a multiple of the cell height, so corners sit on the
     * absolute cell grid; for example, noiseMinY -60 with cellHeight 8 gives floorDiv(-60, 8) * 8
     * = -64.
     */
    private final int cornerBottom;
    /**
     * The number of vertical corner samples per column, covering cornerBottom up to noiseTopY
     * inclusive; for example, cornerBottom 0, top 128 and cellHeight 8 give 128 / 8 + 1 = 17.
     */
    private final int corners;
    private final int noiseMinY;
    private final int noiseTopY;
    /**
     * The level's own minimum Y, kept apart from noiseMinY because the noise range is clamped to
     * the level height and the two can differ.
     */
    private final int minY;
    private final int seaLevel;

    private final DimensionRules rules;
    private final BlockColors colors;
    private final BlockState defaultBlock;
    private final BlockState fluidBlock;
    /**
     * One biome resolver per thread, created lazily on first use from the generator's biome source
     * and random state.
     */
    private final ThreadLocal<BiomeResolver> resolvers;
    /**
     * Palettes keyed by biome holder; the map is shared by all threads that build tiles from this
     * source.
     */
    private final Map<Holder<Biome>, Palette> palettes = new ConcurrentHashMap<>();
    /**
     * Held as a field, so every computeIfAbsent call in build reuses this one function instance.
     */
    private final Function<Holder<Biome>, Palette> paletteFunction = this::paletteOf;

    /**
     * Per-thread cache with one slot per tile x position; each slot holds the key and biome last
     * resolved for that x, so a row can reuse the row before it.
     */
    private static final ThreadLocal<long[]> BIOME_KEYS = ThreadLocal.withInitial(() -> new long[ColumnTile.SIZE]);
    private static final ThreadLocal<Holder<?>[]> BIOME_CACHE = ThreadLocal.withInitial(() -> new Holder[ColumnTile.SIZE]);

    /**
     * Buffer 0 holds the per-cell column densities and buffer 1 the corner grid used for
     * interpolation, so both can be alive at once.
     */
    private static final ThreadLocal<double[][]> SCRATCH = ThreadLocal.withInitial(() -> new double[2][]);

    /**
     * Block kinds returned by kind and compared in scan; FLUID counts as non-air everywhere in the
     * scan.
     */
    private static final int AIR = 0;
    private static final int SOLID = 1;
    private static final int FLUID = 2;

    /**
     * top colors exposed surfaces, and side colors cut faces, walls and roof undersides.
     */
    private record Palette(BlockState top, BlockState side) {}

    private DensityTileSource(
            NoiseBasedChunkGenerator generator,
            RandomState random,
            DensityGrid grid,
            LevelHeightAccessor heights,
            DimensionRules rules,
            BlockColors colors) {
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        this.densityGrid = grid;
        // Noise settings are clamped to the level height before minY and height are read, so
        // corner sampling never extends past the level.
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heights);
        this.cellHeight = grid.cellSizeY();
        this.cellWidth = grid.cellSizeXz();
        this.noiseMinY = noiseSettings.minY();
        this.noiseTopY = this.noiseMinY + noiseSettings.height();
        this.cornerBottom = Math.floorDiv(this.noiseMinY, this.cellHeight) * this.cellHeight;
        this.corners = Math.ceilDiv(this.noiseTopY - this.cornerBottom, this.cellHeight) + 1;
        this.minY = heights.getMinY();
        this.seaLevel = generator.getSeaLevel();
        this.rules = rules;
        this.colors = colors;
        this.defaultBlock = settings.defaultBlock();
        this.fluidBlock = settings.defaultFluid();
        this.resolvers = ThreadLocal.withInitial(() ->
                WorldgenVersion.uncachedResolver(generator.getBiomeSource(), random));
    }

    /**
     * A source for a noise-based dimension; empty for the overworld and for non-noise generators.
     */
    public static Optional<DensityTileSource> forLevel(ServerLevel level, BlockColors colors) {
        // The overworld and any generator that is not noise-based get no density source.
        if (level.dimension() == Level.OVERWORLD
                || !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
            return Optional.empty();
        }
        RandomState random = level.getChunkSource().randomState();
        LevelHeightAccessor heights = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
        String id = level.dimension().identifier().toString();
        try {
            // The global fluid picker comes from the generator through the bridge interface; a
            // runtime failure here or in create is logged and gives an empty result.
            Aquifer.FluidPicker fluidContext = ((NoiseGeneratorAccess) generator).macosVoxel$globalFluidPicker().get();
            return create(generator, random, heights, fluidContext, DimensionRules.of(level.dimensionType()), colors, id);
        } catch (RuntimeException error) {
            VoxelCommon.LOGGER.warn("No approximate LOD tiles for {}: {}", id, error.toString());
            return Optional.empty();
        }
    }

    /** Never throws a runtime exception: failures are logged and give an empty result. */
    static Optional<DensityTileSource> create(
            NoiseBasedChunkGenerator generator,
            RandomState random,
            LevelHeightAccessor heights,
            Aquifer.FluidPicker fluidContext,
            DimensionRules rules,
            BlockColors colors,
            String id) {
        try {
            Optional<NoiseHeightSampler> sampler = NoiseHeightSampler.create(generator, random, heights, fluidContext);
            // An empty sampler and a sampler without a cell density both end up as null here, and
            // both give no source.
            InterpolatedFunction cellDensity = sampler.map(NoiseHeightSampler::cellDensity).orElse(null);
            if (cellDensity == null) {
                VoxelCommon.LOGGER.info("No approximate LOD tiles for {}: its terrain density has another shape", id);
                return Optional.empty();
            }
            return Optional.of(new DensityTileSource(
                    generator,
                    random,
                    new DensityGrid(generator, random, fluidContext, cellDensity),
                    heights,
                    rules,
                    colors));
        } catch (RuntimeException error) {
            VoxelCommon.LOGGER.warn("No approximate LOD tiles for {}: {}", id, error.toString());
            return Optional.empty();
        }
    }

    /**
     * Builds one 64x64 tile, one column per cell of the key's cell size.
     */
    public ColumnTile build(TileKey key, long generation) {
        // cell is the block width of one tile column, and the origin is the centre of the first
        // cell; for example, cell 16 and minBlockX 0 give originX 8.
        final int cell = key.cellBlocks();
        final int originX = key.minBlockX() + cell / 2;
        final int originZ = key.minBlockZ() + cell / 2;

        // Coarse tiles sample every other vertical corner.
        final int yStep = cell >= COARSE_CELLS * cellWidth ? 2 : 1;
        final int yCorners = (corners - 1) / yStep + 1;
        // Cells narrower than one density cell are interpolated from true cell corners; wider
        // cells are sampled directly at each column centre.
        final double[] values = cell < cellWidth
                ? sampleInterpolated(originX, originZ, cell)
                : sample(originX, originZ, cell, yStep, yCorners);

        short[] top = new short[ColumnTile.CELLS];
        short[] wtop = new short[ColumnTile.CELLS];
        int[] color = new int[ColumnTile.CELLS];
        int[] wcolor = new int[ColumnTile.CELLS];
        byte[] mat = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        // No separate water layer is produced: fluid surfaces go into top, and wtop stays at
        // NO_WATER.
        java.util.Arrays.fill(wtop, ColumnTile.NO_WATER);
        ColumnTile.Runs runs = ColumnTile.Runs.allOneRun();
        ColumnTile.Walls walls = ColumnTile.Walls.empty();
        BiomeResolver resolver = resolvers.get();
        final Column column = new Column();

        // When the default fluid is air, no block classifies as fluid; otherwise non-solid blocks
        // below sea level do.
        final int fluidBelow = fluidBlock.isAir() ? Integer.MIN_VALUE : seaLevel;
        final byte surfaceLight = rules.surfaceLight((byte) 0);
        // The biome grid spacing is 4 blocks for cells under 8 and twice the cell width otherwise;
        // for example, cell 16 resolves biomes every 32 blocks.
        final int biomeStep = Math.max(4, cell >= 8 ? cell * 2 : 4);
        final long[] lastBiomeKey = BIOME_KEYS.get();
        @SuppressWarnings("unchecked")
        final Holder<Biome>[] lastBiome = (Holder<Biome>[]) BIOME_CACHE.get();
        // The cache arrays survive between builds on a thread, so every slot is marked empty to
        // stop keys from an earlier tile being matched.
        java.util.Arrays.fill(lastBiomeKey, Long.MIN_VALUE);

        ColumnTile.Middles.Builder middles = null;
        ColumnTile.Ceiling ceiling = rules.hasCeiling() ? ColumnTile.Ceiling.empty() : null;
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // Cells run row-major, with x = i % SIZE and z = i / SIZE, and each cell's densities
            // start at i * yCorners.
            final int wx = originX + (i % ColumnTile.SIZE) * cell;
            final int wz = originZ + (i / ColumnTile.SIZE) * cell;
            // Corner spacing passed to scan is cellHeight * yStep, matching the skipped corners,
            // and the scan floor is the higher of the level and noise minimums.
            scan(values, i * yCorners, yCorners, cornerBottom, cellHeight * yStep, noiseTopY,
                    Math.max(minY, noiseMinY), fluidBelow, rules, column);
            if (column.surface == ColumnTile.NO_SURFACE) {
                top[i] = ColumnTile.NO_SURFACE;
                continue;
            }
            // Biomes are sampled on a grid snapped to absolute multiples of the step, so
            // neighboring tiles resolve the same cells.
            final int surfaceY = column.surface;
            // Snapping uses floorDiv, so negative coordinates snap downward; for example, wx -5
            // with step 4 gives -8, not -4.
            final int bSx = Math.floorDiv(wx, biomeStep) * biomeStep;
            final int bSz = Math.floorDiv(wz, biomeStep) * biomeStep;
            // The quart of the block just under the surface, which is the topmost non-air block.
            final int bQy = QuartPos.fromBlock(surfaceY - 1);
            final long biomeKey = ((long) (bSx / biomeStep)) << 40
                    ^ ((long) (bSz / biomeStep)) << 16
                    ^ (bQy & 0xFFFFL);
            // Slot x still holds the previous row's result for the same x, while slot x - 1 has
            // already been updated in this row, so the two checks compare the cell above and the
            // cell to the left.
            final int cacheSlot = i % ColumnTile.SIZE;
            final Holder<Biome> biome;
            if (lastBiomeKey[cacheSlot] == biomeKey) {
                biome = lastBiome[cacheSlot];
            } else if (cacheSlot > 0 && lastBiomeKey[cacheSlot - 1] == biomeKey) {
                // The neighboring column often falls in the same biome cell.
                biome = lastBiome[cacheSlot - 1];
            } else {
                biome = resolver.getNoiseBiome(QuartPos.fromBlock(bSx), bQy, QuartPos.fromBlock(bSz));
            }
            lastBiomeKey[cacheSlot] = biomeKey;
            lastBiome[cacheSlot] = biome;
            // Each distinct biome holder gets its palette computed once and then reused by every
            // later build.
            Palette palette = palettes.computeIfAbsent(biome, paletteFunction);
            // In roofed dimensions, the roof underside is colored with the side block of the
            // column's biome.
            if (ceiling != null && column.ceiling != ColumnTile.Ceiling.NO_CEILING) {
                ceiling.y()[i] = (short) column.ceiling;
                ceiling.color()[i] = colors.surfaceColor(palette.side(), biome.value(), wx, wz);
                ceiling.material()[i] = colors.material(palette.side());
                ceiling.light()[i] = ChunkSnapshots.gapLight((byte) 0, rules.skyLight());
            }
            // Fluid surfaces use the fluid block, a roof solid all the way to the floor shows its
            // side block, and every other surface shows its top block.
            BlockState surface = column.surfaceFluid ? fluidBlock : column.cut ? palette.side() : palette.top();
            top[i] = (short) column.surface;
            color[i] = colors.surfaceColor(surface, biome.value(), wx, wz);
            mat[i] = colors.material(surface);
            light[i] = ChunkSnapshots.surfaceLight(surfaceLight, mat[i]);
            int side = colors.sideColor(surface, biome.value(), wx, wz);
            int rock = colors.sideColor(palette.side(), biome.value(), wx, wz);
            walls.sideColor()[i] = side;
            walls.subColor()[i] = rock;
            walls.subMaterial()[i] = colors.material(palette.side());
            walls.subDepth()[i] = 1;
            walls.rockColor()[i] = rock;
            walls.rockMaterial()[i] = colors.material(palette.side());
            walls.rockDepth()[i] = -1;

            // A gap exists only when scan found a surface run ending above air; bottom is the
            // lowest block of that run.
            if (column.bottom != ColumnTile.NO_GAP) {
                runs.bottom()[i] = (short) column.bottom;
                runs.ground()[i] = (short) column.ground;
                byte gapLight = ChunkSnapshots.gapLight((byte) 0, rules.skyLight());
                for (int m = 0; m < column.middles; m++) {
                    // The middles builder is created only once some column actually has a middle
                    // run.
                    if (middles == null) {
                        middles = new ColumnTile.Middles.Builder(ColumnTile.CELLS);
                    }
                    BlockState middlePalette = column.middleFluid[m] ? fluidBlock : palette.top();
                    byte middleMat = colors.material(middlePalette);
                    middles.add(i, column.middleTop[m], column.middleBottom[m],
                            colors.surfaceColor(middlePalette, biome.value(), wx, wz), middleMat,
                            ChunkSnapshots.surfaceLight(gapLight, middleMat));
                }
                // With no ground, the gap reaches the column floor, so only its light is recorded.
                if (column.ground == ColumnTile.NO_GAP) {
                    runs.groundLight()[i] = gapLight;
                } else {
                    BlockState floorPalette = column.groundFluid ? fluidBlock : palette.top();
                    runs.groundColor()[i] = colors.surfaceColor(floorPalette, biome.value(), wx, wz);
                    runs.groundMaterial()[i] = colors.material(floorPalette);
                    runs.groundLight()[i] = ChunkSnapshots.surfaceLight(gapLight, runs.groundMaterial()[i]);
                }
            }
        }
        if (middles != null && !middles.isEmpty()) {
            runs = runs.withMiddles(middles.build());
        }
        // Gaps fully enclosed by surrounding cells are removed; the uncapped flag tells the
        // assembler whether runs go down to the floor.
        runs = TileAssembler.dropEnclosedGaps(top, mat, runs, null, null, rules.uncappedTopRuns());
        // Runs are attached only if some cell is split, and the ceiling only if any cell received
        // one.
        return new ColumnTile(key, minY, top, wtop, color, wcolor, mat, light,
                runs.splitCells() == 0 ? null : runs, walls, null, BeaconBeams.NONE,
                ceiling == null || ceiling.count() == 0 ? null : ceiling, TileSource.NOISE, generation);
    }

    /**
     * Samples SIZE x SIZE columns spaced step blocks apart, starting at the origin, into scratch
     * buffer 0.
     */
    private double[] sample(int originX, int originZ, int step, int yStep, int yCorners) {
        final double[] values = scratch(0, ColumnTile.CELLS * yCorners);
        sampleGrid(originX, originZ, step, ColumnTile.SIZE, yStep, yCorners, values);
        return values;
    }

    private double[] sampleInterpolated(int originX, int originZ, int step) {
        final int cw = cellWidth;
        // The corner grid starts at the density cell containing the origin, so its corners are
        // true cell corners; for example, originX 2 with cw 4 gives gridX 0.
        final int gridX = Math.floorDiv(originX, cw) * cw;
        final int gridZ = Math.floorDiv(originZ, cw) * cw;
        // Corners per side needed to cover the last column: originX 2, step 1 and cw 4 give
        // ceilDiv(65, 4) + 1 = 18; at least 2 are kept so interpolation always has a pair.
        int grid = Math.ceilDiv(originX + (ColumnTile.SIZE - 1) * step - gridX, cw) + 1;
        grid = Math.max(grid, Math.ceilDiv(originZ + (ColumnTile.SIZE - 1) * step - gridZ, cw) + 1);
        grid = Math.max(grid, 2);
        double[] cornerGrid = scratch(1, grid * grid * corners);
        sampleGrid(gridX, gridZ, cw, grid, 1, corners, cornerGrid);
        double[] values = scratch(0, ColumnTile.CELLS * corners);
        for (int z = 0; z < ColumnTile.SIZE; z++) {
            double gz = (double) (originZ + z * step - gridZ) / cw;
            // When the last position lands exactly on the final corner, clamping to grid - 2 gives
            // t = 1 and reads that corner without indexing past the grid.
            int cz = Math.min((int) Math.floor(gz), grid - 2);
            double tz = gz - cz;
            for (int x = 0; x < ColumnTile.SIZE; x++) {
                double gx = (double) (originX + x * step - gridX) / cw;
                int cx = Math.min((int) Math.floor(gx), grid - 2);
                double tx = gx - cx;
                // Corner (cx, cz) stores its corners vertical values from (cz * grid + cx) *
                // corners; s10 and s11 are the next corner in x.
                int s00 = (cz * grid + cx) * corners;
                int s10 = s00 + corners;
                int s01 = ((cz + 1) * grid + cx) * corners;
                int s11 = s01 + corners;
                int d = ColumnTile.index(x, z) * corners;
                for (int j = 0; j < corners; j++) {
                    // Bilinear blend per vertical corner: first along x on both z rows, then along
                    // z between those two results.
                    double a = cornerGrid[s00 + j] + tx * (cornerGrid[s10 + j] - cornerGrid[s00 + j]);
                    double b = cornerGrid[s01 + j] + tx * (cornerGrid[s11 + j] - cornerGrid[s01 + j]);
                    values[d + j] = a + tz * (b - a);
                }
            }
        }
        return values;
    }

    /**
     * Buffers grow to the largest size requested and never shrink; their old contents are not
     * cleared, because every caller overwrites the range it reads.
     */
    private static double[] scratch(int which, int size) {
        double[][] buffers = SCRATCH.get();
        if (buffers[which] == null || buffers[which].length < size) {
            buffers[which] = new double[size];
        }
        return buffers[which];
    }

    private void sampleGrid(int originX, int originZ, int step, int side, int yStep, int yCorners, double[] out) {
        densityGrid.sample(cornerBottom, originX, originZ, step, side, yStep, yCorners, out);
    }

    private Palette paletteOf(Holder<Biome> biome) {
        // A holder without a registry key yields an empty id and falls through to the default
        // palette.
        String biomeId = biome.unwrapKey().map(key -> key.identifier().toString()).orElse("");
        return switch (biomeId) {
            case "minecraft:crimson_forest" -> new Palette(Blocks.CRIMSON_NYLIUM.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState());
            case "minecraft:warped_forest" -> new Palette(Blocks.WARPED_NYLIUM.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState());
            case "minecraft:soul_sand_valley" -> new Palette(Blocks.SOUL_SAND.defaultBlockState(), Blocks.SOUL_SOIL.defaultBlockState());
            case "minecraft:basalt_deltas" -> new Palette(Blocks.BASALT.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState());
            default -> new Palette(this.defaultBlock, this.defaultBlock);
        };
    }

    /**
     * The result of scanning one column: its surface, an optional roof underside, the first gap
     * below the surface with the ground under it, and up to two further runs in between.
     */
    static final class Column {
        /**
         * One block above the highest non-air block, or NO_SURFACE when the column is all air.
         */
        int surface;
        /**
         * The lowest block of the run under the surface when air lies below it, otherwise NO_GAP.
         */
        int bottom;
        /**
         * One block above the first non-air block under the gap, or NO_GAP when the gap reaches
         * the floor.
         */
        int ground;
        boolean surfaceFluid;
        boolean groundFluid;
        /**
         * Set when the roof runs solid down to the floor, so the surface is the roof itself.
         */
        boolean cut;
        /** The underside of the roof above the surface, or -32768 when there is none. */
        int ceiling;
        /**
         * Each middle stores one above its top block and its lowest block, in the order the scan
         * found them.
         */
        final int[] middleTop = new int[2];
        final int[] middleBottom = new int[2];
        final boolean[] middleFluid = new boolean[2];
        int middles;

        /** Records a run; when both slots are taken, the thinnest run makes room if it is thinner. */
        void addMiddle(int top, int bottom, boolean fluid) {
            // For example, with stored heights 5 and 3, a new run of height 4 removes the 3 and is
            // appended; a new run of height 3 or less is dropped, since ties keep the older runs.
            if (middles < 2) {
                middleTop[middles] = top;
                middleBottom[middles] = bottom;
                middleFluid[middles] = fluid;
                middles++;
                return;
            }
            int weakest = -1;
            int weakestHeight = top - bottom;
            for (int i = 0; i < middles; i++) {
                int height = middleTop[i] - middleBottom[i];
                if (height < weakestHeight) {
                    weakest = i;
                    weakestHeight = height;
                }
            }
            if (weakest < 0) {
                return;
            }
            // Later entries shift down, so the kept runs stay in scan order and the new run goes
            // last.
            for (int i = weakest; i < middles - 1; i++) {
                middleTop[i] = middleTop[i + 1];
                middleBottom[i] = middleBottom[i + 1];
                middleFluid[i] = middleFluid[i + 1];
            }
            middleTop[middles - 1] = top;
            middleBottom[middles - 1] = bottom;
            middleFluid[middles - 1] = fluid;
        }
    }

    /**
     * Scans a column top-down from its corner densities. Below the surface, solid deeper than 24
     * blocks ends the scan unless the dimension's top runs are uncapped; in that case every run
     * down to the floor is followed and the inner ones are kept as middles.
     */
    static void scan(
            double[] values,
            int base,
            int yCorners,
            int cornerBottom,
            int cellHeight,
            int surfaceY,
            int detailFloorY,
            int fluidBelow,
            DimensionRules rules,
            Column out) {
        // The same Column is reused for every cell of a tile, so every output field is reset
        // first.
        out.bottom = ColumnTile.NO_GAP;
        out.ground = ColumnTile.NO_GAP;
        out.surfaceFluid = false;
        out.groundFluid = false;
        out.cut = false;
        out.middles = 0;
        out.ceiling = ColumnTile.Ceiling.NO_CEILING;
        // surfaceY is the top of the noise range, so the scan starts at its highest block.
        int descent = surfaceY - 1;
        if (rules.hasCeiling()) {
            descent = Math.min(descent, rules.ceilingY() - 1);
            int above = descent;
            // Skips the roof: every non-air block from just below the ceiling downward.
            while (descent >= detailFloorY
                    && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) != AIR) {
                descent--;
            }
            if (descent < detailFloorY) {
                // Solid from the roof down to the floor: the roof itself is shown as cut rock.
                out.surface = above + 1;
                out.cut = true;
                return;
            }
            if (descent < above) {
                // The lowest roof block; for example, roof blocks 127 down to 120 with air at 119
                // give ceiling 120.
                out.ceiling = descent + 1;
            }
        }
        // Skips the open air between the roof or the top and the surface.
        while (descent >= detailFloorY && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) == AIR) {
            descent--;
        }
        if (descent < detailFloorY) {
            out.surface = ColumnTile.NO_SURFACE;
            return;
        }

        out.surface = descent + 1;
        out.surfaceFluid = kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) == FLUID;
        boolean floatingEnd = rules.uncappedTopRuns();
        // When capped, 24 non-air blocks in a row end the scan; for example, a run 30 blocks deep
        // returns after its 24th block with bottom still NO_GAP.
        int solidLimit = floatingEnd ? Integer.MAX_VALUE : 24;
        int solid = 0;
        while (descent >= detailFloorY
                && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) != AIR) {
            if (++solid >= solidLimit) {
                return; // solid deeper than the cap: keep only the surface
            }
            descent--;
        }
        if (descent < detailFloorY) {
            return;
        }
        int bottomSurface = descent + 1;
        while (descent >= detailFloorY
                && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) == AIR) {
            descent--;
        }
        // bottom is set even if the gap below runs to the floor, in which case the loop does not
        // run and ground stays NO_GAP.
        out.bottom = bottomSurface;
        while (descent >= detailFloorY) {
            int groundSurface = descent + 1;
            boolean groundFluid = kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) == FLUID;
            // When uncapped, every run is followed down; only a run that reaches the floor becomes
            // ground, and each one above it becomes a middle.
            if (floatingEnd) {
                while (descent >= detailFloorY
                        && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) != AIR) {
                    descent--;
                }
            }
            // When capped, the first run below the gap is always taken as ground.
            if (!floatingEnd || descent < detailFloorY) {
                out.ground = groundSurface;
                out.groundFluid = groundFluid;
                return;
            }
            out.addMiddle(groundSurface, descent + 1, groundFluid);
            while (descent >= detailFloorY
                    && kind(values, base, yCorners, cornerBottom, cellHeight, surfaceY, fluidBelow, descent) == AIR) {
                descent--;
            }
        }
    }

    /**
     * Classifies block [y] as AIR, SOLID or FLUID from the column's corner densities,
     * interpolated linearly; positive density is solid.
     */
    private static int kind(
            double[] values,
            int base,
            int yCorners,
            int cornerBottom,
            int cellHeight,
            int surfaceY,
            int fluidBelow,
            int y) {
        // Everything at or above the top of the noise range counts as air.
        if (y >= surfaceY) {
            return AIR;
        }
        // Example: cornerBottom -64, cellHeight 8 and y -60 give fraction 0.5, so density lies
        // halfway between corners 0 and 1; positions below the first corner or at or past the last
        // take that corner's value.
        double fraction = (double) (y - cornerBottom) / cellHeight;
        int lower = (int) Math.floor(fraction);
        double density = lower < 0 ? values[base] : lower >= yCorners - 1 ? values[base + yCorners - 1] : values[base + lower] + (fraction - lower) * (values[base + lower + 1] - values[base + lower]);
        if (density > 0.0) {
            return SOLID;
        }
        // Non-positive density below fluidBelow counts as fluid, and above it as air.
        return y < fluidBelow ? FLUID : AIR;
    }

}

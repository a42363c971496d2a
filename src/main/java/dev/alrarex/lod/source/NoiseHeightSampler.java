/*
 * Computes top-surface heights for a square grid of columns from a noise-based generator's density
 * graph, without generating chunks. Both create factories return empty on failure, so callers fall
 * back to per-column heights. sample splits the grid into volumes of at most 32 by 32 columns. It
 * evaluates final density over each volume at once and scans each column downward through the
 * aquifer. sampleCorners reads density only at interpolation cell corners, using a lazily found
 * interpolated field and a per-thread sampler, and lets CornerTileSearch turn those corners into
 * heights.
 */
package dev.alrarex.lod.source;

import dev.alrarex.VoxelCommon;
import dev.alrarex.bridge.NoiseGeneratorAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

/**
 * Batches the noise generator's density evaluation across many columns at once.
 *
 * A single DensityVolume covers a block of columns, so the density work is shared between
 * neighbouring columns.
 */
final class NoiseHeightSampler {

    static final int MAX_BATCHED_STEP = 4;
    // Bound the sampled volume.
    private static final int MAX_VOLUME_EXTENT = 128;
    /**
     * Caps the columns along each axis of one volume, whatever the step, so a volume never holds
     * more than 32 by 32 columns.
     */
    private static final int MAX_VOLUME_COLUMNS = 32;

    private final RandomState random;
    private final NoiseGeneratorSettings settings;
    private final NoiseSettings noise;
    private final Aquifer.FluidPicker fluids;
    private final BlockState defaultBlock;
    /**
     * The opacity test of the ocean-floor worldgen heightmap; the downward scan in sampleVolume
     * stops at the first block it accepts.
     */
    private final Predicate<BlockState> floor = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
    // A Bound density sampler keeps its own cache state, so it is per-thread.
    private final ThreadLocal<CornerSamplers> cornerSamplers;
    // Lazily resolved; null when the graph has no interpolated terrain density.
    private InterpolatedFunction cellDensity;
    /**
     * Kept apart from cellDensity because null is a valid search result; this flag makes the graph
     * search and its log line happen once.
     */
    private boolean cellDensitySearched;

    private record CornerSamplers(DensityBufferPool pool, DensitySampler.Bound density) {}

    private NoiseHeightSampler(RandomState random, NoiseGeneratorSettings settings, NoiseSettings noise,
            Aquifer.FluidPicker fluids) {
        this.random = random;
        this.settings = settings;
        this.noise = noise;
        this.fluids = fluids;
        this.defaultBlock = settings.defaultBlock();
        // Each thread builds its own pool and cache-enabled context on its first get(). The
        // sampler is bound to the interpolated field's input, not to final density, and the
        // initializer does not check that field for null.
        this.cornerSamplers = ThreadLocal.withInitial(() -> {
            // Pool reclaimed after every corner search.
            DensityBufferPool pool = new DensityBufferPool(20);
            SamplerContext context = SamplerContext.builder()
                    .setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, null).build())
                    .useBufferArena(pool)
                    .enableCaches()
                    .build();
            return new CornerSamplers(pool, random.samplersWithContext(context)
                    .get(cellDensity().input()));
        });
    }

    static Optional<NoiseHeightSampler> create(ChunkGenerator generator, RandomState random,
            LevelHeightAccessor heights) {
        // Generators that are not noise-based are declined without the warning the failure paths
        // log.
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            return Optional.empty();
        }
        try {
            // If the generator does not implement the NoiseGeneratorAccess bridge, the
            // ClassCastException is a RuntimeException and lands in the catch below.
            return create(noiseGenerator, random, heights, ((NoiseGeneratorAccess) noiseGenerator)
                    .macosVoxel$globalFluidPicker().get());
        } catch (RuntimeException error) {
            // A sampler that cannot be built degrades LOD heights to per-column getBaseHeight.
            VoxelCommon.LOGGER.warn("Batched noise heights unavailable, using getBaseHeight per column: {}",
                    error.toString());
            return Optional.empty();
        }
    }

    static Optional<NoiseHeightSampler> create(NoiseBasedChunkGenerator noiseGenerator, RandomState random,
            LevelHeightAccessor heights, Aquifer.FluidPicker fluids) {
        try {
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            // Clamps the vertical range to the level's height accessor; a height of zero or less
            // leaves nothing to sample.
            NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(heights);
            if (noise.height() <= 0) {
                return Optional.empty();
            }
            NoiseHeightSampler sampler = new NoiseHeightSampler(random, settings, noise, fluids);
            // Resolve the interpolated density up front.
            sampler.cellDensity();
            return Optional.of(sampler);
        } catch (RuntimeException error) {
            VoxelCommon.LOGGER.warn("Batched noise heights unavailable, using getBaseHeight per column: {}",
                    error.toString());
            return Optional.empty();
        }
    }

    /**
     * Top-surface heights (ocean-floor heightmap) for a size x size grid of columns starting at
     * tile origin, written at index row * size + col.
     */
    void sample(int originX, int originZ, int step, int size, short[] out) {
        // Columns per volume side: 128 divided by step, clamped to at least 1 and at most 32 or
        // size. Step 4 with size 64 gives 32, so four volumes cover the grid; step 16 gives 8;
        // step 256 gives 0, raised to 1. size must be at least 1, since Math.clamp throws when its
        // upper bound is below its lower bound.
        int blockHorizontal = Math.clamp(MAX_VOLUME_EXTENT / step, 1, Math.min(MAX_VOLUME_COLUMNS, size));
        for (int row = 0; row < size; row += blockHorizontal) {
            for (int column = 0; column < size; column += blockHorizontal) {
                // Edge volumes are trimmed: with size 40 and 32 columns per volume, the second
                // volume along each axis holds 8 columns.
                int columns = Math.min(blockHorizontal, size - column);
                int rows = Math.min(blockHorizontal, size - row);
                sampleVolume(originX + column * step, originZ + row * step, step, columns, rows,
                        out, size, column, row);
            }
        }
    }

    private void sampleVolume(int minX, int minZ, int step, int columns, int rows, short[] out,
            int size, int originColumn, int originRow) {
        // One sample per column, spaced step blocks apart horizontally, and one per block
        // vertically from the noise minimum Y across the clamped height.
        DensityVolume densityVolume = new DensityVolume(
                columns, noise.height(), rows, minX, noise.minY(), minZ, step, 1, step);
        // NoiseChunk holds sampler state and must be closed.
        try (NoiseChunk chunk = new NoiseChunk(random, null, settings, fluids, Blender.empty(), densityVolume)) {
            Aquifer aquifer = chunk.aquifer();
            // Samples the router's full final density, not the interpolated cell field, through
            // this chunk's caching samplers.
            DensitySampler.Bound density = chunk.cachingSamplers().get(settings.noiseRouter().finalDensity());
            // The volume buffer is consumed within this scope only.
            try (ScopedDensityBuffer buffer = density.sampleVolume(chunk.volume())) {
                for (int row = 0; row < rows; ++row) {
                    int blockZ = densityVolume.blockZ(row);
                    for (int column = 0; column < columns; ++column) {
                        int blockX = densityVolume.blockX(column);
                        // Fallback when the whole column is air.
                        int surface = noise.minY();
                        // Scans from the topmost sample down, so a solid overhang above air counts
                        // as the surface.
                        for (int cellY = densityVolume.sizeY() - 1; cellY >= 0; --cellY) {
                            int blockY = densityVolume.blockY(cellY);
                            // The aquifer turns the sampled density into a block; where it returns
                            // null, the default block is tested instead.
                            BlockState state = aquifer.computeSubstance(
                                    blockX, blockY, blockZ, buffer.get(densityVolume.indexUnchecked(column, cellY, row)));
                            if (floor.test(state == null ? defaultBlock : state)) {
                                // Stores one above the top accepted block: a top block at Y 70
                                // stores 71.
                                surface = blockY + 1;
                                break;
                            }
                        }
                        // Writes row-major into the caller's full grid with stride size, offset by
                        // this volume's first row and column.
                        out[(originRow + row) * size + originColumn + column] = (short) surface;
                    }
                }
            }
        }
    }

    /**
     * The interpolated terrain density the router's cells are built over, or null if none is found.
     * Searched once.
     */
    synchronized InterpolatedFunction cellDensity() {
        if (!cellDensitySearched) {
            cellDensitySearched = true;
            cellDensity = findSqueezedInterpolation(settings.noiseRouter().finalDensity());
            if (cellDensity == null) {
                VoxelCommon.LOGGER.warn("Noise corner heights unavailable (no interpolated terrain"
                        + " density in the generator's graph): coarse noise tiles use getBaseHeight"
                        + " per column");
            } else {
                VoxelCommon.LOGGER.info("Noise corner heights: interpolated terrain density found"
                        + " (noise cells {} x {} blocks)", cellDensity.cellSizeXz(), cellDensity.cellSizeY());
            }
        }
        return cellDensity;
    }

    /**
     * The interpolated field behind a squeeze in the given graph, or null if none exists. Traversal
     * depth is bounded.
     */
    static InterpolatedFunction findSqueezedInterpolation(DensityFunction function) {
        return findSqueezedInterpolation(function, 0);
    }

    /**
     * Depth-first; the first match in child order wins. The depth limit of 32 and the bounded
     * holder unwrapping keep the walk finite on deep graphs.
     */
    private static InterpolatedFunction findSqueezedInterpolation(DensityFunction function, int depth) {
        if (depth > 32) {
            return null;
        }
        DensityFunction node = unwrap(function);
        // Prefer an interpolated field sitting directly behind a squeeze.
        if (node instanceof UnaryFunction unary && unary.type() == UnaryFunction.Type.SQUEEZE) {
            InterpolatedFunction interpolated = interpolatedBehindFactor(unary.input());
            if (interpolated != null) {
                return interpolated;
            }
        }
        // A bare interpolation not behind a squeeze is not searched into.
        if (node instanceof InterpolatedFunction) {
            return null;
        }
        List<DensityFunction> children = new ArrayList<>();
        try {
            // rewriteChildren serves only as a visitor: the callback records each direct child and
            // returns it unchanged, and the rewritten result is discarded.
            node.rewriteChildren(child -> {
                children.add(child);
                return child;
            });
        } catch (RuntimeException opaque) {
            return null;
        }
        for (DensityFunction child : children) {
            InterpolatedFunction found = findSqueezedInterpolation(child, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The interpolated field given directly or as a product with a positive constant; null when
    // the input is neither.
    private static InterpolatedFunction interpolatedBehindFactor(DensityFunction input) {
        DensityFunction node = unwrap(input);
        if (node instanceof InterpolatedFunction interpolated) {
            return interpolated;
        }
        // Accepts the constant on either side, so both 2.0 * f and f * 2.0 yield f; zero or
        // negative factors do not match. Operands are unwrapped first, so factors reached through
        // holders also match.
        if (node instanceof BinaryFunction product && product.type() == BinaryFunction.Type.MUL) {
            DensityFunction left = unwrap(product.left());
            DensityFunction right = unwrap(product.right());
            if (positiveConstant(left) && right instanceof InterpolatedFunction interpolated) {
                return interpolated;
            }
            if (positiveConstant(right) && left instanceof InterpolatedFunction interpolated) {
                return interpolated;
            }
        }
        return null;
    }

    private static boolean positiveConstant(DensityFunction function) {
        // Strictly greater than zero, so a constant of 0.0 does not qualify.
        return function instanceof ConstantFunction constant && constant.value() > 0.0F;
    }

    private static DensityFunction unwrap(DensityFunction function) {
        DensityFunction node = function;
        // Follows at most 16 nested holders and returns whatever node it reaches, which is still a
        // holder if the chain is longer.
        for (int i = 0; i < 16 && node instanceof DensityFunctions.HolderHolder holder; ++i) {
            node = holder.function().value();
        }
        return node;
    }

    /**
     * Top surface heights via cell-corner lookups and CornerTileSearch.
     *
     * Null when this generator has no interpolated terrain density.
     */
    CornerTileSearch.Stats sampleCorners(int originX, int originZ, int step, int cells,
            short[] out, CornerTileSearch.Mode mode) {
        InterpolatedFunction cellDensity = cellDensity();
        if (cellDensity == null) {
            return null;
        }
        // Must stay after the null check above, because the thread-local initializer reads
        // cellDensity().input().
        CornerSamplers samplers = cornerSamplers.get();
        try {
            return searchCorners(cellDensity, samplers.density(), originX, originZ,
                    step, cells, out, mode);
        } finally {
            // Free the pooled arrays after every search, since the per-thread sampler is long-lived.
            samplers.pool().garbageCollect();
        }
    }

    /**
     * The same computation through a throwaway NoiseChunk.
     */
    CornerTileSearch.Stats sampleCornersReference(int originX, int originZ, int step,
            int cells, short[] out, CornerTileSearch.Mode mode) {
        InterpolatedFunction cellDensity = cellDensity();
        if (cellDensity == null) {
            return null;
        }
        // A one-sample volume at the tile origin is only needed to build the NoiseChunk; corner
        // reads build their own volumes through the sampler.
        DensityVolume densityVolume = new DensityVolume(1, 1, 1, originX, noise.minY(), originZ);
        try (NoiseChunk chunk = new NoiseChunk(random, null, settings, fluids, Blender.empty(), densityVolume)) {
            // The same search as sampleCorners, but through the chunk's caching samplers instead
            // of the per-thread pool; the chunk closes when the search returns.
            return searchCorners(cellDensity, chunk.cachingSamplers().get(cellDensity.input()),
                    originX, originZ, step, cells, out, mode);
        }
    }

    private CornerTileSearch.Stats searchCorners(
            InterpolatedFunction cellDensity, DensitySampler.Bound cornerReader,
            int originX, int originZ, int step, int cells, short[] out,
            CornerTileSearch.Mode mode) {
        int cellXZ = cellDensity.cellSizeXz();
        int cellY = cellDensity.cellSizeY();
        // Corner Ys are the multiples of the cell height inside the noise range. With minY -64,
        // height 384 and cell height 8: bottom is -64, top is floorDiv(319, 8) * 8 = 312, and
        // corners is (312 + 64) / 8 + 1 = 48.
        int bottom = Math.ceilDiv(noise.minY(), cellY) * cellY;
        int top = Math.floorDiv(noise.minY() + noise.height() - 1, cellY) * cellY;
        int corners = (top - bottom) / cellY + 1;
        // Reads the cell-corner densities of one column, from corner fromCell to toCell.
        CornerTileSearch.ColumnSampler columnSampler = (cellX, cellZ, fromCell, toCell, destination, offset) -> {
            // A one-column volume whose Y step is the cell height, starting at corner fromCell.
            // toCell is inclusive, so fromCell 2 to toCell 5 with cell height 8 reads four
            // corners, at bottom + 16 through bottom + 40.
            DensityVolume volume = new DensityVolume(1, toCell - fromCell + 1, 1,
                    cellX, bottom + fromCell * cellY, cellZ, 1, cellY, 1);
            try (ScopedDensityBuffer buffer = cornerReader.sampleVolume(volume)) {
                for (int cell = fromCell; cell <= toCell; ++cell) {
                    // Packs the requested corners into destination starting at offset, in
                    // ascending cell order.
                    destination[offset + cell - fromCell] = buffer.get(volume.indexUnchecked(0, cell - fromCell, 0));
                }
            }
        };
        // The clamp below treats the first cells * cells entries of out as the heights this search
        // produced.
        CornerTileSearch.Stats stats = new CornerTileSearch(cellXZ, cellY, bottom, corners, noise.minY())
                .run(originX, originZ, step, cells, columnSampler, mode, out);
        // Clamp to the minimum height, as for an all-air column.
        for (int i = 0; i < cells * cells; ++i) {
            out[i] = (short) Math.max(out[i], noise.minY());
        }
        return stats;
    }
}

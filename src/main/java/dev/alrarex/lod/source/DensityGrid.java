package dev.alrarex.lod.source;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * Volume sampling of the input of one interpolated density function on a regular grid of columns,
 * through a {@code NoiseChunk}'s caching samplers, in sub-volumes of bounded size.
 */
final class DensityGrid {

    /**
     * Columns per axis per sub-volume.
     */
    private static final int VOLUME_COLUMNS = 32;

    private final RandomState random;

    private final NoiseGeneratorSettings settings;

    private final Aquifer.FluidPicker fluids;

    private final InterpolatedFunction cells;

    DensityGrid(NoiseBasedChunkGenerator generator, RandomState random, Aquifer.FluidPicker fluids, InterpolatedFunction cells) {
        this.random = random;
        this.settings = generator.generatorSettings().value();
        this.fluids = fluids;
        this.cells = cells;
    }

    int cellSizeY() {
        return this.cells.cellSizeY();
    }

    int cellSizeXz() {
        return this.cells.cellSizeXz();
    }

    /**
     * Samples the density function over {@code columns x columns} columns spaced {@code step}
     * blocks apart, starting at block {@code (minX, corner0, minZ)}, with {@code perColumn} levels
     * spaced {@code yStep} cell heights apart. Results are written column by column into
     * {@code out}.
     */
    void sample(int corner0, int minX, int minZ, int step, int columns, int yStep, int perColumn, double[] out) {
        int cellHeight = this.cells.cellSizeY();

        // The chunk is built over a single-point volume at the sample origin. The actual grid
        // comes from the sub-volumes below.
        try (NoiseChunk chunk = new NoiseChunk(
            this.random, null, this.settings, this.fluids, Blender.empty(),
            new DensityVolume(1, 1, 1, minX, corner0, minZ)
        )) {
            // A single caching sampler serves every sub-volume.
            DensitySampler.Bound density = chunk.cachingSamplers().get(this.cells.input());

            for (int k0 = 0; k0 < columns; k0 += VOLUME_COLUMNS) {
                for (int i0 = 0; i0 < columns; i0 += VOLUME_COLUMNS) {
                    // Trailing sub-volumes are narrower: with 40 columns, each axis splits into 32
                    // and 8.
                    int sx = Math.min(VOLUME_COLUMNS, columns - i0), sz = Math.min(VOLUME_COLUMNS, columns - k0);
                    // Columns are spaced step blocks apart in x and z, and levels cellHeight *
                    // yStep blocks apart. Every sub-volume starts at the same base y.
                    DensityVolume sub = new DensityVolume(sx, perColumn, sz, minX + i0 * step, corner0, minZ + k0 * step, step, cellHeight * yStep, step);

                    // The buffer's values are read only inside this block.
                    try (ScopedDensityBuffer buffer = density.sampleVolume(sub)) {
                        for (int k = 0; k < sz; k++) {
                            for (int i = 0; i < sx; i++) {
                                // The layout is out[(z * columns + x) * perColumn + y], so out
                                // needs columns * columns * perColumn entries.
                                int offset = ((k0 + k) * columns + (i0 + i)) * perColumn;

                                for (int y = 0; y < perColumn; y++) {
                                    out[offset + y] = buffer.get(sub.indexUnchecked(i, y, k));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

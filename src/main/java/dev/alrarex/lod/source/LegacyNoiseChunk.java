/*
 * Reads terrain block states for one chunk by driving the inherited cell interpolation of
 * NoiseChunk directly. It uses a structure term that is always zero and an empty blender. Both
 * sampling methods follow the same call order. They call initializeForFirstCellX, then
 * advanceCellX for each X cell and selectCellYZ for each Y/Z cell from the top down, then
 * updateForY, updateForX and updateForZ for each block, then swapSlices after each X cell, and
 * finally stopInterpolation in a finally block. sampleFloors records only the highest opaque
 * height of columns that lie on an outside sample grid. sample stores every block in a BlockVolume
 * and flags fluid positions on the chunk.
 */
package dev.alrarex.lod.source;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Samples the noise generator for a single chunk, without structures and without blending.
 */
final class LegacyNoiseChunk extends NoiseChunk {
    /**
     * Structure term passed to the parent: every point and every array entry is 0 and its range is
     * [0, 0], so density comes from the noise settings alone.
     */
    private static final DensityFunctions.BeardifierOrMarker NO_STRUCTURES = new DensityFunctions.BeardifierOrMarker() {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return 0.0D;
        }

        @Override
        public void fillArray(double[] values, DensityFunction.ContextProvider context) {
            Arrays.fill(values, 0.0D);
        }

        @Override
        public double minValue() {
            return 0.0D;
        }

        @Override
        public double maxValue() {
            return 0.0D;
        }
    };

    LegacyNoiseChunk(RandomState random, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluids, ChunkPos pos, NoiseSettings noise) {
        // The first argument is the number of cells across the chunk, for example 16 / 4 = 4 for a
        // cell width of 4; the origin is the chunk's minimum block corner.
        super((16 / noise.getCellWidth()), random, pos.getMinBlockX(), pos.getMinBlockZ(), noise, NO_STRUCTURES, settings, fluids, Blender.empty());
    }

    /**
     * Writes, for each column of this chunk that lies on the sample grid, one above the highest block the
     * {@code OCEAN_FLOOR_WG} heightmap counts as opaque. Columns without such a block leave {@code out} untouched.
     *
     * <p>{@code gridX0}/{@code gridZ0} are the block coordinates of grid point {@code [0]}, {@code spacing} is the
     * distance between grid points and {@code gridN} the grid width; {@code out} is indexed {@code z * gridN + x}.
     */
    void sampleFloors(NoiseSettings noise, ChunkPos pos, BlockState defaultBlock, int gridX0, int gridZ0, int spacing, int gridN, short[] out) {
        int width = noise.getCellWidth();
        int height = noise.getCellHeight();
        // Integer division, so any blocks beyond a whole number of cells are not visited.
        int countXZ = 16 / width;
        int countY = noise.height() / height;
        // floorDiv keeps negative heights right: minY -64 with cell height 8 gives -8, so the
        // first blockY is (-8 + 0) * 8 + 0 = -64.
        int minCellY = Math.floorDiv(noise.minY(), height);
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();

        // per sampled column: the index into `out`, or -1 once its floor has been read
        int[] index = new int[16 * 16];
        Arrays.fill(index, -1);
        for (int z = 0; z < 16; z++) {
            int azRel = minZ + z - gridZ0;
            // A row is kept only if its offset from the grid origin is non-negative, a multiple of
            // spacing and under gridN points; with gridZ0 100 and spacing 4, block z 108 gives
            // azRel 8 and grid row 2.
            if (azRel < 0 || azRel % spacing != 0 || azRel / spacing >= gridN) continue;
            for (int x = 0; x < 16; x++) {
                int axRel = minX + x - gridX0;
                if (axRel < 0 || axRel % spacing != 0 || axRel / spacing >= gridN) continue;
                // Row-major grid slot: grid row 2 and column 3 with gridN 10 give out index 23.
                index[z * 16 + x] = (azRel / spacing) * gridN + axRel / spacing;
            }
        }

        Predicate<BlockState> floor = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < countXZ; cellX++) {
                advanceCellX(cellX);
                for (int cellZ = 0; cellZ < countXZ; cellZ++) {
                    // number of sampled columns in this cell whose floor is still unknown
                    int remaining = 0;
                    for (int subX = 0; subX < width; subX++) {
                        for (int subZ = 0; subZ < width; subZ++) {
                            // Maps the cell's sub-position to the chunk-local column (z * 16 + x)
                            // that index uses.
                            if (index[(cellZ * width + subZ) * 16 + cellX * width + subX] >= 0) {
                                remaining++;
                            }
                        }
                    }
                    // Walking cells and sub-blocks from the top means the first opaque hit is the
                    // highest; once remaining is 0 the loops stop, so the rest of the cell is not
                    // interpolated.
                    for (int cellY = countY - 1; cellY >= 0 && remaining > 0; cellY--) {
                        selectCellYZ(cellY, cellZ);
                        for (int subY = height - 1; subY >= 0 && remaining > 0; subY--) {
                            int blockY = (minCellY + cellY) * height + subY;
                            updateForY(blockY, (double) subY / height);
                            for (int subX = 0; subX < width; subX++) {
                                int blockX = cellX * width + subX;
                                updateForX(minX + blockX, (double) subX / width);
                                for (int subZ = 0; subZ < width; subZ++) {
                                    int blockZ = cellZ * width + subZ;
                                    int i = blockZ * 16 + blockX;
                                    // Columns off the grid or already resolved skip updateForZ and
                                    // the state lookup.
                                    if (index[i] < 0) continue;
                                    updateForZ(minZ + blockZ, (double) subZ / width);
                                    BlockState state = getInterpolatedState();
                                    // A null interpolated state stands for the default block,
                                    // which is then tested like any other state.
                                    if (floor.test(state == null ? defaultBlock : state)) {
                                        // Stores the height just above the block, so an opaque
                                        // block at y 63 writes 64; setting index to -1 makes lower
                                        // blocks in this column skip.
                                        out[index[i]] = (short) (blockY + 1);
                                        index[i] = -1;
                                        remaining--;
                                    }
                                }
                            }
                        }
                    }
                }
                // Must run after each X cell and before the next advanceCellX.
                swapSlices();
            }
        } finally {
            // Runs even if sampling throws, so interpolation in the parent is always stopped.
            stopInterpolation();
        }
    }

    /**
     * Block states of one chunk, stored per (z, x) column with y innermost; accessors take chunk-local indices and
     * the block* methods map them to absolute coordinates.
     */
    record BlockVolume(int minX, int minY, int minZ, int height, BlockState[] states) {
        int sizeX() {
            return 16;
        }

        int sizeY() {
            return height;
        }

        int sizeZ() {
            return 16;
        }

        int blockX(int i) {
            return minX + i;
        }

        int blockY(int i) {
            return minY + i;
        }

        int blockZ(int i) {
            return minZ + i;
        }

        BlockState state(int x, int y, int z) {
            // Layout is column by column with y innermost: x 1, z 0, y 5 and height 384 give (0 *
            // 16 + 1) * 384 + 5 = 389.
            return states[(z * 16 + x) * height + y];
        }
    }

    /** Fills the whole chunk volume from the noise and marks fluid positions for post-processing when the aquifer asks for it. */
    BlockVolume sample(ChunkAccess chunk, NoiseSettings noise, BlockState defaultBlock) {
        int width = noise.getCellWidth();
        int height = noise.getCellHeight();
        int countXZ = 16 / width;
        int countY = noise.height() / height;
        int minCellY = Math.floorDiv(noise.minY(), height);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();

        // One entry for every block in the full height of the chunk, in the layout
        // BlockVolume.state reads.
        BlockState[] states = new BlockState[16 * 16 * noise.height()];
        // A single mutable position is reused for every fluid mark.
        BlockPos.MutableBlockPos post = new BlockPos.MutableBlockPos();

        initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < countXZ; cellX++) {
                advanceCellX(cellX);
                for (int cellZ = 0; cellZ < countXZ; cellZ++) {
                    for (int cellY = countY - 1; cellY >= 0; cellY--) {
                        selectCellYZ(cellY, cellZ);
                        for (int subY = height - 1; subY >= 0; subY--) {
                            int blockY = (minCellY + cellY) * height + subY;
                            updateForY(blockY, (double) subY / height);
                            for (int subX = 0; subX < width; subX++) {
                                int blockX = cellX * width + subX;
                                updateForX(minX + blockX, (double) subX / width);
                                for (int subZ = 0; subZ < width; subZ++) {
                                    int blockZ = cellZ * width + subZ;
                                    updateForZ(minZ + blockZ, (double) subZ / width);
                                    BlockState state = getInterpolatedState();
                                    if (state == null) {
                                        state = defaultBlock;
                                    }
                                    // Subtracting minY makes the bottom block index 0, matching
                                    // blockY(i) = minY + i in BlockVolume.
                                    states[(blockZ * 16 + blockX) * noise.height() + blockY - noise.minY()] = state;
                                    // A position is marked only when the aquifer asks for fluid
                                    // updates and the chosen state holds a fluid.
                                    if (aquifer().shouldScheduleFluidUpdate() && !state.getFluidState().isEmpty()) {
                                        chunk.markPosForPostProcessing(post.set(minX + blockX, blockY, minZ + blockZ));
                                    }
                                }
                            }
                        }
                    }
                }
                swapSlices();
            }
        } finally {
            stopInterpolation();
        }

        // The record takes minY and height from the noise settings, so its indices cover exactly
        // the range filled above.
        return new BlockVolume(minX, noise.minY(), minZ, noise.height(), states);
    }
}

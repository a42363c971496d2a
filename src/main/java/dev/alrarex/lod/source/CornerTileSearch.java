package dev.alrarex.lod.source;

import java.util.Arrays;

/**
 * Floor search for one square tile of LOD columns spaced {@code step} blocks apart, sampling only
 * corner columns of the density cells. Columns between corners are bilinear blends of the
 * surrounding corner columns, which are sampled lazily and pooled across the whole tile.
 * {@link Mode#RESEEDED} adds an audit pass on a coarse grid and a queue that raises cells whose
 * neighbours settled much higher.
 */
public final class CornerTileSearch {

    /**
     * {@link #EXHAUSTIVE} starts every cell's search at the top corner; {@link #SEEDED} starts it
     * just above the floor of already emitted neighbours; {@link #RESEEDED} additionally runs the
     * audit and raise passes.
     */
    public enum Mode { EXHAUSTIVE, SEEDED, RESEEDED }

    /** Corners above a neighbour's floor corner at which a seeded search starts. */
    public static final int SEED_MARGIN_CORNERS = 2;
    /** Search window passed to the floor search; also the offset of the audit grid. */
    public static final int WINDOW = 4;
    /**
     * Rise in cell heights above a cell's floor beyond which a neighbour's floor or an audit result
     * forces the cell to be searched again.
     */
    public static final int REVISIT_RISE_CORNERS = 2;
    /** Spacing of the audit grid of a RESEEDED tile, in columns. */
    public static final int AUDIT_SPACING = 8;

    @FunctionalInterface
    public interface ColumnSampler {
        void sample(int xBlock, int zBlock, int from, int to, float[] out, int offset);
    }
    private final int cellWidth;

    private final int cellHeight;

    private final int bottom;

    private final int corners;

    private final int minY;

    /**
     * @param corners slots per corner column
     */
    public CornerTileSearch(int cellWidth, int cellHeight, int bottom, int corners, int minY) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.bottom = bottom;
        this.corners = corners;
        this.minY = minY;
    }

    /**
     * Writes the floors of a {@code gridSize x gridSize} tile of columns starting at
     * {@code originX/originZ} and spaced {@code step} blocks apart into {@code out}.
     */
    public Stats run(
        int originX,
        int originZ,
        int step,
        int gridSize,
        ColumnSampler sampler,
        Mode mode,
        short[] out
    ) {
        // Both axes use the same origin step, grid size and cell width, so the tile is square and
        // the two axes pool corners the same way.
        Axis xAxis = new Axis(originX, step, gridSize, this.cellWidth);
        Axis zAxis = new Axis(originZ, step, gridSize, this.cellWidth);
        Columns columns = new Columns(xAxis, zAxis, sampler);
        CornerFloorSearch search = new CornerFloorSearch(this.bottom, this.cellHeight, this.corners, this.minY);
        CellProfile profile = new CellProfile(columns);

        // Start corner of each cell's latest search. The raise pass searches a cell again only
        // from a strictly higher start, so this value only grows.
        int[] corner0 = new int[gridSize * gridSize];
        for (int cz = 0; cz < gridSize; cz++) {
            for (int cx = 0; cx < gridSize; cx++) {
                int index = cz * gridSize + cx;

                int guess = search.topCorner();

                if (mode != Mode.EXHAUSTIVE) {
                    int seed = CornerFloorSearch.neighbourSeed(out, gridSize, cx, cz);

                    if (seed != Integer.MIN_VALUE) {
                        // The start is capped at the top corner, so a high neighbour never starts
                        // a search above it.
                        guess = Math.min(search.topCorner(), search.cornerOf(seed) + SEED_MARGIN_CORNERS);
                    }
                }

                corner0[index] = guess;
                // The floor search reads through the profile, so it must point at this cell first.
                profile.cell(cx, cz);
                // The floor is stored as a short, so it must fit that range.
                out[index] = (short) search.floor(profile, guess, WINDOW);
            }
        }
        int audits = 0, auditMisses = 0, revisited = 0, raised = 0;

        if (mode == Mode.RESEEDED) {
            // Audit pass: on a coarse grid, cells that were seeded below the top are searched again
            // from the top; a floor above the seeded result forces the surrounding block of cells
            // to restart at least just above it.
            int cells = gridSize * gridSize;
            // Minimum start corner per cell; -1 means no forced start
            int[] forced = new int[cells];

            Arrays.fill(forced, -1);
            int[] queue = new int[cells];
            boolean[] queued = new boolean[cells];
            int head = 0, size = 0;

            // The first audit row and column sit at WINDOW, then every AUDIT_SPACING. For gridSize
            // 16, audits fall at 4 and 12 and cover cells 0..7 and 8..15. The min keeps one audit
            // in tiles smaller than five columns.
            for (int cz = Math.min(WINDOW, gridSize - 1); cz < gridSize; cz += AUDIT_SPACING) {
                for (int cx = Math.min(WINDOW, gridSize - 1); cx < gridSize; cx += AUDIT_SPACING) {
                    int index = cz * gridSize + cx;

                    audits++;

                    // A cell that already started at the top has nothing to audit.
                    if (corner0[index] < search.topCorner()) {
                        // This leaves the profile on a single corner column. The raise pass calls
                        // cell() before each of its searches, so it never reads this state.
                        boolean onCorner = profile.cornerOnly(cx, cz);
                        int floor = search.floor(profile, search.topCorner(), WINDOW);
                        // Only the lower corner column is probed; for a column between corners the
                        // result is compared with some tolerance
                        int tolerance = onCorner ? 0 : REVISIT_RISE_CORNERS * this.cellHeight;

                        if (floor > out[index] + tolerance) {
                            auditMisses++;

                            // Only an on-corner probe is the cell's own column, so only then is
                            // its floor replaced. Its start is set to the top, and the raise pass
                            // will never search it again.
                            if (onCorner) {
                                out[index] = (short) floor;
                                corner0[index] = search.topCorner();
                            }
                            int first = Math.min(search.topCorner(), search.cornerOf(floor) + SEED_MARGIN_CORNERS);

                            // The block spans cz - WINDOW to cz - WINDOW + AUDIT_SPACING - 1,
                            // clipped to the tile. Taking the max means forced starts only grow
                            // from -1.
                            for (int tz = Math.max(0, cz - WINDOW); tz < Math.min(gridSize, cz - WINDOW + AUDIT_SPACING); tz++) {
                                for (int tx = Math.max(0, cx - WINDOW); tx < Math.min(gridSize, cx - WINDOW + AUDIT_SPACING); tx++) {
                                    forced[tz * gridSize + tx] = Math.max(forced[tz * gridSize + tx], first);
                                }
                            }
                        }
                    }
                }
            }

            // Every cell is checked once, in index order, whether or not an audit forced it.
            for (int index = 0; index < cells; index++) {
                queue[size++] = index;
                queued[index] = true;
            }

            // This is a ring buffer of length cells. The queued flags keep each cell in it at most
            // once, so size never exceeds its length.
            while (size > 0) {
                int index = queue[head];

                head = (head + 1) % queue.length;
                size--;
                queued[index] = false;

                int cx = index % gridSize, cz = index / gridSize;
                int first = forced[index];
                // This reads current heights, including floors changed earlier in this pass.
                int seed = highestNeighbour(out, gridSize, cx, cz);

                // A neighbour standing much higher forces a search starting just above it
                if (seed != Integer.MIN_VALUE && seed - out[index] > REVISIT_RISE_CORNERS * this.cellHeight) {
                    first = Math.max(first, Math.min(search.topCorner(), search.cornerOf(seed) + SEED_MARGIN_CORNERS));
                }

                // Every start is capped at the top corner and must beat the previous one. Each
                // cell is therefore searched only a bounded number of times, and the loop ends. A
                // start of -1 with no rise always skips.
                if (first <= corner0[index]) {
                    continue;
                }

                corner0[index] = first;
                revisited++;
                profile.cell(cx, cz);

                int floor = search.floor(profile, first, WINDOW);
                // An unchanged floor cannot alter any neighbour's check, so nothing is requeued.
                if (floor == out[index]) {
                    continue;
                }

                raised++;
                out[index] = (short) floor;

                // A changed floor requeues the 8 neighbours
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = cx + dx, nz = cz + dz;

                        if ((dx | dz) == 0 || nx < 0 || nz < 0 || nx >= gridSize || nz >= gridSize) {
                            continue;
                        }

                        int neighbour = nz * gridSize + nx;
                        if (!queued[neighbour]) {
                            // Appends at the tail of the ring.
                            queue[(head + size) % queue.length] = neighbour;
                            size++;
                            queued[neighbour] = true;
                        }
                    }
                }
            }
        }

        return new Stats(columns.touched(), columns.sampled(), audits, auditMisses, revisited, raised);
    }

    /**
     * Highest height over the existing 8-neighbourhood ({@link Integer#MIN_VALUE} if none).
     */
    static int highestNeighbour(short[] heights, int gridSize, int cx, int cz) {
        // Stays MIN_VALUE only when the cell has no neighbour in the tile, as in a 1x1 tile.
        // Heights are shorts, so a real result never overflows the subtraction done by the caller.
        int seed = Integer.MIN_VALUE;

        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = cx + dx, nz = cz + dz;
                if ((dx | dz) != 0 && nx >= 0 && nz >= 0 && nx < gridSize && nz < gridSize) {
                    seed = Math.max(seed, heights[nz * gridSize + nx]);
                }
            }
        }

        return seed;
    }

    /**
     * Distinct corner positions of one grid axis, and each column's blend terms as indices into
     * them.
     */
    private static final class Axis {
        final int[] cornerBlocks;

        final int[] lowerSlot, upperSlot;

        final float[] weight;

        Axis(int originBlocks, int step, int gridSize, int cellWidth) {
            this.lowerSlot = new int[gridSize];
            this.upperSlot = new int[gridSize];
            this.weight = new float[gridSize];

            // Each column adds at most two cell indices, its lower and its upper corner.
            int[] cells = new int[gridSize * 2];
            int n = 0;

            for (int i = 0; i < gridSize; i++) {
                int position = originBlocks + i * step;
                // floorDiv keeps negative positions in the cell below. With cellWidth 4, position
                // -3 lies in cell -1 at block -4, with offset 1 and weight 0.25.
                int lowerCell = Math.floorDiv(position, cellWidth);

                cells[n++] = lowerCell;

                // A column exactly on a corner needs no upper corner.
                if (position != lowerCell * cellWidth) {
                    cells[n++] = lowerCell + 1;
                }
            }

            // The corner cells must be sorted and distinct, so that binarySearch finds each one.
            // With origin 0, step 6, cellWidth 4 and gridSize 3, positions 0, 6 and 12 give
            // corners 0, 4, 8 and 12.
            int[] distinct = Arrays.stream(cells, 0, n).distinct().sorted().toArray();

            this.cornerBlocks = new int[distinct.length];

            for (int i = 0; i < distinct.length; i++) {
                this.cornerBlocks[i] = distinct[i] * cellWidth;
            }

            for (int i = 0; i < gridSize; i++) {
                int position = originBlocks + i * step;
                int lowerCell = Math.floorDiv(position, cellWidth);
                int blockOffset = position - lowerCell * cellWidth;

                this.lowerSlot[i] = Arrays.binarySearch(distinct, lowerCell);
                // An on-corner column reuses its lower slot with weight 0, so no extra corner
                // column is sampled for it.
                this.upperSlot[i] = blockOffset == 0
                    ? this.lowerSlot[i]
                    : Arrays.binarySearch(distinct, lowerCell + 1);
                this.weight[i] = (float) blockOffset / cellWidth;
            }
        }
    }

    /**
     * Corner columns as lazily sampled corner ranges, pooled tile-wide and extended only at the
     * ends that are not yet sampled.
     */
    private final class Columns {
        private final Axis xs, zs;

        private final ColumnSampler sampler;

        private final float[] values;

        private final int[] low, high;

        private int touched;

        private long sampled;

        Columns(Axis xs, Axis zs, ColumnSampler sampler) {
            this.xs = xs;
            this.zs = zs;
            this.sampler = sampler;

            int columns = xs.cornerBlocks.length * zs.cornerBlocks.length;

            this.values = new float[columns * corners];
            this.low = new int[columns];
            this.high = new int[columns];
            // A low of 1 above the default high of 0 marks a column as not yet sampled.
            Arrays.fill(this.low, 1);
        }

        int slot(int xi, int zi) {
            return zi * xs.cornerBlocks.length + xi;
        }

        /**
         * Makes {@code [from, to]} sampled in {@code slot}, filling only the new ends; returns the
         * slot's base offset.
         */
        int ensure(int slot, int from, int to) {
            // Slot y of a corner column is held at values[bias + y].
            int bias = slot * corners;

            if (this.low[slot] > this.high[slot]) {
                fill(slot, from, to);
                this.low[slot] = from;
                this.high[slot] = to;
                this.touched++;
            } else {
                // When the request lies apart from the sampled range, the gap is filled too. Each
                // column's sampled range thus stays one contiguous interval.
                if (from < this.low[slot]) {
                    fill(slot, from, this.low[slot] - 1);
                    this.low[slot] = from;
                }

                if (to > this.high[slot]) {
                    fill(slot, this.high[slot] + 1, to);
                    this.high[slot] = to;
                }
            }

            return bias;
        }

        private void fill(int slot, int from, int to) {
            int xi = slot % xs.cornerBlocks.length, zi = slot / xs.cornerBlocks.length;

            // The sampler must write slot y at values[slot * corners + y], for y from from to to.
            sampler.sample(xs.cornerBlocks[xi], zs.cornerBlocks[zi], from, to, this.values, slot * corners + from);
            sampled += (to - from + 1);
        }

        int touched() {
            return touched;
        }

        long sampled() {
            return sampled;
        }
    }

    /**
     * Bilinear view over the tile's pooled corner columns for one cell.
     */
    private static final class CellProfile implements CornerFloorSearch.Sampler {
        private final Columns columns;

        /**
         * Pooled column slots of the four corners, with x and z blend weights in [0, 1).
         */
        private int s00, s10, s01, s11;

        private float tx, tz;

        CellProfile(Columns columns) {
            this.columns = columns;
        }

        /**
         * Points the view at the lower corner column of the cell only, with no blending; returns
         * whether the column lies exactly on that corner.
         */
        boolean cornerOnly(int cx, int cz) {
            Axis xs = columns.xs, zs = columns.zs;

            s00 = columns.slot(xs.lowerSlot[cx], zs.lowerSlot[cz]);

            s10 = s00;
            s01 = s00;
            s11 = s00;
            tx = 0f;
            tz = 0f;

            return xs.weight[cx] == 0f && zs.weight[cz] == 0f;
        }

        void cell(int cx, int cz) {
            Axis xs = columns.xs, zs = columns.zs;

            this.s00 = columns.slot(xs.lowerSlot[cx], zs.lowerSlot[cz]);
            this.s10 = columns.slot(xs.upperSlot[cx], zs.lowerSlot[cz]);
            this.s01 = columns.slot(xs.lowerSlot[cx], zs.upperSlot[cz]);
            this.s11 = columns.slot(xs.upperSlot[cx], zs.upperSlot[cz]);
            this.tx = xs.weight[cx];
            this.tz = zs.weight[cz];
        }

        /**
         * Bilinear blend of the four surrounding corner columns.
         */
        @Override
        public void sample(int from, int to, float[] out) {
            float[] values = columns.values;

            // Zero weights reuse an already sampled column instead of sampling one that contributes
            // nothing
            int b00 = columns.ensure(this.s00, from, to);
            // With tx or tz at 0 the upper term is multiplied by 0. Pointing it at an already
            // sampled column keeps the blend finite and skips sampling.
            int b10 = this.tx == 0f ? b00 : columns.ensure(this.s10, from, to);
            int b01 = this.tz == 0f ? b00 : columns.ensure(this.s01, from, to);
            int b11 = this.tx == 0f ? b01 : this.tz == 0f ? b10 : columns.ensure(this.s11, from, to);

            // out is indexed by slot, not from 0, so it must be longer than to.
            for (int y = from; y <= to; y++) {
                float c00 = values[b00 + y], c10 = values[b10 + y];
                float c01 = values[b01 + y], c11 = values[b11 + y];
                float c0 = c00 + this.tx * (c10 - c00);
                float c1 = c01 + this.tx * (c11 - c01);

                out[y] = c0 + this.tz * (c1 - c0);
            }
        }
    }

    /**
     * Counters of one run: corner columns touched, corner samples taken, audits, audit misses,
     * revisited cells and raised cells.
     */
    public record Stats(int columns, long cornersSampled, int audits, int auditMisses, int revisited, int raised) {
    }
}

package dev.alrarex.lod;

import dev.alrarex.lod.color.Argb;
import dev.alrarex.lod.color.ColorSpace;

import java.util.Arrays;

/// Builds a parent tile from its four children, reducing each 2x2 block of child cells
/// into one parent cell.
///
/// A cell is read either as one run of material, or, where the children record a gap
/// beneath their surface, as a top run over a floor, with up to two middle runs between.
public final class TileDownsampler {

    /// The deepest level at which a trunk reaching the run's bottom closes the run.
    public static final int TRUNK_LEVELS = 1;

    /// How many cells apart two runs may be and still be merged into one.
    public static final int CLOSE_CELLS = 1;

    /// How much a ground colour taken from a top is darkened.
    public static final float SHADE = 0.6F;

    private static final int HALF = 32;

    private static final int ONE_RUN = 0;
    private static final int GAP = 1;
    private static final int TRUNK = 2;
    private static final int FLOATING = 3;

    /**
     * Lies outside the short range, so it never clashes with a height or the -32768 no-data
     * marker.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private static final int NO_DEPTH = 0xFF;

    private TileDownsampler() {
    }

    /// Builds `parent` from its present children, indexed by quadrant (absent ones null),
    /// in the default ARGB colour space.
    public static ColumnTile downsample(final TileKey parent, final ColumnTile[] children, final long generation) {
        return downsample(parent, children, generation, ColorSpace.ARGB);
    }

    /// [#downsample(TileKey, ColumnTile[], long)] in the given colour space.
    public static ColumnTile downsample(final TileKey parent, final ColumnTile[] children, final long generation,
                                        final ColorSpace space) {
        return downsample(parent, children, generation, space, false);
    }

    /// [#downsample(TileKey, ColumnTile[], long)] in the given colour space, with
    /// `floatingRuns` dropping runs thinner than the gap next to them.
    public static ColumnTile downsample(final TileKey parent, final ColumnTile[] children, final long generation,
                                        final ColorSpace space, final boolean floatingRuns) {
        if (parent.level() == 0) {
            throw new IllegalArgumentException("Level 0 tiles have no children: " + parent);
        }
        if (children.length != 4) {
            throw new IllegalArgumentException("Expected 4 children, got " + children.length);
        }

        int minY = NONE;
        boolean anyExact = false;
        boolean anyNoise = false;
        boolean anyMixed = false;
        boolean anyRuns = false;
        boolean anyWalls = false;
        boolean anyTops = false;
        boolean anyCeiling = false;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            final ColumnTile child = children[quadrant];
            if (child == null) {
                continue;
            }
            // Each child must be exactly the parent's child for its quadrant.
            if (!child.key().equals(parent.child(quadrant))) {
                throw new IllegalArgumentException(
                        "Child " + quadrant + " of " + parent + " is " + child.key()
                );
            }
            if (minY != NONE && child.minY() != minY) {
                throw new IllegalArgumentException("Children of " + parent + " disagree on minY");
            }

            minY = child.minY();
            anyRuns |= child.runs() != null;
            anyWalls |= child.walls() != null;
            anyTops |= child.tops() != null;
            anyCeiling |= child.ceiling() != null;
            switch (child.source()) {
                case EXACT -> anyExact = true;
                case NOISE -> anyNoise = true;
                case MIXED -> anyMixed = true;
            }
        }
        if (minY == NONE) {
            throw new IllegalArgumentException("No children present for " + parent);
        }

        // Exact and noise children together, or any mixed child, make the parent mixed.
        final TileSource source = anyMixed || (anyExact && anyNoise)
                ? TileSource.MIXED
                : anyExact ? TileSource.EXACT : TileSource.NOISE;

        // tops are only kept alongside runs
        final boolean withTops = anyTops && anyRuns;

        final Cells out = new Cells(anyRuns, anyWalls, withTops, parent.level(), space, floatingRuns);
        if (anyCeiling) {
            out.ceiling = ColumnTile.Ceiling.empty();
        }

        for (int quadrant = 0; quadrant < 4; quadrant++) {
            // Bit 0 of the quadrant picks the x half and bit 1 the z half. Quadrant 3 fills cells
            // 32..63 on both axes.
            final int offsetX = (quadrant & 1) * HALF;
            final int offsetZ = ((quadrant >> 1) & 1) * HALF;
            final ColumnTile child = children[quadrant];

            for (int pz = 0; pz < HALF; pz++) {
                for (int px = 0; px < HALF; px++) {
                    final int target = ColumnTile.index(offsetX + px, offsetZ + pz);
                    if (child == null) {
                        // An absent child leaves its quadrant with no surface and no water.
                        // Colours, material and light stay 0.
                        out.surface[target] = ColumnTile.NO_SURFACE;
                        out.water[target] = ColumnTile.NO_WATER;
                        continue;
                    }
                    // Each parent cell reads the child block starting at (2px, 2pz), so a child's
                    // 64x64 cells shrink to one 32x32 quadrant.
                    out.reduce(child, ColumnTile.index(px * 2, pz * 2), target);
                    if (out.ceiling != null && child.ceiling() != null) {
                        out.ceiling(child.ceiling(), ColumnTile.index(px * 2, pz * 2), target);
                    }
                }
            }
        }

        ColumnTile.Runs runs = out.runs;
        if (runs != null) {
            runs = runs.withMiddles(out.middles());
        }
        if (runs != null && runs.splitCells() == 0) {
            runs = null; // no cell kept a split run
        }

        ColumnTile.Tops tops = out.tops;
        // Tops are dropped when no run survives or no cell set a top.
        if (tops != null && (runs == null || tops.count() == 0)) {
            tops = null;
        }

        final BeaconBeams beams = BeaconBeams.union(
                beams(children, 0),
                beams(children, 1),
                beams(children, 2),
                beams(children, 3)
        );
        // The ceiling is dropped when no cell received one.
        final ColumnTile.Ceiling ceiling = out.ceiling == null || out.ceiling.count() == 0
                ? null : out.ceiling;

        return new ColumnTile(
                parent, minY,
                out.surface, out.water, out.surfaceColor, out.waterColor, out.material, out.light,
                runs, out.walls, tops, beams, ceiling, source, generation
        );
    }

    /// The beams of one child, or null where that child is absent.
    private static BeaconBeams beams(final ColumnTile[] children, final int quadrant) {
        return children[quadrant] == null ? null : children[quadrant].beams();
    }

    /// How one present child cell is read: `ONE_RUN` when it has no bottom below its
    /// surface, `TRUNK` when its ground is its bottom, `FLOATING` when it has a bottom but
    /// no ground, and `GAP` when its ground lies below its bottom.
    private static int structure(final ColumnTile child, final int i) {
        final short bottom = child.bottom(i);
        // A cell with no bottom, or one at or above its surface, is read as one run.
        if (bottom == ColumnTile.NO_GAP || bottom >= child.surface(i)) {
            return ONE_RUN;
        }
        final short ground = child.ground(i);
        if (ground == bottom) {
            return TRUNK;
        }
        if (ground > bottom) {
            return ONE_RUN;
        }
        return ground == ColumnTile.NO_GAP ? FLOATING : GAP;
    }

    static int shade(final int argb, final float factor) {
        return Argb.shade(argb, factor);
    }

    /// The children's cells, reduced a block at a time into the parent's arrays.
    private static final class Cells {

        final short[] surface = new short[ColumnTile.CELLS];
        final short[] water = new short[ColumnTile.CELLS];
        final int[] surfaceColor = new int[ColumnTile.CELLS];
        final int[] waterColor = new int[ColumnTile.CELLS];
        final byte[] material = new byte[ColumnTile.CELLS];
        final byte[] light = new byte[ColumnTile.CELLS];

        final ColumnTile.Runs runs;
        final ColumnTile.Walls walls;
        final ColumnTile.Tops tops;
        final boolean keepTrunks;
        final int cellBlocks;
        final ColorSpace space;
        final boolean floatingRuns;

        ColumnTile.Ceiling ceiling;

        private final ColorSpace.Mean waterMean;
        private final ColorSpace.Mean mean;

        // the present cells of the block being reduced
        private final int[] cells = new int[4];
        private final int[] slots = new int[4]; // each read cell's position in the 2x2 block
        /**
         * These scratch arrays are shared by every step of one block. values is refilled in turn
         * by fillFloors, twoParts and middleRuns, so each reader must be done with it before the
         * next fill. One Cells reduces one block at a time.
         */
        private final int[] kinds = new int[4];
        private final int[] values = new int[4];
        private final int[] knownValues = new int[4];
        private final int[] sortedValues = new int[4];

        Cells(
                final boolean withRuns, final boolean withWalls, final boolean withTops,
                final int level, final ColorSpace space, final boolean floatingRuns
        ) {
            this.space = space;
            this.floatingRuns = floatingRuns;
            // Water keeps its own mean so that the water colours gathered in reduce survive oneRun
            // and twoParts clearing mean before the water is written.
            this.waterMean = space.mean();
            this.mean = space.mean();
            this.runs = withRuns ? ColumnTile.Runs.allOneRun() : null;
            this.walls = withWalls ? ColumnTile.Walls.empty() : null;
            this.tops = withTops ? ColumnTile.Tops.empty() : null;
            // Trunks close runs only at levels up to TRUNK_LEVELS.
            this.keepTrunks = level <= TRUNK_LEVELS;
            // A cell spans 2^level blocks, so at level 3 that is 8.
            this.cellBlocks = 1 << level;
        }

        /// Carries the one of the four source cells whose ceiling is highest up into
        /// the parent.
        void ceiling(final ColumnTile.Ceiling from, final int first, final int target) {
            int best = -1;
            for (int k = 0; k < 4; k++) {
                final int i = first + (k & 1) + (k >> 1) * ColumnTile.SIZE;
                // On equal heights the first cell in block order is kept.
                if (from.has(i) && (best < 0 || from.y()[i] > from.y()[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                return;
            }

            ceiling.y()[target] = from.y()[best];
            ceiling.color()[target] = from.color()[best];
            ceiling.material()[target] = from.material()[best];
            ceiling.light()[target] = from.light()[best];
        }

        void reduce(final ColumnTile child, final int first, final int target) {
            final short[] childSurface = child.surfaceArray();
            final short[] childWater = child.waterArray();
            final int[] childWaterColor = child.waterColorArray();

            int topWater = NONE;
            waterMean.clear();
            int count = 0;
            int split = 0;
            for (int k = 0; k < 4; k++) {
                // The block's cells are first, first + 1, first + 64 and first + 65, with rows 64
                // cells apart.
                final int i = first + (k & 1) + (k >> 1) * ColumnTile.SIZE;
                final short height = childSurface[i];
                if (height == ColumnTile.NO_SURFACE) {
                    continue;
                }

                // Without runs every cell counts as one run, so split stays 0 and twoParts, which
                // writes into runs, is never reached.
                final int kind = runs == null ? ONE_RUN : structure(child, i);
                cells[count] = i;
                slots[count] = k;
                kinds[count] = kind;
                count++;
                if (kind != ONE_RUN) {
                    split++;
                }

                final short level = childWater[i];
                // a gap's water stands on its ground, not on its top
                final int floor = kind == GAP ? (int) child.ground(i) : (int) height;
                if (level != ColumnTile.NO_WATER && level > floor) {
                    if (level > topWater) {
                        topWater = level;
                    }
                    waterMean.add(childWaterColor[i]);
                }
            }

            if (count == 0) {
                surface[target] = ColumnTile.NO_SURFACE;
                water[target] = ColumnTile.NO_WATER;
                return;
            }

            // With 4 read cells, 1 split cell is read as floors, and 2 or more as a top over a
            // gap. A single read cell that is split goes to twoParts.
            if (split == 0) {
                surfaces(child, target, count);
            } else if (2 * split < count) {
                floors(child, target, count);
            } else {
                twoParts(child, target, count);
            }

            // the highest water level, tinted by every wet cell
            if (waterMean.count() == 0) {
                water[target] = ColumnTile.NO_WATER;
            } else {
                water[target] = (short) topWater;
                waterColor[target] = waterMean.mean();
            }
        }

        /// A one-run region read from the cells' surfaces.
        private void surfaces(final ColumnTile child, final int target, final int count) {
            oneRun(child, target, count, false);
        }

        /// A mostly one-run region read from the cells' floors where known.
        private void floors(final ColumnTile child, final int target, final int count) {
            oneRun(child, target, count, true);
        }

        // Reduces the block to a single run: the upper median height, the most common
        // material and the mean colour of the cells wearing it.
        private void oneRun(
                final ColumnTile child,
                final int target,
                final int count,
                boolean floor
        ) {
            int known = floor ? fillFloors(child, count) : 0;
            if (known == 0) {
                floor = false;
                // no floors known: fall back to the surfaces
                for (int k = 0; k < count; k++) {
                    values[k] = child.surface(cells[k]);
                }
                known = count;
            }

            // The height is always one of the known values, so firstWith always finds a cell. For
            // known {60, 62, 64, 70} the upper median is 64.
            final int height = upperMedian(compact(count), known);
            final int median = firstWith(values, count, height);

            // the most common top material wins
            byte dominant = topMaterial(child, median, floor);
            // Every candidate counts its own vote, so the first known cell already beats 0.
            // dominant then always belongs to a counted cell, and rep below is always found.
            int bestVotes = 0;
            for (int k = 0; k < count; k++) {
                if (values[k] == NONE) {
                    continue;
                }
                final byte candidate = topMaterial(child, k, floor);
                int votes = 0;
                for (int j = 0; j < count; j++) {
                    if (values[j] != NONE && topMaterial(child, j, floor) == candidate) {
                        votes++;
                    }
                }
                // ties go to the material of the cell the height came from
                if (votes > bestVotes || votes == bestVotes && candidate == topMaterial(child, median, floor)) {
                    bestVotes = votes;
                    dominant = candidate;
                }
            }

            int rep = -1;
            mean.clear();
            for (int k = 0; k < count; k++) {
                if (values[k] == NONE || topMaterial(child, k, floor) != dominant) {
                    continue;
                }

                mean.add(topColor(child, k, floor));
                // rep is the cell of the dominant material nearest the chosen height. Its light
                // and walls stand for the whole block.
                if (rep < 0 || Math.abs(values[k] - height) < Math.abs(values[rep] - height)) {
                    rep = k;
                }
            }
            final int i = cells[rep];
            surface[target] = (short) height;
            surfaceColor[target] = mean.opaqueMean();
            material[target] = dominant;
            light[target] = child.light(i);
            wallsFrom(child, i, target);
            // on gentle ground, the depths are raised to cover the cell's size
            if (walls != null && walls.has(target) && gentle(count)) {
                deepen(target);
            }
        }

        private byte topMaterial(final ColumnTile child, final int k, final boolean floor) {
            final int i = cells[k];
            return floor && kinds[k] == GAP ? child.groundMaterial(i) : child.material(i);
        }

        private int topColor(final ColumnTile child, final int k, final boolean floor) {
            final int i = cells[k];
            return floor && kinds[k] == GAP ? child.groundColor(i) : child.surfaceColor(i);
        }

        /// Whether no two neighbouring read cells differ in height by more than half the
        /// cell's width.
        private boolean gentle(final int count) {
            // Slots 0 and 1 are the block's first row and 2 and 3 its second, so the pairs are its
            // two rows and two columns. Diagonals are not compared.
            final int[] at = {NONE, NONE, NONE, NONE};
            for (int k = 0; k < count; k++) {
                at[slots[k]] = values[k];
            }

            // At level 4 a cell spans 16 blocks, so neighbours may differ by at most 8.
            final int limit = cellBlocks / 2;
            final int[][] pairs = {{0, 1}, {2, 3}, {0, 2}, {1, 3}};
            for (final int[] pair : pairs) {
                final int left = at[pair[0]];
                final int right = at[pair[1]];
                if (left == NONE || right == NONE) {
                    continue;
                }
                if (Math.abs(left - right) > limit) {
                    return false;
                }
            }

            return true;
        }

        /// Raises the sub-surface depth to at least half the cell and the rock depth to at
        /// least the cell, leaving absent depths alone.
        private void deepen(final int target) {
            final int sub = walls.subDepth()[target] & 0xFF;
            final int rock = walls.rockDepth()[target] & 0xFF;
            // 0xFF marks an absent depth. Results are capped at 254 so that a raised depth never
            // turns into that marker. At level 3, sub becomes at least 4 and rock at least 8.
            if (sub < NO_DEPTH) {
                walls.subDepth()[target] = (byte) Math.min(NO_DEPTH - 1, Math.max(sub, cellBlocks / 2));
            }
            if (rock < NO_DEPTH) {
                walls.rockDepth()[target] = (byte) Math.min(NO_DEPTH - 1, Math.max(rock, cellBlocks));
            }
        }

        /// Copies one child cell's walls into the target, when both tiles have walls.
        private void wallsFrom(final ColumnTile child, final int i, final int target) {
            if (walls != null && child.walls() != null) {
                walls.copy(child.walls(), i, target);
            }
        }

        /// A region read as a top run over a gap: the top is the upper median of the split
        /// cells' surfaces, the bottom their lower median bottom, and the run beneath is the
        /// trunks', the floors' or a middle run's.
        private void twoParts(final ColumnTile child, final int target, final int count) {
            int n = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN) {
                    values[n++] = child.surface(cells[k]);
                }
            }
            final int top = upperMedian(values, n);

            n = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN) {
                    values[n++] = child.bottom(cells[k]);
                }
            }
            // Clamped one below top, so the top run is at least one block thick even when the
            // median bottom reaches the top.
            int bottom = Math.min(lowerMedian(values, n), top - 1);

            int rep = -1;
            // top is one of the split cells' surfaces, so a representative is always found.
            for (int k = 0; k < count && rep < 0; k++) {
                if (kinds[k] != ONE_RUN && child.surface(cells[k]) == top) {
                    rep = k;
                }
            }
            final int ri = cells[rep];
            surface[target] = (short) top;
            byte dominant = child.material(ri);
            int bestVotes = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] == ONE_RUN) {
                    continue;
                }
                final byte candidate = child.material(cells[k]);
                int votes = 0;
                for (int j = 0; j < count; j++) {
                    if (kinds[j] != ONE_RUN && child.material(cells[j]) == candidate) {
                        votes++;
                    }
                }
                // ties go to the material of the cell the height came from
                if (votes > bestVotes || votes == bestVotes && candidate == child.material(ri)) {
                    bestVotes = votes;
                    dominant = candidate;
                }
            }

            mean.clear();
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN && child.material(cells[k]) == dominant) {
                    mean.add(child.surfaceColor(cells[k]));
                }
            }
            // Read before topFace, which clears and refills the shared mean.
            final int dominantCells = mean.count();
            surfaceColor[target] = mean.opaqueMean();
            material[target] = dominant;
            light[target] = child.light(ri);

            if (tops != null) {
                topFace(child, target, count, dominant, dominantCells);
            }

            // the ground light comes from the first gap, or else from any split cell
            int gapLight = NONE;
            int trunks = 0;
            boolean trunkReaches = false;
            for (int k = 0; k < count; k++) {
                final int i = cells[k];
                if (kinds[k] == GAP && gapLight == NONE) {
                    gapLight = child.groundLight(i);
                }
                if (kinds[k] == TRUNK) {
                    trunks++;
                    // Compared with the bottom before any middle runs are merged into it.
                    trunkReaches |= child.surface(i) >= bottom;
                }
            }
            // twoParts runs only with at least one split cell, so this fallback always sets
            // gapLight before it is stored as a byte.
            if (gapLight == NONE) {
                for (int k = 0; k < count && gapLight == NONE; k++) {
                    if (kinds[k] != ONE_RUN) {
                        gapLight = child.groundLight(cells[k]);
                    }
                }
            }

            // middle runs close under the run above merge into it; the others are kept
            final short[] bottoms = runs.bottom();
            final short[] grounds = runs.ground();
            final int closeBlocks = CLOSE_CELLS * cellBlocks;
            final int middleCount = child.middles() == null
                    ? 0 : middleRuns(child, count, top, closeBlocks);
            int lowest = bottom;
            int kept = 0;
            for (int r = 0; r < middleCount; r++) {
                // A middle run is kept apart only when its top lies more than closeBlocks below
                // the run above it. Otherwise that run is stretched down over it. With closeBlocks
                // 4 and bottom 80, a middle run 78..70 merges and the bottom becomes 70. One at
                // 70..60 is kept, and its bottom 60 becomes the new reference. kept never exceeds
                // r, so moveMiddle only copies downwards.
                if (midTop[r] < lowest - closeBlocks) {
                    moveMiddle(r, kept++);
                    lowest = midBottom[kept - 1];
                    continue;
                }
                // with floatingRuns, a run thinner than the gap above it is dropped
                if (floatingRuns && midTop[r] - midBottom[r] < lowest - midTop[r]) {
                    continue;
                }
                lowest = Math.min(lowest, midBottom[r]);
                if (kept == 0) {
                    bottom = lowest;
                } else {
                    midBottom[kept - 1] = lowest;
                }
            }
            int middles = kept;
            bottoms[target] = (short) bottom;

            // fillFloors overwrites values, so it must come after middleRuns has used values and
            // its results have been copied into the mid arrays.
            final int known = fillFloors(child, count);
            if (known == 0) {
                if (trunks > 0) {
                    close(child, target, count, bottom, trunks, gapLight);
                } else {
                    // no floor known: the run stays open beneath
                    grounds[target] = ColumnTile.NO_GAP;
                    runs.groundLight()[target] = (byte) gapLight;
                    storeMiddles(target, middles);
                }
                return;
            }

            // The floor is the upper median of the known floors. best is the first cell holding
            // it, and its ground or surface supplies the floor's look.
            int ground = upperMedian(compact(count), known);
            final int best = firstWith(values, count, ground);

            // at the finest levels a trunk reaching the bottom closes the run
            if (keepTrunks && trunkReaches) {
                close(child, target, count, bottom, trunks, gapLight);
                return;
            }

            // a middle run close above the floor becomes the floor
            int sunk = -1;
            // The kept runs are taken from the lowest upwards. Each one whose bottom sits less
            // than closeBlocks above the ground is removed. If its top is higher than the ground,
            // the ground is raised to that top and the run's colour, material and light are used
            // for the ground.
            while (middles > 0 && midBottom[middles - 1] - ground < closeBlocks) {
                middles--;
                if (floatingRuns
                        && midTop[middles] - midBottom[middles] < midBottom[middles] - ground) {
                    continue;
                }
                if (midTop[middles] > ground) {
                    ground = midTop[middles];
                    sunk = middles;
                }
            }
            // The floor stays a separate run only when it lies at least closeBlocks below the
            // bottom. Otherwise the run is later closed down to its own bottom.
            if (ground < bottom && bottom - ground >= closeBlocks) {
                final int i = cells[best];
                grounds[target] = (short) ground;
                if (sunk >= 0) {
                    runs.groundColor()[target] = midColor[sunk];
                    runs.groundMaterial()[target] = midMaterial[sunk];
                    runs.groundLight()[target] = midLight[sunk];
                } else {
                    if (kinds[best] == GAP) {
                        runs.groundColor()[target] = child.groundColor(i);
                        runs.groundMaterial()[target] = child.groundMaterial(i);
                    } else {
                        runs.groundColor()[target] = child.surfaceColor(i);
                        runs.groundMaterial()[target] = child.material(i);
                    }
                    runs.groundLight()[target] = (byte) gapLight;
                }
                wallsFrom(child, i, target);
                storeMiddles(target, middles);
                return;
            }

            // with floatingRuns, a top run thinner than the gap beneath it is dropped and the
            // cell is read from its floors
            if (floatingRuns && middles == 0 && ground < bottom && top - bottom < bottom - ground) {
                // The cell is no longer split here. floors overwrites the surface, colour,
                // material, light and walls of the target.
                bottoms[target] = ColumnTile.NO_GAP;
                if (tops != null) {
                    tops.color()[target] = 0;
                    tops.material()[target] = 0;
                }
                floors(child, target, count);
                return;
            }

            close(child, target, count, bottom, trunks, gapLight);
        }

        // the middle runs of the block being reduced
        private static final int MID_RUNS = 2;

        private final int[] midTop = new int[MID_RUNS];
        private final int[] midBottom = new int[MID_RUNS];
        private final int[] midColor = new int[MID_RUNS];
        private final byte[] midMaterial = new byte[MID_RUNS];
        private final byte[] midLight = new byte[MID_RUNS];
        // the cells taking part in one middle run, and their entries in the child's middles
        private final int[] members = new int[4];
        private final int[] memberEntry = new int[4];

        private byte[] middleCount;
        private int[] middleSlotTop;
        private int[] middleSlotBottom;
        private int[] middleSlotColor;
        private byte[] middleSlotMaterial;
        private byte[] middleSlotLight;

        /// Reduces the read cells' middle runs into `midTop`/`midBottom`/`midColor`/
        /// `midMaterial`/`midLight`, and returns how many were found.
        private int middleRuns(final ColumnTile child, final int count, final int top, final int closeBlocks) {
            final ColumnTile.Middles middles = child.middles();
            int found = 0;
            for (int r = 0; r < MID_RUNS; r++) {
                int n = 0;
                for (int k = 0; k < count; k++) {
                    final int i = cells[k];
                    if ((kinds[k] == GAP || kinds[k] == FLOATING) && middles.count(i) > r) {
                        members[n] = k;
                        memberEntry[n] = middles.first(i) + r;
                        n++;
                    }
                }
                // With 4 read cells, at least 2 must carry the run. Stopping is enough, since a
                // cell with more runs also has this one, so later runs can only have fewer
                // members.
                if (2 * n < count) {
                    break; // a run under fewer than half the cells is dropped
                }

                for (int m = 0; m < n; m++) {
                    values[m] = middles.top()[memberEntry[m]];
                }
                final int runTop = upperMedian(values, n);
                for (int m = 0; m < n; m++) {
                    values[m] = middles.bottom()[memberEntry[m]];
                }
                final int runBottom = Math.min(lowerMedian(values, n), runTop - 1);

                byte dominant = middles.material()[memberEntry[0]];
                int bestVotes = 0;
                for (int m = 0; m < n; m++) {
                    final byte candidate = middles.material()[memberEntry[m]];
                    int votes = 0;
                    for (int j = 0; j < n; j++) {
                        if (middles.material()[memberEntry[j]] == candidate) {
                            votes++;
                        }
                    }
                    // ties go to the earliest cell's material
                    if (votes > bestVotes) {
                        bestVotes = votes;
                        dominant = candidate;
                    }
                }
                mean.clear();
                for (int m = 0; m < n; m++) {
                    if (middles.material()[memberEntry[m]] == dominant) {
                        mean.add(middles.color()[memberEntry[m]]);
                    }
                }

                midTop[found] = runTop;
                midBottom[found] = runBottom;
                midColor[found] = mean.opaqueMean();
                midMaterial[found] = dominant;
                // The light comes from the first member whatever its material.
                midLight[found] = middles.light()[memberEntry[0]];
                found++;
            }
            return found;
        }

        /// Moves a middle run from one slot to another.
        private void moveMiddle(final int from, final int to) {
            if (from == to) {
                return;
            }
            midTop[to] = midTop[from];
            midBottom[to] = midBottom[from];
            midColor[to] = midColor[from];
            midMaterial[to] = midMaterial[from];
            midLight[to] = midLight[from];
        }

        private void storeMiddles(final int target, final int middles) {
            if (middles == 0) {
                return;
            }

            if (middleCount == null) {
                // Allocated only once some cell keeps a middle run. Each target owns two slots,
                // target * 2 and target * 2 + 1.
                middleCount = new byte[ColumnTile.CELLS];
                final int capacity = ColumnTile.CELLS * MID_RUNS;
                middleSlotTop = new int[capacity];
                middleSlotBottom = new int[capacity];
                middleSlotColor = new int[capacity];
                middleSlotMaterial = new byte[capacity];
                middleSlotLight = new byte[capacity];
            }
            middleCount[target] = (byte) middles;
            for (int r = 0; r < middles; r++) {
                final int slot = target * MID_RUNS + r;
                middleSlotTop[slot] = midTop[r];
                middleSlotBottom[slot] = midBottom[r];
                middleSlotColor[slot] = midColor[r];
                middleSlotMaterial[slot] = midMaterial[r];
                middleSlotLight[slot] = midLight[r];
            }
        }

        /// The middle runs that settled anywhere in the tile, stored in `Middles` form, or
        /// null when none did.
        ColumnTile.Middles middles() {
            if (middleCount == null) {
                return null;
            }

            final ColumnTile.Middles.Builder builder = new ColumnTile.Middles.Builder(ColumnTile.CELLS);
            // Targets are visited in ascending order, and each target's runs in slot order.
            for (int target = 0; target < ColumnTile.CELLS; target++) {
                for (int r = 0; r < middleCount[target]; r++) {
                    final int slot = target * MID_RUNS + r;
                    builder.add(
                            target,
                            middleSlotTop[slot], middleSlotBottom[slot],
                            middleSlotColor[slot], middleSlotMaterial[slot], middleSlotLight[slot]
                    );
                }
            }
            return builder.build();
        }

        /// Sets the parent's top face from the split cells of the dominant material, when at
        /// least half of them wear one.
        private void topFace(
                final ColumnTile child,
                final int target,
                final int count,
                final byte dominant,
                final int dominantCells
        ) {
            int covered = 0;
            byte coverMaterial = 0;
            mean.clear();
            for (int k = 0; k < count; k++) {
                final int i = cells[k];
                if (kinds[k] == ONE_RUN || child.material(i) != dominant) {
                    continue;
                }

                mean.add(child.topColor(i));
                if (child.tops() != null && child.tops().has(i)) {
                    if (covered == 0) {
                        // the first covered cell's material
                        coverMaterial = child.topMaterial(i);
                    }
                    covered++;
                }
            }

            // At least half of the dominant cells must be covered. With dominantCells 3, two are
            // needed. dominantCells counts the same cells this loop feeds into mean.
            if (2 * covered < dominantCells) {
                return;
            }
            tops.color()[target] = mean.opaqueMean();
            tops.material()[target] = coverMaterial;
        }

        private void close(
                final ColumnTile child, final int target, final int count,
                final int bottom, final int trunks, final int gapLight
        ) {
            runs.ground()[target] = (short) bottom;
            // the ground is taken from the trunks where there are any, else from the gaps
            final int wanted = trunks > 0 ? TRUNK : GAP;
            byte groundMaterial = 0;
            mean.clear();
            for (int k = 0; k < count; k++) {
                if (kinds[k] == wanted) {
                    if (mean.count() == 0) {
                        groundMaterial = child.groundMaterial(cells[k]);
                    }
                    mean.add(child.groundColor(cells[k]));
                }
            }
            int color;
            // When no cell of the wanted kind exists, the ground is the top's colour darkened by
            // SHADE and wears the top's material.
            if (mean.count() == 0) {
                color = space.shade(surfaceColor[target], SHADE);
                groundMaterial = material[target];
            } else {
                color = mean.opaqueMean();
                // Ground colours taken from gaps are darkened. Trunk ground colours are kept as
                // they are.
                if (trunks == 0) {
                    color = space.shade(color, SHADE);
                }
            }
            runs.groundColor()[target] = color;
            runs.groundMaterial()[target] = groundMaterial;
            runs.groundLight()[target] = (byte) gapLight;
        }

        /// Reads each cell's floor into [#values]: the surface of a one-run cell, the ground
        /// of a gap, none otherwise; returns how many are known.
        private int fillFloors(final ColumnTile child, final int count) {
            int known = 0;
            for (int k = 0; k < count; k++) {
                final int i = cells[k];
                values[k] = switch (kinds[k]) {
                    // Trunk and floating cells yield NONE.
                    case ONE_RUN -> child.surface(i);
                    case GAP -> child.ground(i);
                    default -> NONE;
                };
                if (values[k] != NONE) {
                    known++;
                }
            }
            return known;
        }

        /// The cells' known values, packed from the front of [#values].
        private int[] compact(final int count) {
            final int[] known = knownValues;
            int n = 0;
            for (int k = 0; k < count; k++) {
                if (values[k] != NONE) {
                    known[n++] = values[k];
                }
            }
            return known;
        }

        /// The first of `values[0..count)` holding `value`.
        private static int firstWith(final int[] values, final int count, final int value) {
            for (int k = 0; k < count; k++) {
                if (values[k] == value) {
                    return k;
                }
            }
            throw new IllegalStateException("No cell with value " + value);
        }

        /// The upper median of `values[0..n)`, without disturbing `values`.
        private int upperMedian(final int[] values, final int n) {
            final int[] sorted = sortedValues;
            System.arraycopy(values, 0, sorted, 0, n);
            Arrays.sort(sorted, 0, n);
            return sorted[n / 2];
        }

        /// The lower median of `values[0..n)`, without disturbing `values`.
        private int lowerMedian(final int[] values, final int n) {
            final int[] sorted = sortedValues;
            System.arraycopy(values, 0, sorted, 0, n);
            Arrays.sort(sorted, 0, n);
            return sorted[(n - 1) / 2];
        }
    }
}

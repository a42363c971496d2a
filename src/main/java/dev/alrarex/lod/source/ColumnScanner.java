package dev.alrarex.lod.source;

/**
 * Finds the handful of cells that decide one LOD column: the topmost block, the first water above
 * it, the bottom of the topmost solid run, the ground below a gap, and up to two intermediate runs
 * in between.
 *
 * <p>Generic over the block source (see {@link Blocks}).
 */
public final class ColumnScanner {
    /** {@link Blocks#sectionFlags} bit: the section may hold a non-air block. */
    public static final int MAY_SURFACE = 1;
    /** {@link Blocks#sectionFlags} bit: the section may hold water. */
    public static final int MAY_WATER = 2;
    /** {@link Blocks#sectionFlags} bit: the section is solid throughout, so a walk may skip it whole. */
    public static final int ALL_SURFACE = 4;
    /** {@link Blocks#sectionFlags} bit: the section can hold a wall-mounted climbable (vine). */
    public static final int MAY_VINE = 8;
    /** {@link Blocks#sectionFlags} bit: the section can hold a thin-flat block (like the carpet). */
    public static final int MAY_THIN = 16;

    /** Default cap on the top-run walk. */
    public static final int MAX_TOP_RUN = 24;
    public static final int MAX_DEEP_RUN = 64;
    public static final int NO_MIDDLES = Integer.MAX_VALUE;

    /** Minimum run length below a canopy's end for that end to count as the run bottom. */
    public static final int TRUNK_BLOCKS = 4;

    /** Blocks the wall descent reads under its top. */
    public static final int WALL_SEARCH = 16;
    public static final int NO_DEPTH = 255;
    private static final int NONE = Integer.MIN_VALUE;
    public static final int MIXED = Integer.MIN_VALUE;
    public static final int NONE_Y = Integer.MIN_VALUE;
    private static final int UNREAD = Integer.MIN_VALUE;

    public interface Blocks {
        /**
         * Flag bits (as the {@code MAY_*} constants) for the section at the given section Y: a clear
         * bit is a guarantee (that section holds none), a set bit means "maybe".
         */
        int sectionFlags(int sectionY);

        /**
         * Packed {@link SurfaceRules} info for a cell.
         */
        int info(int x, int y, int z);

        /**
         * Block state id without visibility checks; defaults to {@link #info}.
         */
        default int id(int x, int y, int z) {
            return info(x, y, z);
        }

        /**
         * Block state id repeated by every cell of the section at the given section Y, or
         * {@link #MIXED} otherwise. Lets the wall descent cross a uniform section in one step.
         */
        default int uniformId(int sectionY) {
            // Answering MIXED turns off the section skip in scanWalls, so every cell there is
            // read.
            return MIXED;
        }
    }

    /**
     * Reused result. Read all fields before the next {@link #scan}.
     */
    public static final class Column {
        /** One above the topmost block, or {@code Short.MIN_VALUE} for an all-air column. */
        public int surface;
        /** One above the first water met above the topmost block, or {@code Short.MIN_VALUE}. */
        public int water;
        /** Lowest block of the top run when something lies beneath it, else {@code Short.MIN_VALUE}. */
        public int bottom;
        /** One above the topmost block of the ground below the gap, or {@code Short.MIN_VALUE}. */
        public int ground;
        /** Info of the block the last descent stopped on. */
        private int found;
        /** Info of the cell right above that block, or UNREAD if it was not read. */
        private int aboveFound;

        /** Top block the wall descent starts from, or NONE. */
        public int wallTopY;

        /** First y below {@code wallTopY} where the block id changes, or NONE. */
        public int subY;
        /** Next y below {@code subY} where the block id changes, or NONE. */
        public int rockY;
        /** Resting object info above the topmost block, or 0. */
        public int onSurface;
        /** Resting object info above the ground, or 0. */
        public int onGround;

        /** Up to two runs found between the gap and the ground: top and bottom of each. */
        public int middles;
        /**
         * Only two slots. Unbounded walks keep finding runs, and addMiddle lets later ones replace
         * thinner stored ones.
         */
        public final int[] middleTop = new int[2];
        public final int[] middleBottom = new int[2];
        /** The top-run walk stopped at its run cap above minY without reaching open space. */
        public boolean capped;
        /** Whether a roof was cut off under a ceiling rule. */
        public boolean roofCut;

        boolean oneRun() {
            return bottom == Short.MIN_VALUE;
        }

        /** Whether the descent met any vine. */
        public boolean hasVines() {
            return vineHigh != Integer.MIN_VALUE;
        }

        /** Whether the top run has a gap beneath it. */
        public boolean hasGap() {
            // An absent ground ({@code Short.MIN_VALUE}) lies below any bottom, so a gap with
            // nothing under it still counts. A canopy-ended run has ground equal to bottom and
            // does not count.
            return bottom != Short.MIN_VALUE && ground < bottom;
        }

        /** The surface for one-run columns, the ground below a gap, else {@code Integer.MIN_VALUE}. */
        public int floor() {
            if (surface == Short.MIN_VALUE) return Integer.MIN_VALUE;
            if (bottom == Short.MIN_VALUE) return surface;
            // Ground equal to bottom marks a canopy-ended run, which has no floor.
            return ground < bottom && ground != Short.MIN_VALUE ? ground : Integer.MIN_VALUE;
        }

        /** Highest and lowest vine y met by the descent. */
        public int vineHigh;
        public int vineLow;
        /** Direction bits of the collected vines. */
        public int vineSides;

        /** Underside of the roof skipped under a ceiling rule, or {@code Integer.MIN_VALUE}. */
        public int ceilingY = Integer.MIN_VALUE;

    }

    private ColumnScanner() {
    }

    public static void scan(Blocks blocks, int x, int z, int surfaceY, int minY, Column out) {
        scan(blocks, x, z, surfaceY, minY, DimensionRules.DEFAULT, out);
    }

    public static void scan(Blocks blocks, int x, int z, int surfaceY, int minY, DimensionRules rules, Column out) {
        scan(blocks, x, z, surfaceY, minY, rules, MAX_TOP_RUN, minY, out);
    }

    /**
     * Full read: {@link #scanRuns column runs} plus the {@link #scanWalls wall chain}.
     */
    public static void scan(Blocks blocks, int x, int z, int surfaceY, int minY, DimensionRules rules, int maxRunLen, int floorY, Column out) {
        // Runs must come first, because the wall chain starts from the surface, bottom and ground
        // that scanRuns writes.
        scanRuns(blocks, x, z, surfaceY, minY, rules, maxRunLen, floorY, out);
        scanWalls(blocks, x, z, minY, out);
    }

    /**
     * The column-run read (see {@link Column}). With a ceiling rule the read starts below the roof
     * found by {@link RoofSkip} and records {@link Column#roofCut} and {@link Column#ceilingY}.
     * Dimensions with uncapped top runs walk without a run cap down to {@code minY}.
     */
    static void scanRuns(Blocks blocks, int x, int z, int surfaceY, int minY, DimensionRules rules, int maxRunLen, int floorY, Column out) {
        boolean cut = false;
        int ceiling = NONE;
        if (rules.hasCeiling()) {
            long start = RoofSkip.start(blocks, x, z, surfaceY, rules.ceilingY(), minY);
            surfaceY = RoofSkip.y(start);
            cut = RoofSkip.cut(start);
            ceiling = RoofSkip.underside(start);
        }
        // Uncapped dimensions ignore the caller's maxRunLen and floorY.
        if (rules.uncappedTopRuns())
            scanRuns(blocks, x, z, surfaceY, minY, Integer.MAX_VALUE, minY, true, out);
        else scanRuns(blocks, x, z, surfaceY, minY, maxRunLen, floorY, false, out);
        // Set after the walk, since the walk clears both fields.
        out.roofCut = cut;
        out.ceilingY = ceiling;
    }

    /**
     * From the top of the floor run, walks down through up to {@link #WALL_SEARCH} solid blocks and
     * records the first two places where the block id changes.
     */
    static void scanWalls(Blocks blocks, int x, int z, int minY, Column out) {
        out.wallTopY = NONE;
        out.subY = NONE;
        out.rockY = NONE;
        if (out.surface == Short.MIN_VALUE) return;

        // Start at the top block of the surface run, or of the ground below a gap.
        int top;
        // Ground is at or above bottom only for a canopy-ended run (ground == bottom), and that
        // run gets no wall chain.
        if (out.bottom == Short.MIN_VALUE) top = out.surface - 1;
        else if (out.ground == Short.MIN_VALUE || out.ground >= out.bottom) return;
        else top = out.ground - 1;
        out.wallTopY = top;
        int current = blocks.id(x, top, z);
        for (int depth = 1; depth <= WALL_SEARCH; depth++) {
            int y = top - depth;
            // A clear MAY_SURFACE bit guarantees air, so the solid run has ended.
            if (y < minY || (blocks.sectionFlags(y >> 4) & MAY_SURFACE) == 0) return;
            if (SurfaceRules.kind(blocks.info(x, y, z)) != SurfaceRules.KIND_SURFACE) return;
            // Here y is the top cell of its section. A section uniform in the current id holds no
            // change, so all 16 cells are passed: depth grows by 15 here and by 1 in the loop.
            // From top = 64, y = 63 skips section 3 and depth reaches 17, which ends the search.
            if ((y & 15) == 15 && blocks.uniformId(y >> 4) == current) {
                depth += 15;
                continue;
            }
            int id = blocks.id(x, y, z);
            if (id != current) {
                current = id;
                // The second id change ends the chain.
                if (out.subY != NONE) {
                    out.rockY = y;
                    return;
                }
                out.subY = y;
            }
        }
    }

    static void scanRuns(Blocks blocks, int x, int z, int surfaceY, int minY, Column out) {
        scanRuns(blocks, x, z, surfaceY, minY, MAX_TOP_RUN, minY, out);
    }

    /**
     * Only the run cap is lifted. The walk below still keeps two middles and applies the trunk
     * rule to gapped runs.
     */
    static void scanRuns(Blocks blocks, int x, int z, int surfaceY, int minY, boolean unbounded, Column out) {
        scanRuns(blocks, x, z, surfaceY, minY, unbounded ? Integer.MAX_VALUE : MAX_TOP_RUN, minY, out);
    }

    static void scanRuns(Blocks blocks, int x, int z, int surfaceY, int minY, int maxRunLen, int floorY, Column out) {
        scanRuns(blocks, x, z, surfaceY, minY, maxRunLen, floorY, false, out);
    }

    /**
     * Runs a column read from {@code surfaceY} down: the topmost block, the top run beneath it up to
     * {@code maxRunLen} blocks, and below a gap the middle runs and the ground above {@code floorY}.
     */
    private static void scanRuns(Blocks blocks, int x, int z, int surfaceY, int minY, int maxRunLen, int floorY, boolean unbounded, Column out) {
        // Clears every field the walk may leave untouched. middleTop and middleBottom keep old
        // values past {@code middles}.
        out.roofCut = false;
        out.ceilingY = NONE;
        out.water = Short.MIN_VALUE;
        out.bottom = Short.MIN_VALUE;
        out.ground = Short.MIN_VALUE;
        out.onSurface = 0;
        out.onGround = 0;
        out.vineHigh = NONE;
        out.vineLow = NONE;
        out.vineSides = 0;
        out.middles = 0;
        out.capped = false;
        // Descend to the topmost block.
        int top = descend(blocks, x, z, surfaceY, minY, out);
        if (top == NONE) {
            out.surface = Short.MIN_VALUE;
            return;
        }
        out.surface = top + 1;
        if (out.water != Short.MIN_VALUE) return; // water above: nothing more is read
        // surfaceY bounds the check. A topmost block at surfaceY gets no resting object, because
        // the cell above it is outside the read range.
        out.onSurface = resting(blocks, x, z, top, surfaceY, out);

        // Walk the top run down to its first non-solid cell, noting where a canopy (material 1)
        // ends once the first non-8 material has decided whether the run starts as one.
        int y = top, runInfo = out.found, canopyEnd = NONE, gapTop = NONE;
        boolean classified = false, canopy = false, capped = false;
        // run counts the blocks walked so far; the top block is 1.
        for (int run = 1; ; ) {
            byte material = SurfaceRules.material(runInfo);
            if (!classified) {
                if (material != 8) {
                    classified = true;
                    canopy = material == 1;
                }
            } else if (canopy && canopyEnd == NONE && material != 1)
                canopyEnd = y + 1;
            // capped is set only when the cap, and not minY, ended the walk.
            if (--y < minY || run >= maxRunLen) {
                capped = y >= minY;
                break;
            }
            int flags = blocks.sectionFlags(y >> 4);
            // A clear MAY_SURFACE bit means the whole section is non-solid, so y is the gap top.
            if ((flags & MAY_SURFACE) == 0) {
                gapTop = y;
                break;
            }
            // A solid section may be skipped whole once the canopy question is settled.
            if ((flags & ALL_SURFACE) != 0 && (y & 15) == 15
                    && classified && (!canopy || canopyEnd != NONE)) {
                // y lands on the section's lowest cell. runInfo keeps the last read info, which no
                // longer matters once classification is settled.
                y -= 15;
                run += 15;
                if (y <= minY || run >= maxRunLen) {
                    capped = y > minY;
                    break;
                }
            } else {
                runInfo = blocks.info(x, y, z);
                if (SurfaceRules.kind(runInfo) != SurfaceRules.KIND_SURFACE) {
                    gapTop = y;
                    break;
                }
            }
            run++;
        }
        // A canopy whose end sits at least TRUNK_BLOCKS above the gap (or with no gap at all)
        // ends the run at the canopy.
        boolean leafTrunk = canopy && canopyEnd != NONE
                && (gapTop == NONE || !unbounded && canopyEnd - (gapTop + 1) >= TRUNK_BLOCKS);
        // canopyEnd - (gapTop + 1) counts the non-canopy blocks under the canopy. With canopyEnd =
        // 80 and gapTop = 75, cells 76..79 give four blocks, which is enough. Unbounded walks take
        // this branch only when there is no gap. Ground equal to bottom makes hasGap and floor
        // report no gap, and scanWalls skips the column.
        if (leafTrunk) {
            out.bottom = canopyEnd;
            out.ground = canopyEnd;
            return;
        }
        // No gap: the run reached minY or its cap.
        if (gapTop == NONE) {
            // bottom stays absent, so the column reads as one run.
            out.capped = capped;
            return;
        }
        // Lowest solid cell of the top run.
        int bottom = gapTop + 1;
        out.bottom = bottom;

        // Below the gap, keep runs as middles until the ground is reached.
        y = descend(blocks, x, z, gapTop, minY, out);
        // Unbounded walks keep going past two middles and rely on addMiddle to evict. A block
        // whose top is at or below floorY is taken as ground.
        while (y != NONE && out.water == Short.MIN_VALUE && (unbounded || out.middles < 2) && y + 1 > floorY) {
            // A run that reaches max(minY, floorY) or maxRunLen before a gap becomes the ground,
            // not a middle.
            int runBottom = runEnd(blocks, x, z, y, Math.max(minY, floorY), maxRunLen);
            if (runBottom == NONE) break;
            addMiddle(out, y + 1, runBottom + 1);
            // gapTop follows the latest gap, so the resting check above the ground is bounded by
            // it.
            gapTop = runBottom;
            y = descend(blocks, x, z, gapTop, minY, out);
        }
        // When a descent met water, y is still recorded as ground but no resting object is read.
        out.ground = y == NONE ? Short.MIN_VALUE : y + 1;
        if (y != NONE && out.water == Short.MIN_VALUE)
            out.onGround = resting(blocks, x, z, y, gapTop, out);
    }

    static void addMiddle(Column out, int top, int bottom) {
        int n = out.middles;
        if (n < 2) {
            out.middleTop[n] = top;
            out.middleBottom[n] = bottom;
            out.middles = n + 1;
            return;
        }
        // Full: evict the thinnest stored run if it is thinner than the new one; ties go to the
        // earlier slot.
        int slot = -1;
        // The new run's span is the bar: a stored run must be strictly thinner to be evicted. With
        // stored spans 3 and 5, a new 4 evicts the 3, and a new 3 is dropped.
        int slotSpan = top - bottom;
        for (int i = 0; i < n; i++) {
            int span = out.middleTop[i] - out.middleBottom[i];
            if (span < slotSpan) {
                slotSpan = span;
                slot = i;
            }
        }
        if (slot < 0) return;
        // Shift the later runs over the evicted slot so the order is kept; the new run goes last.
        for (int i = slot; i < n - 1; i++) {
            out.middleTop[i] = out.middleTop[i + 1];
            out.middleBottom[i] = out.middleBottom[i + 1];
        }
        // Within a scan each new run lies below the stored ones, so putting it last keeps top-down
        // order.
        out.middleTop[n - 1] = top;
        out.middleBottom[n - 1] = bottom;
    }

    private static int runEnd(Blocks blocks, int x, int z, int y, int minY, int maxRunLen) {
        return runEnd(blocks, x, z, y, 1, minY, maxRunLen);
    }

    /**
     * Continues the walk down a run from {@code topY}, already {@code depth} blocks into it. Returns
     * the first non-solid y at or above {@code minY}, or {@link #NONE} when the walk reaches
     * {@code minY} or {@code maxRunLen} first.
     */
    private static int runEnd(Blocks blocks, int x, int z, int topY, int depth, int minY, int maxRunLen) {
        // y is the cell depth blocks into the run; depth 1 is topY itself.
        int y = topY - (depth - 1);
        // The post-decrement reads cells down to minY inclusive and never below it.
        while (y-- > minY && depth < maxRunLen) {
            int flags = blocks.sectionFlags(y >> 4);
            if ((flags & MAY_SURFACE) == 0) return y;
            // A solid section is crossed down to its lowest cell in one step.
            if ((flags & ALL_SURFACE) != 0) {
                // Jumps from y to the section base, whichever cell of the section y is.
                int toBase = y & 15;
                y -= toBase;
                depth += toBase;
                // Reaching minY or the cap inside a solid section means no gap was found.
                if (y <= minY || depth >= maxRunLen) return NONE;
            } else if (SurfaceRules.kind(blocks.info(x, y, z)) != SurfaceRules.KIND_SURFACE) return y;
            depth++;
        }
        return NONE;
    }

    /**
     * Whether the run continuing from {@code y}, {@code depth} blocks in, ends in a gap above
     * {@code max(minY, floorY)} within {@code maxRunLen} blocks.
     */
    static boolean gapBelow(Blocks blocks, int x, int z, int y, int depth, int minY, int maxRunLen, int floorY) {
        return runEnd(blocks, x, z, y, depth, Math.max(minY, floorY), maxRunLen) != NONE;
    }

    /** Info of the cell above {@code top} when it is a resting object (kind 0 with a role), else 0. */
    private static int resting(Blocks blocks, int x, int z, int top, int floorY, Column out) {
        // floorY is the highest y the caller read; a cell above it is outside that range.
        if (top + 1 > floorY) return 0;
        int info;
        if (out.aboveFound != UNREAD) {
            info = out.aboveFound; // already read by the descent
        } else {
            // Only an unread cell costs this check; a clear MAY_THIN bit guarantees no thin block
            // sits there. + binds tighter than >>, so this is the section of top + 1.
            if ((blocks.sectionFlags(top + 1 >> 4) & MAY_THIN) == 0) return 0;
            info = blocks.info(x, top + 1, z);
        }
        return SurfaceRules.kind(info) == SurfaceRules.KIND_SKIP && SurfaceRules.role(info) != SurfaceRules.ROLE_NONE ? info : 0;
    }

    /**
     * Walks down from {@code fromY} to the topmost block of kind 1. Water and vines are recorded on
     * the way.
     */
    private static int descend(Blocks blocks, int x, int z, int fromY, int minY, Column out) {
        // The last cell read, so the cell above a found block needs no second read.
        int prevInfo = NONE;
        int prevY = NONE;
        int y = fromY;
        while (y >= minY) {
            int sectionY = y >> 4;
            int bottom = Math.max(minY, sectionY << 4); // section's lowest cell, not below minY
            int flags = blocks.sectionFlags(sectionY);
            // Still looking for water and the section may hold some.
            boolean hunting = out.water == Short.MIN_VALUE && (flags & MAY_WATER) != 0;
            // A section with no block, no vine and no water still sought is passed without reads.
            if ((flags & (MAY_SURFACE | MAY_VINE)) == 0 && !hunting) {
                y = bottom - 1;
                continue;
            }
            for (int cy = y; cy >= bottom; cy--) {
                int info = blocks.info(x, cy, z);
                int kind = SurfaceRules.kind(info);
                if (kind == SurfaceRules.KIND_SURFACE) {
                    out.found = info;
                    // The cell above counts only if it was the previous read. At fromY or after a
                    // skipped section it is UNREAD.
                    out.aboveFound = prevY == cy + 1 ? prevInfo : UNREAD;
                    return cy;
                }
                prevInfo = info;
                prevY = cy;
                if (SurfaceRules.isVine(info)) {
                    // Vine bounds and sides accumulate over every descent of one scan; scanRuns
                    // clears them once at the start.
                    if (out.vineHigh == NONE) out.vineHigh = cy;
                    out.vineLow = cy;
                    out.vineSides |= SurfaceRules.sides(info);
                }
                if (kind == SurfaceRules.KIND_WATER && out.water == Short.MIN_VALUE) {
                    out.water = cy + 1;
                    if ((flags & MAY_SURFACE) == 0) break; // nothing but water can follow in this section
                }
            }
            y = bottom - 1;
        }
        return NONE;
    }
}

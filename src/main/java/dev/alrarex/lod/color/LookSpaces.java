package dev.alrarex.lod.color;

/**
 * The two look spaces over one table: exact weights for the finest levels, step-16 weights beyond.
 */
public final class LookSpaces {
    public static final int COARSE_WEIGHT_STEP = 16;

    private final LookSpace fine;
    private final LookSpace coarse;

    public LookSpaces(LookTable table) {
        this.fine = new LookSpace(table, LookSpace.DEFAULT_COMPONENTS, LookSpace.DEFAULT_WEIGHT_STEP);
        // With a step of 16, a mix has only 16 units to share, so nearby proportions round to the
        // same weights and intern to one handle.
        this.coarse = new LookSpace(table, LookSpace.DEFAULT_COMPONENTS, COARSE_WEIGHT_STEP);
    }

    /** Levels up to 1 use exact weights; everything beyond shares the coarse space. */
    public LookSpace forLevel(int level) {
        // Negative levels also get the fine space.
        return level <= 1 ? fine : coarse;
    }

    public LookTable table() {
        return fine.table();
    }
}

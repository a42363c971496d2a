package dev.alrarex.lod.source;

import net.minecraft.world.level.dimension.DimensionType;

/**
 * The per-dimension rules the tile scan follows. Defaults are the overworld's.
 */
public record DimensionRules(
        boolean skyLight,
        /** Top of the logical height in roofed dimensions, or NO_CEILING. */
        int ceilingY,
        /** No roof and the End skybox. */
        boolean floating) {

    public static final int NO_CEILING = Integer.MAX_VALUE;
    public static final DimensionRules DEFAULT = new DimensionRules(true, NO_CEILING, false);

    /**
     * Part of every non-default cache identity, so changing it stops tiles cached under the old
     * value from being reused. Default-rule identities do not include it.
     */
    public static final int VERSION = 7;
    /**
     * With -Dalrarex.noRoofSkip=true, roofed dimensions are treated as having no ceiling.
     */
    private static final boolean NO_ROOF_SKIP = Boolean.getBoolean("alrarex.noRoofSkip");

    public static DimensionRules of(DimensionType type) {
        // For example, minY 0 and logical height 128 give a ceiling at 128.
        int ceiling = type.hasCeiling() && !NO_ROOF_SKIP ? type.minY() + type.logicalHeight() : NO_CEILING;
        // Only a roofless dimension with the End skybox counts as floating.
        boolean floating = !type.hasCeiling() && type.skybox() == DimensionType.Skybox.END;
        return new DimensionRules(type.hasSkyLight(), ceiling, floating);
    }

    public boolean hasCeiling() {
        return ceilingY != NO_CEILING;
    }

    /** Whether the gap scan must run to the column floor: floating and ceiling dimensions alike. */
    public boolean uncappedTopRuns() {
        return floating || hasCeiling();
    }

    public boolean isDefault() {
        // Record equality compares all three fields, so any difference from DEFAULT counts as
        // non-default.
        return this.equals(DEFAULT);
    }

    /**
     * The cache identity of a dimension's tiles: the plain id for default rules, otherwise the id
     * with the scan version and the non-default rules appended.
     */
    public String cacheIdentity(String dimension) {
        // For example, "dim" with a ceiling at 128 and no sky light becomes
        // "dim#scan7-roof128-nosky".
        return isDefault() ? dimension
                : dimension + "#scan" + VERSION
                + (hasCeiling() ? "-roof" + ceilingY : "") + (floating ? "-floating" : "")
                + (skyLight ? "" : "-nosky");
    }

    /** Keeps the high nibble and sets the low nibble to full sky light, or clears it without sky light. */
    public byte surfaceLight(byte column) {
        // For example, 0x30 becomes 0x3F with sky light and stays 0x30 without it.
        return skyLight ? (byte) (column & 0xF0 | 0xF) : (byte) (column & 0xF0);
    }
}

package dev.alrarex.render.vitrail;

import java.util.HashSet;
import java.util.Set;

/**
 * Diagnostic switches read from the {@code alrarex.vitrailDiag} (comma-separated) and
 * {@code alrarex.vitrailAlternate} system properties.
 */
public final class VitrailDiagnostics {
    /**
     * Entries are not trimmed, so " noWater" never matches. A repeated entry makes Set.of throw,
     * which fails class initialization.
     */
    static final Set<String> DIAG = Set.of(
            System.getProperty("alrarex.vitrailDiag", "")
                    .split(","));

    // Alternate the diagnostic options between two settings once a second. Value: the
    // option added on the alternated side, e.g. `reverse`; `blockCull` instead turns
    // block culling off on the steady side and on on the alternated side.
    static final String ALTERNATE = System.getProperty("alrarex.vitrailAlternate", "")
            .trim();

    static final boolean SKIP_WATER = DIAG.contains("noWater");

    public static final boolean NO_LOD_DISCARD = DIAG.contains("noLodDiscard");

    static final boolean SECTION_PER_TILE = DIAG.contains("sectionPerTile");

    static final boolean EMPTY_DRAWS = DIAG.contains("empty");

    static final boolean FACE_CULL = !DIAG.contains("noFaceCull");

    static final boolean CENSUS = DIAG.contains("census");
    static final boolean SPLIT_DRAWS = DIAG.contains("splitDraws");
    static final boolean BLOCK_CENSUS = DIAG.contains("blockCensus");
    // Face orders; the alternate order and prefix only apply while face culling is on.
    static final FaceGroups.Order ORDER = order(DIAG);
    /**
     * This uses only the alternate value, never the DIAG entries. An alternate of "prefix"
     * therefore yields PREFIX even when DIAG names another order.
     */
    static final FaceGroups.Order ALTERNATE_ORDER =
            FACE_CULL ? orderOrNull(Set.of(ALTERNATE)) : null;
    static final boolean ANY_PREFIX = FACE_CULL
            && (DIAG.contains("prefix") || ALTERNATE.equals("prefix"));
    static final boolean BLOCK_CULL_EAGER = DIAG.contains("blockCullEager");
    static final boolean HOLD_LAYOUTS = DIAG.contains("holdLayouts");

    /**
     * One side of the A/B diagnostic option set.
     */
    record Options(
            boolean doubleDraws,
            boolean backToFront,
            boolean noTops,
            boolean noWalls,
            boolean prefix,
            boolean blockCull,
            boolean facingOnly,
            boolean alternateOrder,
            boolean alternated) {}

    // A forced side wins; otherwise, with an alternate configured, odd wall-clock seconds
    // use the alternated options.
    static Options options(long nowNanos) {
        // The volatile field is read once, so the check and the returned side come from the same
        // value.
        int force = forced;
        if (force != 0)
            return force == 2 ? ALTERNATED : STEADY;
        // Example: 1_500_000_000 ns is second 1, which is odd and gives ALTERNATED. 2_300_000_000
        // ns is second 2, which gives STEADY. With no alternate configured, STEADY is always
        // returned.
        return (ALTERNATE.isEmpty() || (nowNanos / 1_000_000_000L) % 2 == 0) ? STEADY : ALTERNATED;
    }

    // Side override: 0 = unforced, 1 = steady, 2 = alternated.
    private static volatile int forced;

    public static void force(Boolean alternated) {
        // Null clears the override; true and false pin a side.
        forced = alternated == null ? 0 : alternated ? 2 : 1;
    }

    /**
     * Whether an alternate option set is configured.
     */
    public static boolean alternating() {
        return !ALTERNATE.isEmpty();
    }

    private static final Options STEADY = steady(DIAG, ALTERNATE, FACE_CULL);
    /**
     * With no alternate, both sides are the same object, so alternated() is false on either side.
     */
    private static final Options ALTERNATED = ALTERNATE.isEmpty()
            ? STEADY
            : alternated(DIAG, ALTERNATE, FACE_CULL);
    /**
     * This must stay below STEADY and ALTERNATED, because static fields initialize in text order
     * and it would otherwise read nulls.
     */
    static final boolean ANY_BLOCK_CULL = STEADY.blockCull() || ALTERNATED.blockCull();

    private VitrailDiagnostics() {}

    /**
     * The steady side; with a {@code blockCull} alternate, block culling is turned off here.
     */
    static Options steady(Set<String> diag, String alternate, boolean faceCull) {
        // Only the exact value "blockCull" adds "noBlockCull" here. Other alternate values leave
        // the steady side equal to DIAG.
        Set<String> set = alternate.equals("blockCull") ? union(diag, "noBlockCull") : diag;
        return options(set, false, faceCull, false);
    }

    /**
     * The alternated side.
     *
     * <p>{@code blockCull} re-enables block culling; any other value is added to the diagnostic
     * set and, when it names an order and face culling is on, selects the alternate order.
     */
    static Options alternated(Set<String> diag, String alternate, boolean faceCull) {
        Set<String> set = "blockCull".equals(alternate)
                ? minus(diag, "noBlockCull")
                : union(diag, alternate);
        // An order named only in DIAG does not set alternateOrder; the alternate value itself must
        // name one.
        boolean alternateOrder = faceCull && orderOrNull(Set.of(alternate)) != null;
        return options(set, true, faceCull, alternateOrder);
    }

    /**
     * The prefix and block-cull options are forced off whenever face culling is off, whatever the
     * set holds.
     */
    private static Options options(
            Set<String> set, boolean alternated, boolean faceCull, boolean alternateOrder) {
        return new Options(
                set.contains("double"),
                set.contains("reverse"),
                set.contains("noTops"),
                set.contains("noWalls"),
                faceCull && set.contains("prefix"),
                faceCull && blockCull(set),
                set.contains("facingCull"),
                alternated && alternateOrder,
                alternated);
    }

    private static boolean blockCull(Set<String> set) {
        // "facingCull" keeps block culling on even with "noBlockCull". With a blockCull alternate
        // and facingCull, both sides therefore cull.
        return !set.contains("noBlockCull") || set.contains("facingCull");
    }

    private static FaceGroups.Order order(Set<String> set) {
        FaceGroups.Order order = orderOrNull(set);
        return order == null ? FaceGroups.Order.MESHER : order;
    }

    private static FaceGroups.Order orderOrNull(Set<String> set) {
        // When several are listed, the first match wins: prefix, then sortCamera, then sortFront,
        // then sortBack.
        if (set.contains("prefix") || set.contains("prefixOrder"))
            return FaceGroups.Order.PREFIX;
        if (set.contains("sortCamera"))
            return FaceGroups.Order.CAMERA;
        if (set.contains("sortFront"))
            return FaceGroups.Order.FRONT;
        if (set.contains("sortBack"))
            return FaceGroups.Order.BACK;
        return null;
    }

    private static Set<String> union(Set<String> set, String extra) {
        var out = new HashSet<>(set);
        out.add(extra);
        return Set.copyOf(out);
    }

    private static Set<String> minus(Set<String> set, String removed) {
        var out = new HashSet<>(set);
        out.remove(removed);
        return Set.copyOf(out);
    }

    /** One-line diagnostic state. */
    public static String describe() {
        // Set.of has no defined iteration order, so entries may not print in property order.
        return String.join(",", DIAG) + (ALTERNATE.isEmpty() ? "" : (" alternate " + ALTERNATE));
    }
}

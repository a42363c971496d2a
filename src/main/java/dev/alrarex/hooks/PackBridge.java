package dev.alrarex.hooks;

/**
 * Which of vitrail, Distant Horizons and Sodium allow the bridge and the
 * pack refinement.
 */
public final class PackBridge {

    private PackBridge() {
    }

    /** Whether the vitrail bridge may be used: vitrail present, Distant Horizons absent. */
    public static boolean allowed(boolean vitrail, boolean distantHorizons) {
        return vitrail && !distantHorizons;
    }

    /**
     * Whether the refinement applies: Sodium must be present, and when
     * vitrail is present the bridge must be allowed.
     */
    public static boolean refinement(
            boolean sodium, boolean vitrail, boolean distantHorizons) {
        // When vitrail is present, Distant Horizons must be absent: (true, true, true) gives false
        // and (true, false, true) gives true.
        return sodium && (!vitrail || allowed(true, distantHorizons));
    }
}

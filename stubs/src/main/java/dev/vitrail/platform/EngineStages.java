// Stand-in for Vitrail's EngineStages: the points of the level render where the pack runs its stages.
package dev.vitrail.platform;

import dev.vitrail.render.GeometryHold;

public final class EngineStages {
    private EngineStages() {
    }

    /** After the opaque blocks: held geometry is flushed before entities draw. */
    public static void afterOpaqueBlocks() {
        GeometryHold.flush(() -> "after opaque blocks");
    }
}

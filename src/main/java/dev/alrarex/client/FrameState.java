package dev.alrarex.client;

/**
 * Per-frame LOD bookkeeping.
 */
final class FrameState {
    // Last frame's camera position, to detect movement across frames.
    double cameraX = Double.NaN;
    /**
     * These stay NaN until a first position is stored. A NaN compares unequal to everything, so
     * the first frame never matches a stored position.
     */
    double cameraY = Double.NaN;
    double cameraZ = Double.NaN;

    // Position of the installed selection.
    boolean selectionInstalled;
    /**
     * These stay NaN until a selection is installed.
     */
    double selectionX = Double.NaN, selectionY = Double.NaN, selectionZ = Double.NaN;
    // The split installed with the current selection; NaN when none.
    double installedSplit = Double.NaN;

    // Counters describing the last frame.
    int lastDrawn, lastMissing, lastVisible, lastHidden;
    long lastHiddenTriangles, lastVisibleTriangles;
    int metalLastDraws;
}

package dev.alrarex.dev;

import net.minecraft.client.renderer.GameRenderer;

/** Dev-only single frame screenshot after a fixed number of frames; all state is owned here, not by GameRenderer. */
final class DevFrameCapture {
    /** Frames rendered before the capture. */
    private static final int FRAMES_BEFORE_CAPTURE = 100;

    private final boolean exitAfterCapture;
    private int frames;
    private boolean captured;

    DevFrameCapture(final boolean exitAfterCapture) {
        this.exitAfterCapture = exitAfterCapture;
    }

    /** Call once per composite frame; captures at most once, on the {@value #FRAMES_BEFORE_CAPTURE}th frame. */
    void afterComposite(final GameRenderer gameRenderer) {
        // The pre-increment captures on the 100th call; after capture, short-circuiting stops the
        // count.
        if (captured || ++frames < FRAMES_BEFORE_CAPTURE) {
            return;
        }
        // Set before the capture starts, so a failed save is never retried on later frames.
        captured = true;
        // The callback may run on the io pool, or right away if the capture cannot start.
        DevScreenshots.capture(gameRenderer.mainRenderTarget(), "dev", path -> {
            if (!exitAfterCapture) {
                return; // the screenshot stays on disk; the game keeps running
            }
            if (path != null) {
                DevExit.requestStop("exitAfterCapture, screenshot saved");
            } else {
                DevExit.fail("exitAfterCapture, screenshot could not be saved");
            }
        });
    }
}

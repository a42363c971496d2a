package dev.alrarex.client;

import dev.alrarex.dev.BenchReadiness;
import dev.alrarex.lod.stream.LodWorld;

import java.util.Locale;

/**
 * The session's answer to the benchmark's warm-up: whether the LODs cover the view from where the
 * camera is now, and whether the work behind them has settled.
 */
final class SessionBenchReadiness {
    /** How far the camera may be from the installed selection's position for it to count. */
    static final double SELECTION_DISTANCE_BLOCKS = 16.0;

    private final SessionParts parts;
    private final FrameState state;
    private final CoverageMilestones milestones;

    SessionBenchReadiness(SessionParts parts, FrameState state, CoverageMilestones milestones) {
        this.parts = parts;
        this.state = state;
        this.milestones = milestones;
    }

    /** Ready once a selection made at the camera's position has no missing tile. */
    BenchReadiness.Status coverage() {
        if (!state.selectionInstalled) return BenchReadiness.Status.waiting("no LOD selection yet");
        double dx = state.cameraX - state.selectionX;
        double dz = state.cameraZ - state.selectionZ;
        double away = Math.sqrt(dx * dx + dz * dz);
        // NaN (no camera yet) fails the comparison and waits as well.
        if (!(away <= SELECTION_DISTANCE_BLOCKS)) {
            return BenchReadiness.Status.waiting(String.format(Locale.ROOT,
                    "LOD selection made %.0f blocks from the camera", away));
        }
        if (state.lastMissing > 0) {
            return BenchReadiness.Status.waiting(state.lastMissing + " LOD tiles missing, "
                    + milestones.visibleMissing() + " of them in view");
        }
        return BenchReadiness.Status.ready(state.lastDrawn + " LOD tiles drawn, none missing");
    }

    /** Ready once no tile is queued, built or waiting for upload, the intake is drained and generation is done here. */
    BenchReadiness.Status quiet() {
        LodWorld.Stats stats = parts.world().stats();
        if (stats.queued() > 0 || stats.running() > 0 || stats.ready() > 0) {
            return BenchReadiness.Status.waiting(String.format(Locale.ROOT,
                    "LOD work: %d queued, %d running, %d meshes waiting", stats.queued(), stats.running(), stats.ready()));
        }
        int intake = parts.intake().pending();
        if (intake > 0) return BenchReadiness.Status.waiting(intake + " chunks waiting for the LOD intake");
        GenerationDriver generation = parts.generation();
        String pending = generation == null ? null : generation.benchPending(state.cameraX, state.cameraZ);
        if (pending != null) return BenchReadiness.Status.waiting(pending);
        return BenchReadiness.Status.ready(String.format(Locale.ROOT, "LOD work quiet (%d exact tiles)",
                parts.exact().tileCount()));
    }
}

package dev.alrarex.client;

import dev.alrarex.lod.HorizonCuller;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileOcclusion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Predicate;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Runs the LOD selection and the horizon cull, one job at a time: in the background with
 * {@link #submit} and {@link #poll}, or on the caller's thread with {@link #run}. The selector
 * and the culler keep per-call state, so two jobs never run at once.
 */
final class SelectionJobs implements AutoCloseable {
    private final LodSelector selector;
    private final HorizonCuller culler = new HorizonCuller();
    private final Predicate<TileKey> resident;
    /** Keys known to be empty; none when the caller passes null. */
    private final Predicate<TileKey> hole;
    private final Function<TileKey, TileOcclusion> occlusion;
    /** The missing keys of the previous job, so the next one can tell which requests are new. */
    private Set<TileKey> lastMissing = Set.of();
    /** The submitted job, until its result is taken. */
    private CompletableFuture<Output> running;

    SelectionJobs(LodSelector selector, Predicate<TileKey> resident, Predicate<TileKey> hole,
                  Function<TileKey, TileOcclusion> occlusion) {
        this.selector = selector;
        this.resident = resident;
        this.hole = hole == null ? key -> false : hole;
        this.occlusion = occlusion;
    }

    /** The camera and settings one selection is made for; the matrices are private copies. */
    record Input(long frame, long nanos, double x, double y, double z, Matrix4f viewRotation, Matrix4f projection,
                 int clearance, int radius, double split, double turnMarginRadians, long residencyVersion,
                 boolean cull, double occluderDistance, double farFactor, double farDistance) {
        /** Snapshots the camera: the matrices are copied, so later frames cannot change them. */
        static Input capture(long frame, long nanos, double x, double y, double z, Matrix4fc viewRotation,
                             Matrix4fc projection, int clearance, int radius, double split,
                             double turnMarginRadians, long residencyVersion, boolean cull,
                             double occluderDistance, double farFactor, double farDistance) {
            return new Input(frame, nanos, x, y, z, new Matrix4f(viewRotation), new Matrix4f(projection),
                    clearance, radius, split, turnMarginRadians, residencyVersion, cull, occluderDistance,
                    farFactor, farDistance);
        }
    }

    /**
     * One finished job.
     *
     * @param culled the horizon cull of the draw list, or null when the input asked for none
     * @param fresh  the missing requests that the previous job did not have
     */
    record Output(Input input, LodSelector.Selection selection, HorizonCuller.Result culled,
                  List<LodSelector.Request> fresh, long nanos, long cullNanos) {
    }

    /** Whether a submitted job's result has not been taken yet. */
    boolean busy() {
        return running != null;
    }

    /** Starts a background job; the previous one must have been taken. */
    void submit(Input input) {
        running = CompletableFuture.supplyAsync(() -> run(input),
                task -> Thread.ofVirtual().name("alrarex lod selection").start(task));
    }

    /** The finished background job, or null while it runs or when none was submitted. */
    Output poll() {
        return running != null && running.isDone() ? take() : null;
    }

    /** Waits for the background job; null when none was submitted. */
    Output await() {
        return running == null ? null : take();
    }

    private Output take() {
        CompletableFuture<Output> job = running;
        running = null;
        try {
            return job.join();
        } catch (CompletionException e) {
            // The job's own exception reaches the frame, as if it had run there.
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            throw e;
        }
    }

    /** Selects on the caller's thread. */
    synchronized Output run(Input in) {
        long start = System.nanoTime();
        selector.setSplitFactor(in.split());
        selector.setTurnMargin(in.turnMarginRadians());
        selector.setFarDetail(in.farFactor(), in.farDistance());
        // The selector tests camera-relative boxes, so the view rotation carries no translation.
        Matrix4f viewProjection = new Matrix4f(in.projection()).mul(in.viewRotation());
        LodSelector.Selection selection =
                selector.select(in.x(), in.y(), in.z(), viewProjection, in.clearance(), in.radius(), resident, hole);
        HorizonCuller.Result culled = null;
        long cullNanos = 0;
        if (in.cull()) {
            long cullStart = System.nanoTime();
            culled = culler.cull(selection.draw(), in.x(), in.y(), in.z(), in.occluderDistance(), occlusion);
            cullNanos = System.nanoTime() - cullStart;
        }
        Set<TileKey> missing = new HashSet<>();
        List<LodSelector.Request> fresh = new ArrayList<>();
        for (LodSelector.Request request : selection.missing()) {
            missing.add(request.key());
            if (!lastMissing.contains(request.key())) fresh.add(request);
        }
        lastMissing = missing;
        return new Output(in, selection, culled, fresh, System.nanoTime() - start, cullNanos);
    }

    /** Waits for a running job, so nothing it reads is released under it. */
    @Override
    public void close() {
        CompletableFuture<Output> job = running;
        running = null;
        if (job != null) {
            // Its result or failure no longer matters.
            job.exceptionally(error -> null).join();
        }
    }
}

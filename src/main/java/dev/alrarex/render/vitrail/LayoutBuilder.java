package dev.alrarex.render.vitrail;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Builds block layouts off the render thread: a bounded queue whose overflow drops the
 * oldest unstarted job, and a (key, owner) token matched on intake so a superseded job
 * never installs. A build that throws is logged and the tile draws without block culling.
 */
final class LayoutBuilder implements AutoCloseable {

    /** Default queue capacity; when it is full the oldest jobs are dropped. */
    static final int MAX_QUEUED = 256;

    /**
     * The owner is the token matched against pending; the camera position is the one given at
     * submit, not at build time.
     */
    private record Job(TileKey key, Object owner, TileMesh mesh, double cameraX, double cameraZ) {}

    record Done(TileKey key, Object owner, BlockLayout layout) {}

    private final LinkedBlockingDeque<Job> jobs;
    private final ConcurrentLinkedQueue<Done> done = new ConcurrentLinkedQueue<>();

    /**
     * Maps each key to the owner of its latest submission. A job or result counts only while its
     * owner is still the one mapped here.
     */
    private final Map<TileKey, Object> pending = new ConcurrentHashMap<>();

    private final AtomicLong built = new AtomicLong();
    private final AtomicLong buildNanos = new AtomicLong();
    private final AtomicLong stale = new AtomicLong();
    /**
     * Written only in submit, which also touches the render-thread-only dropped set, so a plain
     * long is used here unlike the worker-updated counters.
     */
    private long overflow;
    /** Keys whose job was shed under pressure, waiting to be submitted again.
     *  Render-thread only. */
    private final LinkedHashSet<TileKey> dropped = new LinkedHashSet<>();

    private final Thread thread;
    private volatile boolean closed;
    /** While set, the worker takes no jobs. */
    private volatile boolean paused;

    LayoutBuilder() {
        this(MAX_QUEUED, true);
    }

    /** A queue of the given capacity; the worker is started at once only if {@code start}. */
    LayoutBuilder(int capacity, boolean start) {
        jobs = new LinkedBlockingDeque<>(capacity);
        thread = new Thread(this::run, "alrarex vitrail layouts");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        if (start) thread.start();
    }

    /** Starts the worker of a builder created without starting it. */
    void start() {
        thread.start();
    }

    void paused(boolean hold) {
        paused = hold;
    }

    void submit(TileKey key, Object owner, TileMesh mesh, double cameraX, double cameraZ) {
        // The owner is recorded before the job is queued, so the worker never polls a job whose
        // owner is not yet mapped. Replacing an earlier owner makes that older job stale.
        pending.put(key, owner);
        dropped.remove(key);
        var job = new Job(key, owner, mesh, cameraX, cameraZ);

        // Newest jobs go to the head, where the worker polls, and overflow evicts from the tail.
        // pollLast can come back null if the worker emptied the deque in between, so the offer is
        // simply retried.
        while (!jobs.offerFirst(job)) {
            var oldest = jobs.pollLast();
            if (oldest == null) continue;
            // Only a shed job that is still the current submission is counted and queued for
            // resubmission; a superseded one is discarded silently.
            if (pending.remove(oldest.key(), oldest.owner())) {
                overflow++;
                dropped.add(oldest.key());
            }
        }
    }

    /**
     * Once the owner is gone, a queued job is skipped and any finished result is counted stale in
     * take.
     */
    void forget(TileKey key) {
        pending.remove(key);
        dropped.remove(key);
    }

    /** Drains up to {@code max} keys whose jobs were shed, for resubmission: FIFO, so
     *  the oldest shed keys come first. Render-thread only. */
    List<TileKey> takeDropped(int max) {
        List<TileKey> out = new ArrayList<>(Math.min(max, dropped.size()));
        var it = dropped.iterator();
        while (it.hasNext() && out.size() < max) {
            out.add(it.next());
            it.remove();
        }
        return out;
    }

    /** Render-thread drain; a result whose key was forgotten or resubmitted meanwhile is
     *  counted stale and dropped here. */
    List<Done> take() {
        List<Done> out = new ArrayList<>();
        Done finished;
        while ((finished = done.poll()) != null) {
            if (pending.remove(finished.key(), finished.owner())) out.add(finished);
            else stale.incrementAndGet();
        }
        return out;
    }

    int queued() {
        return jobs.size();
    }

    /** True while a build owed to this key has not been taken, forgotten or failed. */
    boolean pending(TileKey key) {
        return pending.containsKey(key);
    }

    Map<String, Object> stats() {
        long count = built.get();
        // meanMs is rounded to whole microseconds, e.g. 3,500,000 ns over 2 builds gives 1750 µs,
        // reported as 1.75.
        return Map.of(
                "built", count,
                "meanMs", count == 0 ? 0.0 : Math.round(buildNanos.get() / 1000.0 / count) / 1000.0,
                "stale", stale.get(),
                "overflow", overflow,
                "queued", jobs.size()
        );
    }

    private void run() {
        while (!closed) {
            if (paused) {
                LockSupport.parkNanos(20_000_000L);
                continue;
            }
            Job job;
            try {
                // The timed poll lets the worker recheck closed and paused at least every 20 ms.
                job = jobs.pollFirst(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                return;
            }
            if (job == null) continue;
            // Identity check: a job superseded or forgotten before it starts is skipped without
            // building.
            if (pending.get(job.key()) != job.owner()) {
                stale.incrementAndGet();
                continue;
            }
            try {
                long start = System.nanoTime();
                var layout = BlockLayout.of(job.mesh(), job.cameraX(), job.cameraZ());
                buildNanos.addAndGet(System.nanoTime() - start);
                built.incrementAndGet();
                done.add(new Done(job.key(), job.owner(), layout));
            } catch (RuntimeException error) {
                // Removal is conditional on the owner, so a failure never clears a newer
                // submission for the same key.
                pending.remove(job.key(), job.owner());
                VoxelClient.LOGGER.warn(
                        "Block layout of {} failed; the tile is drawn without block culling",
                        job.key(), error);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // The interrupt ends a blocking poll, which makes the worker return, and cuts short a
        // pause park, after which closed is rechecked.
        thread.interrupt();
        jobs.clear();
        done.clear();
        pending.clear();
    }
}

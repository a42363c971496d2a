package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.lod.store.MemoryTileStore;
import dev.alrarex.lod.store.TileStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/**
 * Streams LOD tile meshes.
 *
 * <p>Requested tiles are obtained through the {@link ProductionChain}, meshed
 * on worker threads and handed back to the render thread through
 * {@link #drainReady}. A result whose generation is no longer current is
 * dropped; requests that are neither requested nor visible for
 * {@code cancelAfterFrames} frames are cancelled. Part checks, requests and
 * background production share one worker pool.
 */
public final class LodWorld implements AutoCloseable {

    /**
     * Workers kept back: from the machine's processors by default, and from
     * background work in the pool.
     */
    public static final int RESERVED_WORKERS = 2;

    /**
     * Divides the live workers into the background share taken ahead of requests.
     */
    static final int BACKGROUND_SHARE_DIVISOR = 3;

    /** Refusals of one tile tolerated before it is marked unavailable. */
    static final int UPLOAD_RETRIES = 3;

    // Failures after this number are counted but not logged each time.
    private static final int REPORTED_FAILURES = 20;
    // Default time close waits for the workers to stop.
    private static final long JOIN_MILLIS = 2000L;

    /** Minimum time between bookkeeping sweeps. */
    private static final long PRUNE_INTERVAL_NANOS = 100_000_000L;
    /**
     * Bound on the work of one bookkeeping sweep.
     */
    private static final int PRUNE_BUDGET = 256;
    /** Keys looked up per lock hold in {@link #idleKeys}; waiting threads get the lock between batches. */
    private static final int IDLE_LOOKUPS_PER_LOCK = 64;

    private final int cancelAfterFrames;
    private final int retryUnavailableFrames;
    private final int maxRefinementWorkers;
    private final LongSupplier clock;
    // Due rebuilds are scheduled at most once per interval.
    private static final long MAINTENANCE_NANOS = 50_000_000L;
    private long lastMaintenance = Long.MIN_VALUE;
    private final long maxReadyBytes;
    private final BiConsumer<String, Throwable> errorSink;

    private final LodWorker workers;

    private final Generations generations = new Generations();
    private final ProductionChain chain;
    private final Residency residency = new Residency();

    // --- The scheduler lock ---
    private final ReentrantLock lock = new ReentrantLock();
    // One condition for workers, producers, and close.
    private final Condition workAvailable = lock.newCondition();
    private final RequestQueue queue = new RequestQueue();
    private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
    private final AtomicLong readyBytes = new AtomicLong();
    private final ConcurrentLinkedQueue<RequestQueue.Entry> drained = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<TileKey, Unavailable> unavailable = new ConcurrentHashMap<>();
    private final RequestRanking ranking = new RequestRanking(residency);
    // Part checks have their own queue and are taken before any other work.
    private final ConcurrentLinkedQueue<TileKey> checks = new ConcurrentLinkedQueue<>();
    /**
     * Keys currently in checks, so each is queued at most once.
     */
    private final Set<TileKey> checksQueued = ConcurrentHashMap.newKeySet();

    private final BackgroundProduction production;

    private volatile long currentFrame;
    private volatile boolean closed;
    /**
     * Guarded by the scheduler lock.
     */
    private int peakRunning;
    private final LongAdder completed = new LongAdder();
    private final LongAdder uploaded = new LongAdder();
    private final LongAdder staleDrops = new LongAdder();
    private final LongAdder uploadRefusals = new LongAdder();

    /** How many times one key was refused, and on which frame last. */
    private static final class Refusals {
        int count;
        long lastFrame;
    }

    // Only keys the renderer has refused live here: the healthy path never
    // allocates. A key leaves when its upload is accepted again, when it is
    // evicted, when it is marked unavailable, or when it has waited out the
    // retry window.
    private final Map<TileKey, Refusals> uploadRejects = new HashMap<>();
    private final LongAdder cancelled = new LongAdder();
    private final LongAdder unavailableCount = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final LongAdder evicted = new LongAdder();
    private final LongAdder busyNanos = new LongAdder();
    private final LongAdder partChecks = new LongAdder();
    private final LongAdder refinements = new LongAdder();
    /**
     * Written under the lock, read without it.
     */
    private volatile int queueLength;
    private final WorkerPriority priority;
    private final boolean nonBlockingRenderThread;
    private final Consumer<TileMesh> meshDiscarded;
    private final AtomicLong reportedFailures = new AtomicLong();
    // When the last bookkeeping sweep ended.
    private volatile long lastPrune;
    private final AtomicBoolean pruning = new AtomicBoolean();
    private final LatencyRecorder meshTimes = new LatencyRecorder(4096);
    /** Time inside drainReady... calls. */
    private final LatencyRecorder drainTimes = new LatencyRecorder(1024);
    /** The last drain stopped because of its budget, not because it was empty. */
    private boolean drainCut;

    /** Entries examined per cancellation scan. */
    static final int CANCEL_SCAN_ENTRIES = 256;

    private long renderLockWaitNanos;
    /** Consecutive misses before one blocking acquisition. */
    static final int MAX_LOCK_MISSES = 8;
    private int renderLockMisses;

    /** A requested tile with its priority. */
    public record Request(TileKey key, double priority) {
        public Request {
            Objects.requireNonNull(key, "key");
            // NaN would break ordering, so it is rejected. Infinite priorities are accepted.
            if (Double.isNaN(priority)) throw new IllegalArgumentException("Priority is NaN for " + key);
        }
    }

    /** Latency percentiles, in milliseconds. */
    public record Percentiles(long count, double p50Millis, double p95Millis, double p99Millis, double maxMillis) {}

    /**
     * Statistics. The queue gauges (queued, running, ready) are read under
     * the scheduler lock; the other figures may lag by an increment.
     */
    public record Stats(
            int workers,
            int queued,
            int running,
            int ready,
            long readyBytes,
            long completed,
            long uploaded,
            long uploadRefusals,
            long cacheHits,
            long cacheMisses,
            long produced,
            long combined,
            long staleDrops,
            long cancelled,
            long unavailable,
            long failures,
            int residentTiles,
            long residentBytes,
            long evicted,
            int peakRunning,
            long busyNanos,
            long uptimeNanos,
            long invalidations,
            int partsInvalidatedKeys,
            long storedPartsDiffered,
            long unchangedParts,
            long partChecks,
            long checkedAbsent,
            int outdated,
            long provisional,
            long finalized,
            long refinements,
            Percentiles produce,
            Percentiles combine,
            Percentiles mesh,
            Percentiles drain) {

        /** Fraction of worker capacity spent busy. */
        public double utilization() {
            // With 4 workers, 10 s uptime and 20 s busy, utilization is 20 / (4 × 10) = 0.5.
            // Background time is included.
            return uptimeNanos <= 0 ? 0 : busyNanos / (workers * (double) uptimeNanos);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Available processors minus {@link #RESERVED_WORKERS}, at least one. */
    public static int defaultWorkerCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() - RESERVED_WORKERS);
    }

    private enum Outcome {
        READY,
        STALE,
        CANCELLED,
        UNAVAILABLE,
        FAILED
    }

    private record Ready(RequestQueue.Entry entry, TileMesh mesh) {}

    /**
     * A key that is not asked for again until {@code retryUnavailableFrames}
     * have passed, unless its generation changes.
     *
     * @param generation the generation that was unavailable
     * @param frame which frame recorded it
     */
    private record Unavailable(long generation, long frame) {}

    private LodWorld(Builder builder) {
        Objects.requireNonNull(builder.mesherFactory, "mesher");
        if (builder.producers.isEmpty()) {
            throw new IllegalArgumentException("At least one producer is required");
        }
        this.cancelAfterFrames = builder.cancelAfterFrames;
        this.retryUnavailableFrames = builder.retryUnavailableFrames;
        this.maxRefinementWorkers =
                builder.maxRefinementWorkers > 0 ? builder.maxRefinementWorkers : Math.max(1, builder.workers / 4);
        this.clock = builder.clock;
        this.maxReadyBytes = builder.maxReadyBytes;
        this.errorSink = builder.errorSink;
        this.priority = builder.workerPriority;
        this.nonBlockingRenderThread = builder.nonBlockingRenderThread;
        this.meshDiscarded = builder.meshDiscarded;
        // Without a store, an in-memory store sized 1024 is used.
        TileStore store = builder.store != null ? builder.store : new MemoryTileStore(1024);

        this.chain = new ProductionChain(
                store,
                builder.producers,
                builder.combiner,
                generations,
                builder.clock,
                builder.quietBase.toNanos(),
                builder.maxDelayBase.toNanos(),
                (message, error) -> {
                    failures.increment();
                    report(message, error);
                });

        this.production = new BackgroundProduction(
                lock, workAvailable, queue, residency, chain, generations, priority, failures, busyNanos, this::report);

        this.workers = new LodWorker(
                new WorkerHost(),
                builder.workers,
                builder.threadNamePrefix,
                builder.mesherFactory,
                builder.computeBudget,
                builder.pauser,
                builder.loopHook,
                builder.joinMillis);
    }

    private LodWorld start() {
        workers.start();
        return this;
    }

    private final LongAdder renderLockSkips = new LongAdder();

    /**
     * Nanoseconds the render-thread entry points spent waiting for the
     * scheduler lock since the last call.
     */
    public long takeRenderLockWaitNanos() {
        long waited = renderLockWaitNanos;
        renderLockWaitNanos = 0;
        return waited;
    }

    // --- Entry points: the render thread asks, the cache answers ---

    /**
     * Requests tiles with the priority each request carries.
     *
     * @return {@code false} when a non-blocking render thread skipped the busy
     *     scheduler lock and nothing was enqueued
     */
    public boolean request(List<Request> requests, long frame) {
        return request(requests, Request::key, Request::priority, frame);
    }

    /**
     * Requests tiles whose priority is read from each value.
     *
     * @return {@code false} when the busy scheduler lock was skipped
     */
    public <T> boolean request(
            List<T> requests,
            Function<? super T, TileKey> keyOf,
            ToDoubleFunction<? super T> priorityOf,
            long frame) {
        return enqueueAll(requests, keyOf, ranking.byPriority(keyOf, priorityOf), frame);
    }

    /**
     * Requests tiles ranked by distance and visibility.
     *
     * @return {@code false} when the busy scheduler lock was skipped
     */
    public <T> boolean request(
            List<T> views,
            Function<? super T, TileKey> keyOf,
            ToDoubleFunction<? super T> distanceOf,
            Predicate<? super T> visibleOf,
            long frame) {
        return enqueueAll(views, keyOf, ranking.byView(keyOf, distanceOf, visibleOf), frame);
    }

    /** Shared enqueue path for the {@link #request} overloads. */
    private <T> boolean enqueueAll(
            List<T> requests, Function<? super T, TileKey> keyOf, RequestRanking.Ranker<T> ranker, long frame) {
        // After close, the call returns true because nothing was skipped for a busy lock.
        if (closed) return true;
        advanceFrame(frame);
        int added = 0;
        // The frame has already advanced, so a skipped call still moves cancellation forward.
        if (!lockOnRenderThread()) return false;
        try {
            // Entries drained since the last call are removed first. Otherwise a key just uploaded
            // would still look queued, and its re-request would only refresh the old entry.
            reapDrained();
            ranking.beginCall();
            for (T value : requests) {
                TileKey key = Objects.requireNonNull(keyOf.apply(value), "key");
                ranker.rank(value);
                RequestQueue.Entry existing = queue.get(key);
                if (existing != null) {
                    // Already queued: refresh it, and reprioritize only when the rank moved.
                    if (frame > existing.lastRequestedFrame) existing.lastRequestedFrame = frame;
                    queue.promote(existing);
                    // Reordering is skipped when urgency is unchanged and the priorities are
                    // close.
                    if (existing.urgency != ranking.urgency()
                            || !RequestQueue.close(existing.priority, ranking.priority())) {
                        queue.reprioritize(existing, ranking.urgency(), ranking.priority());
                    }
                    continue;
                }
                long generation = generations.current(key);
                Residency.Resident resident = residency.get(key);
                // A request is skipped when it is resident at the current generation, or when it
                // is still inside its unavailable window.
                if (resident != null && resident.generation == generation
                        || recentlyUnavailable(key, generation, frame)) continue;
                queue.enqueue(key, ranking.urgency(), ranking.priority(), frame, false);
                added++;
            }
            // The scan is limited to CANCEL_SCAN_ENTRIES per call to bound how long the render
            // thread holds the lock.
            int dropped = queue.cancelSome(this::wanted, CANCEL_SCAN_ENTRIES);
            if (dropped > 0) cancelled.add(dropped);
        } finally {
            // This runs even if a null key throws partway, so entries already enqueued still get
            // workers.
            signalWorkers(added);
            lock.unlock();
        }
        return true;
    }

    /** Marks resident tiles visible, requeues stale ones and schedules due rebuilds. */
    public void markVisible(List<TileKey> visible, long frame) {
        if (closed) return;
        advanceFrame(frame);
        List<Residency.Resident> stale = null;
        for (Residency.Resident resident : residency.markVisible(visible, frame)) {
            if (resident.generation != generations.current(resident.key)) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(resident);
            }
        }
        // Maintenance runs on every call, even when no resident is stale.
        scheduleDueRebuilds(frame);
        if (stale == null) return;
        int added = 0;
        if (!lockOnRenderThread()) return;
        try {
            reapDrained();
            for (Residency.Resident resident : stale) {
                RequestQueue.Entry entry = queue.get(resident.key);
                // A stale resident that is already queued only has its frame refreshed.
                if (entry != null) {
                    if (frame > entry.lastRequestedFrame) entry.lastRequestedFrame = frame;
                    continue;
                }
                // A stale visible resident is rebuilt unless it was recently unavailable.
                if (recentlyUnavailable(resident.key, generations.current(resident.key), frame)) continue;
                queue.enqueue(resident.key, RequestQueue.Urgency.VISIBLE, resident.priority, frame, false);
                added++;
            }
        } finally {
            signalWorkers(added);
            lock.unlock();
        }
    }

    /** Invalidates the key in the production chain. */
    public void invalidate(TileKey key) {
        chain.invalidate(key);
    }

    /**
     * Registers the key's parts and, when the chain asks for a check, queues
     * one for a worker. A key is queued at most once until its check runs.
     */
    public void invalidateIfChanged(TileKey key, long[] parts) {
        if (closed) return;
        if (chain.registerParts(key, parts) != ProductionChain.Registration.NEEDS_CHECK) return;
        // The set is updated before the queue, so a key is queued once until its check starts.
        if (!checksQueued.add(key)) return;
        checks.add(key);
        // The lock is taken only because signalling a Condition requires holding it.
        lock.lock();
        try {
            workAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Whether the chain considers the key outdated. */
    public boolean isOutdated(TileKey key) {
        return chain.isOutdated(key);
    }

    /** Renews every resident and queued key; returns how many. */
    public int renewAll() {
        // Resident and queued keys are merged into one set, so a key in both is renewed once. The
        // renewals run outside the scheduler lock.
        Set<TileKey> keys = new HashSet<>(residency.keys());
        lock.lock();
        try {
            keys.addAll(queue.keys());
        } finally {
            lock.unlock();
        }
        for (TileKey key : keys) chain.renew(key);
        return keys.size();
    }

    /** Renews the given keys in the production chain. */
    public void renew(Collection<TileKey> keys) {
        for (TileKey key : keys) {
            chain.renew(key);
        }
    }

    /** How many of the keys are resident with a generation other than the current one. */
    public int staleCount(List<TileKey> keys) {
        int stale = 0;
        for (TileKey key : keys) {
            Residency.Resident resident = residency.get(key);
            if (resident != null && resident.generation != generations.current(key)) stale++;
        }
        return stale;
    }

    /** Like {@link #drainReadyChecked}, with every upload accepted. */
    public int drainReady(long maxBytes, long maxNanos, Consumer<TileMesh> upload) {
        return drainReadyChecked(maxBytes, maxNanos, mesh -> { upload.accept(mesh); return true; });
    }

    /**
     * Hands ready meshes to the owner until the byte or time budget runs out.
     * Stale meshes are dropped and passed to {@code meshDiscarded}. An upload
     * that returns {@code false} is counted as a refusal; after
     * {@link #UPLOAD_RETRIES} refusals the tile is marked unavailable.
     *
     * @return how many meshes were handed out
     */
    public int drainReadyChecked(
            long maxBytes,
            long maxNanos,
            Predicate<TileMesh> acceptDraw) {
        long start = System.nanoTime();
        long bytes = 0;
        int count = 0;
        // A zero-byte drain has no size to read below, so it cuts iff
        // anything is waiting.
        drainCut = maxBytes <= 0 && ready.peek() != null;
        if (!uploadRejects.isEmpty()) forgetOldRefusals();
        try {
            while (maxBytes > 0) {
                Ready item = ready.peek();
                if (item == null) break;
                TileMesh mesh = item.mesh();
                long meshBytes = mesh.byteSize();
                // Stale: a newer generation was requested while this meshed.
                if (mesh.generation() != generations.current(mesh.key())) {
                    ready.poll();
                    readyBytes.addAndGet(-meshBytes);
                    // The render thread does not hold the scheduler lock here, so the entry is
                    // handed to drained and removed from the queue at the next reapDrained.
                    drained.add(item.entry());
                    staleDrops.increment();
                    // The upload never happens, so the mesh is released here.
                    meshDiscarded.accept(mesh);
                    continue;
                }
                // The first mesh of a drain is handed out even when it alone exceeds maxBytes, so
                // one oversized mesh cannot block the queue. Because && binds tighter than ||, the
                // time check still applies to the first mesh. With maxBytes 1000 and meshes of 600
                // and 600, the first goes out and the second cuts the drain at 1200.
                if (count > 0 && bytes + meshBytes > maxBytes || System.nanoTime() - start >= maxNanos) {
                    drainCut = true;
                    break;
                }
                ready.poll();
                readyBytes.addAndGet(-meshBytes);
                drained.add(item.entry());
                count++;
                if (acceptDraw.test(mesh)) {
                    uploadRejects.remove(mesh.key());
                    residency.put(mesh.key(), meshBytes, mesh.generation(), item.entry().priority, currentFrame);
                    // Only accepted uploads count toward maxBytes, so refused meshes do not
                    // shorten the drain.
                    bytes += meshBytes;
                } else {
                    uploadRefused(mesh);
                }
            }
            return count;
        } finally {
            uploaded.add(count);
            drainTimes.record(System.nanoTime() - start);
        }
    }

    /**
     * The renderer declined this tile. After {@link #UPLOAD_RETRIES} refusals
     * the key is marked unavailable for the retry window and reported.
     */
    private void uploadRefused(TileMesh mesh) {
        TileKey key = mesh.key();
        uploadRefusals.increment();
        Refusals refusals = uploadRejects.computeIfAbsent(key, ignored -> new Refusals());
        refusals.count++;
        refusals.lastFrame = currentFrame;
        // With UPLOAD_RETRIES 3, refusals one to three return here, and the fourth marks the tile
        // unavailable.
        if (refusals.count <= UPLOAD_RETRIES) return;
        uploadRejects.remove(key);
        unavailable.put(key, new Unavailable(mesh.generation(), currentFrame));
        errorSink.accept("LOD renderer refused tile " + key + " " + refusals.count
                + " times; the coarser tile stays drawn there and the tile is asked for again in "
                + retryUnavailableFrames + " frames", null);
    }

    private void forgetOldRefusals() {
        // With a window of 600 on frame 1000, refusals last seen before frame 400 are forgotten.
        long oldest = currentFrame - retryUnavailableFrames;
        uploadRejects.values().removeIf(refusals -> refusals.lastFrame < oldest);
    }

    /** An evicted key also forgets its refusals. */
    private Consumer<TileKey> forgettingRefusals(Consumer<TileKey> remove) {
        // uploadRejects is a plain HashMap shared by drain and evict, so both must run on the same
        // thread. When it is empty, no wrapper is made.
        if (uploadRejects.isEmpty()) return remove;
        return key -> {
            uploadRejects.remove(key);
            remove.accept(key);
        };
    }

    /**
     * Whether the last {@code drainReady} stopped because of its budget with
     * ready uploads still waiting, as opposed to running out of them.
     */
    public boolean lastDrainCut() {
        return drainCut;
    }

    /**
     * Evicts resident tiles until the budget fits.
     *
     * @param remove frees the upload of an evicted key
     * @return how many were evicted
     */
    public int evict(long budgetBytes, Consumer<TileKey> remove) {
        int n = residency.evict(budgetBytes, forgettingRefusals(remove));
        evicted.add(n);
        return n;
    }

    /** @see Residency#evict(long, ToDoubleFunction, Consumer) */
    public int evict(long budgetBytes, ToDoubleFunction<TileKey> keep, Consumer<TileKey> remove) {
        int n = residency.evict(budgetBytes, keep, forgettingRefusals(remove));
        evicted.add(n);
        return n;
    }

    public long residentBytes() {
        return residency.bytes();
    }

    public boolean isResident(TileKey key) {
        return residency.get(key) != null;
    }

    /** Outstanding refusals; healthy operation keeps this empty. */
    int uploadRejectsForTests() {
        return uploadRejects.size();
    }

    /** The current generation (for tests and diagnostics). */
    public long generation(TileKey key) {
        return generations.current(key);
    }

    public int workerCount() {
        return workers.count();
    }

    /** Workers still alive. Falls below {@link #workerCount} when one has died. */
    int liveWorkers() {
        return workers.live();
    }

    /** Whether every worker thread carries an uncaught-exception handler. */
    boolean workersHaveUncaughtHandlers() {
        return workers.haveUncaughtHandlers();
    }

    // --- Background production ---

    /** Installs or replaces the background producer. */
    public void background(BackgroundProducer value) {
        production.setProducer(value);
    }

    /** Supplies a tile with its parts to the production chain. */
    public void supply(ColumnTile tile, long[] parts) {
        chain.supply(tile, parts);
    }

    /** Holds background production for the given nanoseconds. */
    public void holdBackground(long nanos) {
        production.hold(nanos);
    }

    /** Limits how many background producer tasks run. */
    public void limitBackgroundProducers(int count) {
        production.limitProducers(count);
    }

    public int backgroundProducersRunning() {
        return production.producersRunning();
    }

    public long backgroundHolds() {
        return production.holds();
    }

    /** One-line background-production counters, including render-lock skips. */
    public String backgroundLine() {
        return production.line(renderLockSkips.sum());
    }

    /** Outdated keys at or above {@code level}. */
    public int outdatedAtOrAbove(int level) {
        return chain.outdatedAtOrAbove(level);
    }

    /** Background-production progress. */
    public double backgroundProgress() {
        return production.progress();
    }

    /** The scheduler queue length as of the last update. */
    public int queueLength() {
        return queueLength;
    }

    public long backgroundProduced() {
        return production.produced();
    }

    // --- Monitoring ---

    /** Metric snapshot. */
    public Stats stats() {
        int queued;
        int running;
        int readyCount;
        int peak;
        lock.lock();
        try {
            // Drained entries are reaped first so they are not counted as ready.
            reapDrained();
            queued = queue.queuedCount();
            running = queue.runningCount();
            readyCount = queue.readyCount();
            peak = peakRunning;
        } finally {
            lock.unlock();
        }
        return new Stats(
                workers.count(),
                queued,
                running,
                readyCount,
                readyBytes.get(),
                completed.sum(),
                uploaded.sum(),
                uploadRefusals.sum(),
                chain.cacheHits.sum(),
                chain.cacheMisses.sum(),
                chain.produced.sum(),
                chain.combined.sum(),
                staleDrops.sum(),
                cancelled.sum(),
                unavailableCount.sum(),
                failures.sum(),
                residency.count(),
                residency.bytes(),
                evicted.sum(),
                peak,
                busyNanos.sum(),
                System.nanoTime() - startNanos,
                chain.invalidations.sum(),
                chain.partsInvalidatedKeys(),
                chain.storedPartsDiffered.sum(),
                chain.unchangedParts.sum(),
                partChecks.sum(),
                chain.checkedAbsent.sum(),
                chain.outdatedCount(),
                chain.provisional.sum(),
                chain.finalized.sum(),
                refinements.sum(),
                chain.produceTimes.summary(),
                chain.combineTimes.summary(),
                meshTimes.summary(),
                drainTimes.summary());
    }

    /** The one-liner for a log. */
    public String statsLine() {
        return LodWorldStats.line(stats(), backgroundLine());
    }

    /** Per-level counters of the production chain. */
    public String levelLine() {
        return LodWorldStats.levelLine(chain);
    }

    // --- Shutdown ---

    /**
     * Stops the workers and hands every ready mesh to {@code meshDiscarded}.
     * If stopping was interrupted, the calling thread's interrupt flag is set
     * again.
     */
    @Override
    public void close() {
        lock.lock();
        try {
            // A second close does nothing.
            if (closed) return;
            closed = true;
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }
        // Ready meshes are discarded only after the workers stop, so meshes finished on the way
        // out are also released.
        boolean interrupted = workers.stop(errorSink);
        Ready leftover;
        while ((leftover = ready.poll()) != null) meshDiscarded.accept(leftover.mesh());
        readyBytes.set(0);
        // The interrupt flag is restored only after the cleanup, so the cleanup is not cut short.
        if (interrupted) Thread.currentThread().interrupt();
    }

    // --- The worker loop ---

    /**
     * Runs a bookkeeping sweep of the production chain, at most once per
     * {@link #PRUNE_INTERVAL_NANOS} and one at a time.
     */
    private void maybePrune() {
        if (closed) return;
        long now = System.nanoTime();
        if (now - lastPrune < PRUNE_INTERVAL_NANOS) return;
        // Several workers may ask at once; only one sweeps.
        if (!pruning.compareAndSet(false, true)) return;
        try {
            chain.prune(PRUNE_BUDGET, this::idleKeys);
        } catch (RuntimeException e) {
            // A sweep failure is reported, not allowed to take the worker down.
            report("LOD bookkeeping sweep failed", e);
        } finally {
            // The interval runs from the end of a sweep, and a failing sweep also waits one
            // interval before the next try.
            lastPrune = System.nanoTime();
            pruning.set(false);
        }
    }

    /**
     * The candidates that are neither queued, nor running in background
     * production, nor resident, nor marked unavailable. The lock is taken per
     * batch of {@link #IDLE_LOOKUPS_PER_LOCK} keys.
     */
    private List<TileKey> idleKeys(List<TileKey> candidates) {
        List<TileKey> idle = new ArrayList<>(candidates.size());
        for (int from = 0; from < candidates.size(); from += IDLE_LOOKUPS_PER_LOCK) {
            int to = Math.min(candidates.size(), from + IDLE_LOOKUPS_PER_LOCK);
            lock.lock();
            try {
                for (int i = from; i < to; i++) {
                    TileKey key = candidates.get(i);
                    if (queue.get(key) == null
                            && !production.isRunning(key)
                            && residency.get(key) == null
                            && !unavailable.containsKey(key)) {
                        idle.add(key);
                    }
                }
            } finally {
                lock.unlock();
            }
            // The yield happens only between batches and only when another thread waits for the
            // lock.
            if (to < candidates.size() && lock.hasQueuedThreads()) Thread.yield();
        }
        return idle;
    }

    /** Runs one prune pass synchronously (for tests). */
    int pruneForTests() {
        return chain.prune(PRUNE_BUDGET, this::idleKeys);
    }

    /** {@code [generations, parts]} still tracked by the production chain. */
    int[] trackedForTests() {
        return new int[] {chain.trackedGenerations(), chain.trackedParts()};
    }

    private boolean stillRunning(RequestQueue.Entry entry) {
        lock.lock();
        try {
            return queue.get(entry.key) == entry && entry.state == RequestQueue.State.RUNNING;
        } finally {
            lock.unlock();
        }
    }

    private void workerDied(Thread thread, Throwable error) {
        try {
            failures.increment();
            report("LOD worker " + thread.getName() + " died", error);
        } catch (Throwable ignored) {
            // Reporting a dead worker must not throw from the hook.
        }
    }

    // --- Work selection ---

    /** Runs one piece of taken work: a part check, a background task, or a request. */
    private void execute(Object work, LodWorker.Worker worker) {
        if (work instanceof TileKey key) {
            runCheck(key, worker);
        } else if (work instanceof BackgroundProduction.Task task) {
            production.run(task, worker);
        } else {
            RequestQueue.Entry entry = (RequestQueue.Entry) work;
            if (wanted(entry)) {
                run(entry, worker);
            } else {
                finish(entry, Outcome.CANCELLED, null);
            }
        }
    }

    /** Handles an error that escaped a task while the worker lives on. */
    private void survived(Object work, Throwable error) {
        failures.increment();
        // A request left RUNNING would keep its key in the queue forever, so
        // every later request would be taken as a duplicate; finish it as failed.
        if (work instanceof RequestQueue.Entry entry && stillRunning(entry)) {
            finish(entry, Outcome.FAILED, null);
        }
        report("LOD worker " + Thread.currentThread().getName() + " survived an error", error);
    }

    /** The surface the worker pool uses to reach this world. */
    private final class WorkerHost implements LodWorker.Host {
        @Override
        public boolean closed() {
            return closed;
        }

        @Override
        public Object takeWork() throws InterruptedException {
            return LodWorld.this.takeWork();
        }

        @Override
        public void execute(Object work, LodWorker.Worker worker) {
            LodWorld.this.execute(work, worker);
        }

        @Override
        public void maybePrune() {
            LodWorld.this.maybePrune();
        }

        @Override
        public void survived(Object work, Throwable error) {
            LodWorld.this.survived(work, error);
        }

        @Override
        public void died(Thread thread, Throwable error) {
            LodWorld.this.workerDied(thread, error);
        }

        @Override
        public void report(String message, Throwable error) {
            LodWorld.this.report(message, error);
        }
    }

    /**
     * Takes work for a worker, waiting until there is some; returns
     * {@code null} once closed.
     *
     * <p>Part checks come first. While ready meshes exceed
     * {@code maxReadyBytes} nothing else is taken. With {@code N} live
     * workers, background work may use up to {@code N - RESERVED_WORKERS}
     * (at least one); while non-cover requests are queued it still gets a
     * share of {@code N / BACKGROUND_SHARE_DIVISOR} first. Refinements use up
     * to {@code maxRefinementWorkers}, or the background ceiling when only
     * refinements are queued.
     */
    private Object takeWork() throws InterruptedException {
        lock.lock();
        try {
            while (!closed) {
                TileKey check = checks.poll();
                if (check != null) return check;

                // Too many ready bytes waiting for the render thread: wait for a drain.
                if (readyBytes.get() >= maxReadyBytes) {
                    workAvailable.awaitNanos(TimeUnit.MILLISECONDS.toNanos(1));
                    continue;
                }

                // Dead workers are not counted, and the value is at least one even if none are
                // live.
                int available = Math.max(1, workers.live());
                int backgroundCeiling = Math.max(1, available - RESERVED_WORKERS);
                // With 8 live workers, the ceiling is 6 and the target is min(6, 8 / 3) = 2. With
                // 2 workers, both are 1, so background work can always run on at least one worker.
                int backgroundTarget = Math.max(1, Math.min(
                        backgroundCeiling,
                        available / BACKGROUND_SHARE_DIVISOR));
                // Keep background work from starving behind a steady stream of requests.
                if (production.running() < backgroundTarget
                        && queue.queuedCount() > 0 && !queue.coverQueued()) {
                    BackgroundProduction.Task task = production.take(backgroundTarget, true);
                    if (task != null) return task;
                }

                RequestQueue.Entry entry = queue.pollNext(maxRefinementWorkers);
                // The wider refinement limit applies only when refinements are all that is queued
                // and requests plus background work run below the ceiling.
                if (entry == null
                        && queue.onlyRefinementsQueued()
                        && queue.runningCount() + production.running() < backgroundCeiling) {
                    // Only refinements wait: let them use the background ceiling.
                    entry = queue.pollNext(backgroundCeiling);
                }
                if (entry != null) {
                    queueLength = queue.queuedCount();
                    // The generation is fixed when the entry is taken. run compares against it to
                    // detect an invalidation that happens while the tile is built.
                    entry.generation = generations.current(entry.key);
                    peakRunning = Math.max(peakRunning, queue.runningCount() + production.running());
                    return entry;
                }

                BackgroundProduction.Task task = production.take(backgroundCeiling, false);
                if (task != null) return task;

                // With a producer installed, look again periodically.
                if (production.hasProducer()) workAvailable.awaitNanos(100_000_000);
                else workAvailable.await();
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    private void run(RequestQueue.Entry entry, LodWorker.Worker worker) {
        long start = System.nanoTime();
        try {
            final ColumnTile tile;
            try {
                // Deep entries are rebuilds; the others obtain the tile normally.
                tile = entry.deep ? chain.rebuild(entry.key, entry.generation) : chain.obtain(entry.key, entry.generation);
                if (entry.deep) {
                    production.renewResidentChildren(entry.key);
                }
            } catch (Throwable e) {
                fail(entry, "LOD tile " + entry.key + " failed", e, worker);
                return;
            }
            if (tile == null) {
                finish(entry, Outcome.UNAVAILABLE, null);
                return;
            }
            // An invalidation during obtain makes this tile stale. finish requeues it while it is
            // still wanted.
            if (generations.current(entry.key) != entry.generation) {
                finish(entry, Outcome.STALE, null);
                return;
            }
            // The player may have moved away while the tile was obtained.
            if (!wanted(entry)) {
                finish(entry, Outcome.CANCELLED, null);
                return;
            }
            long meshStart = System.nanoTime();
            TileMesh mesh;
            try {
                mesh = worker.mesher.apply(tile);
            } catch (Throwable e) {
                fail(entry, "LOD mesher failed for " + entry.key, e, worker);
                return;
            }
            // Only mesher calls that return normally are timed.
            meshTimes.record(System.nanoTime() - meshStart);
            // A mesh for another key would be uploaded under the wrong tile, so it is treated as a
            // failure.
            if (mesh == null || !mesh.key().equals(entry.key)) {
                fail(entry, "LOD mesher returned " + (mesh == null ? "null" : mesh.key()) + " for " + entry.key, null, worker);
                return;
            }
            // The mesh is stamped with the generation it was taken for, so drainReadyChecked can
            // drop it if the key moved on in the meantime.
            if (mesh.generation() != entry.generation) {
                mesh = withGeneration(mesh, entry.generation);
            }
            finish(entry, Outcome.READY, mesh);
        } finally {
            // Failure paths return early; their elapsed time counts anyway.
            busyNanos.add(System.nanoTime() - start);
        }
    }

    /** Runs a queued part check. */
    private void runCheck(TileKey key, LodWorker.Worker worker) {
        long start = System.nanoTime();
        try {
            // The key leaves the set before the check, so a change registered during the check
            // queues a fresh one.
            checksQueued.remove(key);
            chain.check(key);
            partChecks.increment();
        } catch (Throwable error) {
            failures.increment();
            report("LOD part check failed for " + key, error);
            worker.taskError = error;
        } finally {
            busyNanos.add(System.nanoTime() - start);
        }
    }

    /**
     * At most once per {@link #MAINTENANCE_NANOS}: enqueues due rebuilds of
     * recently visible residents as refinements and offers the rest to
     * background production. A skipped lock retries on the next call.
     */
    private void scheduleDueRebuilds(long frame) {
        long now = clock.getAsLong();
        if (lastMaintenance != Long.MIN_VALUE && now - lastMaintenance < MAINTENANCE_NANOS) {
            return;
        }
        lastMaintenance = now;
        List<TileKey> due = chain.dueRebuilds(now);
        if (due.isEmpty()) return;
        int added = 0;
        // Clearing the timestamp lets the very next call retry instead of waiting out the
        // interval.
        if (!lockOnRenderThread()) { lastMaintenance = Long.MIN_VALUE; return; }
        try {
            reapDrained();
            production.clearDue();
            for (TileKey key : due) {
                Residency.Resident resident = residency.get(key);
                // request() may already own this key; a second entry would
                // build and upload it twice.
                if (queue.get(key) != null) continue;
                // A resident seen within cancelAfterFrames is rebuilt as a refinement. The rest go
                // to background production.
                if (resident != null && frame - resident.lastVisibleFrame <= cancelAfterFrames) {
                    queue.enqueue(key, resident.priority, frame, true);
                    refinements.increment();
                    added++;
                } else {
                    production.offerDue(key);
                }
            }
            // Offered background keys also count as new work, so enough workers are woken.
            added += production.dueCount();
        } finally {
            signalWorkers(added);
            lock.unlock();
        }
    }

    private void fail(RequestQueue.Entry entry, String message, Throwable error, LodWorker.Worker worker) {
        // The entry is finished before reporting, so its key leaves RUNNING first.
        finish(entry, Outcome.FAILED, null);
        failures.increment();
        report(message, error);
        worker.taskError = error;
    }

    /** Records the outcome of a request and wakes a waiting worker. */
    private void finish(RequestQueue.Entry entry, Outcome outcome, TileMesh mesh) {
        lock.lock();
        try {
            // Any outcome frees a running slot, so a worker held back by the refinement or
            // background limits may now proceed.
            workAvailable.signal();
            switch (outcome) {
                case READY -> {
                    queue.markReady(entry);
                    readyBytes.addAndGet(mesh.byteSize());
                    ready.add(new Ready(entry, mesh));
                    completed.increment();
                }
                case STALE -> {
                    staleDrops.increment();
                    // A stale entry keeps its place only while it is wanted and the world is open.
                    // Otherwise it leaves the queue.
                    if (!closed && wanted(entry)) {
                        queue.requeue(entry);
                        workAvailable.signal();
                    } else {
                        queue.remove(entry);
                    }
                }
                case CANCELLED -> {
                    cancelled.increment();
                    queue.remove(entry);
                }
                case UNAVAILABLE, FAILED -> {
                    if (outcome == Outcome.UNAVAILABLE) unavailableCount.increment();
                    // Not asked for again until the retry window has passed.
                    unavailable.put(entry.key, new Unavailable(entry.generation, currentFrame));
                    queue.remove(entry);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private boolean wanted(RequestQueue.Entry entry) {
        long frame = currentFrame;
        // With cancelAfterFrames 30 on frame 100, an entry last requested on frame 70 is wanted,
        // and one from frame 69 is not, unless its resident was visible within the window.
        if (frame - entry.lastRequestedFrame <= cancelAfterFrames) return true;
        Residency.Resident resident = residency.get(entry.key);
        return resident != null && frame - resident.lastVisibleFrame <= cancelAfterFrames;
    }

    private boolean recentlyUnavailable(TileKey key, long generation, long frame) {
        Unavailable mark = unavailable.get(key);
        if (mark == null) return false;
        // The mark lapses when the generation changed or the window has passed. With 600 frames, a
        // mark from frame 100 blocks through frame 699. The two-argument remove leaves a newer
        // mark that replaced this one in place.
        if (mark.generation() != generation || frame - mark.frame() >= retryUnavailableFrames) {
            unavailable.remove(key, mark);
            return false;
        }
        return true;
    }

    /**
     * Acquires the scheduler lock for a render-thread entry point. With
     * {@code nonBlockingRenderThread}, a busy lock is skipped until
     * {@link #MAX_LOCK_MISSES} misses in a row, then waited for; otherwise it
     * is always waited for. Waiting time is added to
     * {@link #takeRenderLockWaitNanos}.
     *
     * @return {@code false} when the lock was not taken
     */
    private boolean lockOnRenderThread() {
        if (lock.tryLock()) {
            renderLockMisses = 0;
            return true;
        }
        // A miss skips only the expendable enqueue, not the drain.
        if (nonBlockingRenderThread && ++renderLockMisses < MAX_LOCK_MISSES) {
            renderLockSkips.increment();
            return false;
        }
        long start = System.nanoTime();
        lock.lock();
        // This field and renderLockMisses are plain fields. Only render-thread entry points touch
        // them.
        renderLockWaitNanos += System.nanoTime() - start;
        renderLockMisses = 0;
        return true;
    }

    /** Workers waiting right now, under a momentary lock (for tests). */
    int idleWorkersForTests() {
        lock.lock();
        try {
            return lock.getWaitQueueLength(workAvailable);
        } finally {
            lock.unlock();
        }
    }

    /** The scheduler lock, for tests that must hold it from outside. */
    ReentrantLock schedulerLockForTests() {
        return lock;
    }

    /** Removes drained entries from the queue; the caller holds the scheduler lock. */
    private void reapDrained() {
        RequestQueue.Entry entry;
        while ((entry = drained.poll()) != null) queue.remove(entry);
    }

    private void signalWorkers(int n) {
        queueLength = queue.queuedCount();
        // When there are at least as many new items as workers, one signalAll replaces n single
        // signals.
        if (n >= workers.count()) {
            // Enough new work for every worker: wake them all at once.
            workAvailable.signalAll();
        } else {
            for (int i = 0; i < n; i++) workAvailable.signal();
        }
    }

    private void advanceFrame(long frame) {
        // currentFrame only grows, so a late or repeated frame number is ignored.
        if (frame > currentFrame) currentFrame = frame;
    }

    /**
     * Reports failures to the error sink. The first failures are passed on
     * as they are; from {@link #REPORTED_FAILURES} on, only that one and one
     * in a thousand are logged.
     */
    private void report(String message, Throwable error) {
        long n = reportedFailures.incrementAndGet();
        try {
            // Failures one to nineteen pass as they are. The twentieth carries the note, then
            // every thousandth is logged: 1000, 2000 and so on.
            if (n < REPORTED_FAILURES) {
                errorSink.accept(message, error);
            } else if (n == REPORTED_FAILURES || n % 1000 == 0) {
                errorSink.accept(
                        message + " (failure " + n + "; further failures are counted and one in 1000 is logged)",
                        error);
            }
        } catch (Throwable ignored) {
            // The reporter is external, so it must not abort the worker loop.
        }
    }

    private static TileMesh withGeneration(TileMesh mesh, long generation) {
        return new TileMesh(
                mesh.key(),
                generation,
                mesh.originX(),
                mesh.originY(),
                mesh.originZ(),
                mesh.opaqueVertices(),
                mesh.opaqueIndices(),
                mesh.opaqueIndexCount(),
                mesh.waterVertices(),
                mesh.waterIndices(),
                mesh.waterIndexCount(),
                mesh.beams(),
                mesh.ceiling());
    }

    /**
     * Field initializers run before the constructor body, so uptime counts from construction.
     */
    private final long startNanos = System.nanoTime();

    // ---------------------------------------------------------------------

    public static final class Builder {
        private TileStore store;
        private final List<TileProducer> producers = new ArrayList<>();
        private TileCombiner combiner;
        private Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory;
        private int workers = defaultWorkerCount();
        private ComputeBudget computeBudget;
        private int cancelAfterFrames = 30;
        private int retryUnavailableFrames = 600;
        private int maxRefinementWorkers;
        private Duration quietBase = Duration.ofMillis(200);
        private Duration maxDelayBase = Duration.ofSeconds(2);
        private LongSupplier clock = System::nanoTime;
        /**
         * 64 MiB.
         */
        private long maxReadyBytes = 64L << 20;
        private BiConsumer<String, Throwable> errorSink = (message, error) -> {};
        private String threadNamePrefix = "alrarex-lod-worker-";
        private WorkerPriority workerPriority = WorkerPriority.NONE;
        private boolean nonBlockingRenderThread;
        private Consumer<TileMesh> meshDiscarded = mesh -> {};
        private LongConsumer pauser;
        private Runnable loopHook;
        private long joinMillis = JOIN_MILLIS;

        private Builder() {}

        /** How a worker thread pauses (for tests). */
        Builder pauserForTests(LongConsumer pauser) {
            this.pauser = Objects.requireNonNull(pauser);
            return this;
        }

        /** A hook run in the worker loop (for tests). */
        Builder loopHookForTests(Runnable hook) {
            this.loopHook = Objects.requireNonNull(hook);
            return this;
        }

        /** Shortens the close join so a stuck worker cannot wedge a test run. */
        Builder closeJoinMillisForTests(long millis) {
            if (millis < 1) {
                throw new IllegalArgumentException("Join time must be positive: " + millis);
            }
            this.joinMillis = millis;
            return this;
        }

        /**
         * Called for every mesh that will never be uploaded: stale when
         * drained, or left ready at close. Such meshes may own off-heap
         * storage; without this hook their memory leaks.
         */
        public Builder meshDiscarded(Consumer<TileMesh> value) {
            this.meshDiscarded = Objects.requireNonNull(value);
            return this;
        }

        /**
         * Lets the request and visibility entry points skip a busy scheduler
         * lock instead of waiting for it, up to {@link LodWorld#MAX_LOCK_MISSES}
         * times in a row.
         */
        public Builder nonBlockingRenderThread(boolean value) {
            this.nonBlockingRenderThread = value;
            return this;
        }

        public Builder store(TileStore store) {
            this.store = Objects.requireNonNull(store);
            return this;
        }

        public Builder producer(TileProducer producer) {
            this.producers.add(Objects.requireNonNull(producer));
            return this;
        }

        public Builder combiner(TileCombiner combiner) {
            this.combiner = combiner;
            return this;
        }

        /** One mesher shared by all workers; it must be safe to call from several threads. */
        public Builder mesher(Function<ColumnTile, TileMesh> mesher) {
            Objects.requireNonNull(mesher);
            this.mesherFactory = () -> mesher;
            return this;
        }

        /** A factory that makes one mesher per worker. */
        public Builder mesherPerWorker(Supplier<? extends Function<ColumnTile, TileMesh>> factory) {
            this.mesherFactory = Objects.requireNonNull(factory);
            return this;
        }

        /** The compute budget handed to the workers. */
        public Builder computeBudget(ComputeBudget budget) {
            this.computeBudget = Objects.requireNonNull(budget);
            return this;
        }

        public Builder workers(int workers) {
            if (workers < 1) throw new IllegalArgumentException("Need at least one worker: " + workers);
            this.workers = workers;
            return this;
        }

        /**
         * A request is dropped after this many frames without being requested
         * or visible.
         */
        public Builder cancelAfterFrames(int frames) {
            if (frames < 0) throw new IllegalArgumentException("Negative frames: " + frames);
            this.cancelAfterFrames = frames;
            return this;
        }

        /**
         * How many frames a tile is not asked for again after it was
         * unavailable, failed, or refused too often, unless its generation
         * changes.
         */
        public Builder retryUnavailableFrames(int frames) {
            if (frames < 0) throw new IllegalArgumentException("Negative frames: " + frames);
            this.retryUnavailableFrames = frames;
            return this;
        }

        /** Base delays for ancestor rebuilds in the production chain. */
        public Builder ancestorDelays(Duration quiet, Duration maxDelay) {
            if (quiet.isNegative() || maxDelay.isNegative()) {
                throw new IllegalArgumentException("Negative delay");
            }
            this.quietBase = quiet;
            this.maxDelayBase = maxDelay;
            return this;
        }

        /**
         * How many workers refinements may use. When unset, it is
         * {@code max(1, workers / 4)}.
         */
        public Builder maxRefinementWorkers(int workers) {
            if (workers < 1) throw new IllegalArgumentException("Need at least one refinement worker: " + workers);
            this.maxRefinementWorkers = workers;
            return this;
        }

        /** Time source for throttling, defaulting to {@link System#nanoTime()}. */
        public Builder clock(LongSupplier nanoTime) {
            this.clock = Objects.requireNonNull(nanoTime);
            return this;
        }

        /**
         * Bytes of ready meshes at which workers stop taking work other than
         * part checks until the render thread drains them.
         */
        public Builder maxReadyBytes(long bytes) {
            if (bytes < 1) throw new IllegalArgumentException("Ready budget must be positive: " + bytes);
            this.maxReadyBytes = bytes;
            return this;
        }

        /**
         * Where failures are reported. After the first few, only some are
         * passed on; all are counted.
         */
        public Builder errorSink(BiConsumer<String, Throwable> sink) {
            this.errorSink = Objects.requireNonNull(sink);
            return this;
        }

        public Builder threadNamePrefix(String prefix) {
            this.threadNamePrefix = Objects.requireNonNull(prefix);
            return this;
        }

        /** The worker priority passed to background production. */
        public Builder workerPriority(WorkerPriority priority) {
            this.workerPriority = Objects.requireNonNull(priority);
            return this;
        }

        public LodWorld build() {
            return new LodWorld(this).start();
        }
    }
}

package dev.alrarex.lod.stream;

import dev.alrarex.lod.TileKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

/**
 * The background lane of {@link LodWorld}: due rebuilds and the optional {@link BackgroundProducer}
 * share its capacity. The lane owns its counters, the producer slot, the due set and the hold gate.
 *
 * <p>The {@code schedulerLock} guards the slot accounting and the due set.
 */
final class BackgroundProduction {
    /** Pause before polling the producer again after it reported no pending key (100 ms). */
    static final long POLL_NANOS = 100_000_000L;

    /** One background task: a due rebuild key, or an ad-hoc producer unit. */
    record Task(TileKey key, boolean rebuild, boolean renew) {}

    /**
     * While fewer than two coarse rebuilds run, due keys at or above this level are taken first.
     */
    private static final TileKey COARSE_FENCE = new TileKey(3, 0, 0);

    /**
     * Level is compared first, so due keys are taken finest level first. TreeSet treats comparator
     * ties as equal keys, so the packed key must tell apart keys on one level or one of them is
     * silently dropped.
     */
    private static final Comparator<TileKey> ORDER =
            Comparator.comparingInt(TileKey::level).thenComparingLong(TileKey::pack);
    private final ReentrantLock lock;
    private final Condition workAvailable;
    private final RequestQueue queue;
    private final Residency residency;
    private final ProductionChain chain;
    private final Generations generations;
    private final WorkerPriority priority;
    private final LongAdder failures;
    private final LongAdder busyNanos;
    private final BiConsumer<String, Throwable> report;
    /** Earliest instant an empty producer may be polled again; workers store it without locking. */
    private volatile long producerIdleUntil;
    /** Maximum number of producer units running at once. */
    private volatile int producerLimit = Integer.MAX_VALUE;
    /** Producer units admitted and not yet released (mutated under {@code lock}). */
    private int producing;
    private volatile BackgroundProducer producer;
    /** Pending rebuild keys ordered by level, then packed key (mutated under {@code lock}). */
    private final TreeSet<TileKey> due = new TreeSet<>(ORDER);
    /** Due keys currently being rebuilt. */
    private final Set<TileKey> runningKeys = new HashSet<>();
    /** Admitted background tasks not yet released (mutated under {@code lock}). */
    private int running;
    /** Running rebuilds at level ≥ 3. */
    private int coarseRunning;
    private final LongAdder producedTiles = new LongAdder();
    private final LongAdder rebuiltTiles = new LongAdder();
    /** Keys the producer returned no tile for. */
    private final LongAdder skippedTiles = new LongAdder();
    /** No background task is admitted before this instant (set by {@link #hold}). */
    private volatile long holdUntil;

    private final LongAdder holds = new LongAdder();
    private final LongAdder workNanos = new LongAdder();
    private final LongAccumulator longestNext = new LongAccumulator(Math::max, 0);

    BackgroundProduction(
            ReentrantLock schedulerLock,
            Condition workAvailable,
            RequestQueue queue,
            Residency residency,
            ProductionChain chain,
            Generations generations,
            WorkerPriority priority,
            LongAdder failures,
            LongAdder busyNanos,
            BiConsumer<String, Throwable> report) {
        this.lock = schedulerLock;
        this.workAvailable = workAvailable;
        this.queue = queue;
        this.residency = residency;
        this.chain = chain;
        this.generations = generations;
        this.priority = priority;
        this.failures = failures;
        this.busyNanos = busyNanos;
        this.report = report;
    }

    /** Installs (or clears) the ad-hoc background producer and wakes the pool. */
    void setProducer(BackgroundProducer producer) {
        // Signalled under the lock so blocked workers re-run take and see the new producer.
        lock.lock();
        try {
            this.producer = producer;
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    boolean hasProducer() {
        return producer != null;
    }

    /** The installed producer's {@link BackgroundProducer#progress} probe, or NaN without one. */
    double progress() {
        BackgroundProducer current = producer;
        return current == null ? Double.NaN : current.progress();
    }

    /** Pauses all background admission for {@code nanos}: due work and producer pulls alike. */
    void hold(long nanos) {
        long until = System.nanoTime() + nanos;
        // Wrap-safe nanoTime comparison: a shorter hold never cuts an existing longer one short.
        if (until - holdUntil > 0) {
            holdUntil = until;
        }
        holds.increment();
    }

    /** Caps concurrent producer units at {@code tasks} (at least one); raising the cap wakes idle workers. */
    void limitProducers(int tasks) {
        int limit = Math.max(1, tasks);
        // An unchanged limit returns early without taking the lock.
        if (limit == producerLimit) {
            return;
        }
        // Only raising the cap wakes workers. Lowering it lets running units finish; take then
        // refuses new units until producing drops below the cap.
        boolean raised = limit > producerLimit;
        producerLimit = limit;
        if (raised) {
            lock.lock();
            try {
                workAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /** Producer units currently running; read under {@code lock}. */
    int producersRunning() {
        lock.lock();
        try {
            return producing;
        } finally {
            lock.unlock();
        }
    }

    long holds() {
        return holds.sum();
    }

    long produced() {
        return producedTiles.sum();
    }

    /**
     * Callers must hold the scheduler lock.
     */
    int running() {
        assert lock.isHeldByCurrentThread();
        return running;
    }

    /**
     * Admits a background task, or {@code null} when nothing is admissible now. Must be called while
     * holding the scheduler lock. Due rebuilds outrank producer units. With {@code shared}, only
     * background tasks count against {@code limit}; otherwise background work yields to queued
     * non-refinement jobs and shares {@code limit} with running jobs.
     */
    Task take(int limit, boolean shared) {
        assert lock.isHeldByCurrentThread();
        // Subtracting before comparing keeps the check correct across nanoTime wraparound.
        if (System.nanoTime() - holdUntil < 0) {
            return null;
        }
        if (shared) {
            if (running >= limit) {
                return null;
            }
        } else {
            // Without sharing, any queued job other than a refinement blocks background work
            // entirely. A queue holding only refinements does not block it.
            if (queue.queuedCount() > 0 && !queue.onlyRefinementsQueued()) {
                return null;
            }
            if (queue.runningCount() + running >= limit) {
                return null;
            }
        }
        TileKey key = null;
        // The fence gives at most two concurrent coarse rebuilds priority. ceiling returns the
        // smallest due key at or above COARSE_FENCE in ORDER.
        if (coarseRunning < 2) {
            key = due.ceiling(COARSE_FENCE);
        }
        // Otherwise the lowest-ordered due key is taken. It can still be level 3 or above when no
        // finer key is due, so the two-rebuild figure is a preference, not a cap.
        if (key == null && !due.isEmpty()) {
            key = due.first();
        }
        if (key != null) {
            due.remove(key);
            runningKeys.add(key);
            running++;
            if (key.level() >= 3) {
                coarseRunning++;
            }
            // A resident tile is marked for renewal, so run mints a new generation instead of
            // rebuilding at the current one.
            return new Task(key, true, residency.get(key) != null);
        }
        BackgroundProducer current = producer;
        // A producer unit is admitted without a key. run calls next() outside the lock, and
        // producerIdleUntil suppresses admission for POLL_NANOS after an empty poll.
        if (current != null && System.nanoTime() - producerIdleUntil >= 0) {
            if (producing >= producerLimit) {
                return null;
            }
            producing++;
            running++;
            // Producer tasks always carry a null key and count against both running and producing.
            return new Task(null, false, false);
        }
        return null;
    }

    /** Drops all pending due work. */
    void clearDue() {
        assert lock.isHeldByCurrentThread();
        due.clear();
    }

    /** Adds one key to the due set unless it is currently being rebuilt. */
    void offerDue(TileKey key) {
        assert lock.isHeldByCurrentThread();
        // A key being rebuilt is not re-queued. The TreeSet also collapses repeated offers of one
        // key.
        if (!runningKeys.contains(key)) {
            due.add(key);
        }
    }

    int dueCount() {
        assert lock.isHeldByCurrentThread();
        return due.size();
    }

    boolean isRunning(TileKey key) {
        assert lock.isHeldByCurrentThread();
        return runningKeys.contains(key);
    }

    /**
     * Renews children the chain reports as finalized, limited to those that are resident, not queued,
     * and not {@code own}.
     */
    void renewResidentChildren(TileKey own) {
        // The caller must not rely on holding the lock here; this method takes it itself.
        // chain.renew runs after the lock is released.
        List<TileKey> rebuilt = chain.drainFinalizedChildren();
        if (rebuilt.isEmpty()) {
            return;
        }
        List<TileKey> renew = new ArrayList<>();
        // Select under the lock, renew outside it.
        lock.lock();
        try {
            for (TileKey key : rebuilt) {
                if (!key.equals(own) && residency.get(key) != null && queue.get(key) == null) {
                    renew.add(key);
                }
            }
        } finally {
            lock.unlock();
        }
        for (TileKey key : renew) {
            chain.renew(key);
        }
    }

    /** Executes one admitted background task and always releases its slot. */
    void run(Task task, LodWorker.Worker worker) {
        long start = System.nanoTime();
        boolean rebuilt = false;
        try {
            priority.background();
            if (task.rebuild()) {
                if (chain.isOutdated(task.key())) {
                    // Only outdated keys are rebuilt. rebuilt is set even when rebuild returns
                    // null, so finalized children are still renewed in the finally block.
                    long generation = task.renew() ? chain.renew(task.key()) : generations.current(task.key());
                    if (chain.rebuild(task.key(), generation) != null) {
                        rebuiltTiles.increment();
                    }
                    rebuilt = true;
                }
            } else {
                BackgroundProducer current = producer;
                TileKey key = task.key();
                if (key == null && current != null) {
                    long nextStart = System.nanoTime();
                    key = current.next();
                    longestNext.accumulate(System.nanoTime() - nextStart);
                    if (key == null) {
                        // Written without the lock; the volatile write is what take reads under
                        // the lock.
                        producerIdleUntil = System.nanoTime() + POLL_NANOS;
                    }
                }
                if (key != null) {
                    boolean stored = false;
                    try {
                        // current is non-null here, because a producer task's key is null and key
                        // only becomes non-null through current.next().
                        BackgroundProducer.Produced result = current.produce(key);
                        if (result == null) {
                            skippedTiles.increment();
                        } else {
                            chain.supply(result.tile(), result.parts());
                            stored = true;
                            producedTiles.increment();
                        }
                    } finally {
                        // Always report completion, whether or not a tile was stored.
                        current.completed(key, stored);
                    }
                }
            }
        } catch (Throwable error) {
            // The return still runs the finally below, so the slot is released on failure too.
            failures.increment();
            report.accept(
                    "LOD background " + (task.rebuild() ? "rebuild" : "tile") + " failed for " + task.key(), error);
            worker.taskError = error; // pause runs after release, outside every lock
            return;
        } finally {
            // The nested finally guarantees releaseSlot even if restoring priority or renewing
            // children throws.
            try {
                priority.normal();
                long elapsed = System.nanoTime() - start;
                busyNanos.add(elapsed);
                workNanos.add(elapsed);
                if (rebuilt) {
                    renewResidentChildren(null);
                }
            } finally {
                releaseSlot(task);
            }
        }
    }

    /** Returns a finished background task's slot and wakes one waiting worker. */
    private void releaseSlot(Task task) {
        lock.lock();
        try {
            running--;
            // This must mirror take's accounting: producing is counted only for producer tasks.
            // runningKeys and coarseRunning are counted only for rebuilds.
            if (!task.rebuild()) {
                producing--;
            }
            if (task.rebuild()) {
                runningKeys.remove(task.key());
                if (task.key().level() >= 3) {
                    coarseRunning--;
                }
            }
            // A single signal is enough, since exactly one slot was freed.
            workAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    /** The background section of the stats line. */
    String line(long renderLockSkips) {
        // Only the lane's own counters are snapshotted under the lock. The chain figures are read
        // afterwards, so the line is not one atomic snapshot.
        lock.lock();
        int runningNow;
        int dueNow;
        try {
            runningNow = running;
            dueNow = due.size();
        } finally {
            lock.unlock();
        }
        return String.format(
                Locale.ROOT,
                "background produced=%d skipped=%d rebuilt=%d running=%d due=%d"
                        + " outdated=%d (L3+ %d) busy=%.0f s priority=%s holds=%d"
                        + " longestNext=%.2fms renderLockSkips=%d"
                        + " tracked=%d generations/%d parts (pruned %d/%d)",
                producedTiles.sum(),
                skippedTiles.sum(),
                rebuiltTiles.sum(),
                runningNow,
                dueNow,
                chain.outdatedCount(),
                chain.outdatedAtOrAbove(3),
                workNanos.sum() / 1e9,
                priority,
                holds.sum(),
                longestNext.get() / 1e6,
                renderLockSkips,
                chain.trackedGenerations(),
                chain.trackedParts(),
                chain.prunedGenerations.sum(),
                chain.prunedParts.sum());
    }
}

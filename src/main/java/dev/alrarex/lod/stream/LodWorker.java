package dev.alrarex.lod.stream;

import dev.alrarex.lod.ColumnTile;
import dev.alrarex.lod.TileMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * The worker-pool lifecycle: thread creation (naming, daemon mode, crash handlers), the mesher
 * handshake, the work loop, survival of throwing jobs, CPU admission around each job, and the
 * join-with-interrupt shutdown. The work itself stays with the host.
 *
 * <p>Pausing is injectable: the loop throttles after failures so a persistent failure cannot turn
 * into a tight retry loop. The default waits on {@link #stop}'s latch, so closing skips the backoff.
 */
final class LodWorker {

    /** What the worker lifecycle asks of the engine. */
    interface Host {
        boolean closed();

        /** Blocks for the next job; null ends the worker. */
        Object takeWork() throws InterruptedException;

        /** Runs one taken job to completion. */
        void execute(Object work, Worker worker);

        /** Called after each completed job. */
        void maybePrune();

        /** A failure escaped the loop; {@code work} is the job taken in that iteration, if any. */
        void survived(Object work, Throwable failure);

        /** An uncaught crash escaped a worker thread (crash handler). */
        void died(Thread thread, Throwable failure);

        /** Reports a worker failure. */
        void report(String message, Throwable failure);
    }

    /**
     * One worker's private state. {@link #taskError} carries a task's failure out of the task so the
     * pause runs after the task has returned.
     */
    static final class Worker {
        final Function<ColumnTile, TileMesh> mesher;
        Throwable taskError;
        int loopFailures;

        Worker(Function<ColumnTile, TileMesh> mesher) {
            this.mesher = mesher;
        }

        Throwable takeTaskError() {
            Throwable error = taskError;
            taskError = null;
            return error;
        }
    }

    /** Attempts at constructing a worker-local mesher before that worker gives up. */
    private static final int MESHER_ATTEMPTS = 5;
    /** Base pause after a worker-loop failure; doubled per consecutive failure up to the cap. */
    private static final long ERROR_BACKOFF_MILLIS = 100;
    private static final long MAX_LOOP_BACKOFF_MILLIS = 1000;

    private final Host host;
    private final Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory;
    private final ComputeBudget computeBudget;
    private final LongConsumer pauser;
    private final Runnable loopHook;
    /** Close signal — cuts short pauses of the default pauser. */
    private final CountDownLatch closeSignal = new CountDownLatch(1);

    private final long joinMillis;
    private final List<Thread> threads;
    private final AtomicInteger liveWorkers;

    /** {@code parallelism} workers, not yet started (see {@link #start}). */
    LodWorker(
            Host host,
            int parallelism,
            String threadNamePrefix,
            Supplier<? extends Function<ColumnTile, TileMesh>> mesherFactory,
            ComputeBudget computeBudget,
            LongConsumer pauser,
            Runnable loopHook,
            long joinMillis) {
        this.host = host;
        this.mesherFactory = mesherFactory;
        this.computeBudget = computeBudget;
        // The default pause waits on the close latch, so stop wakes paused workers at once.
        this.pauser = pauser != null ? pauser : this::waitForClose;
        this.loopHook = loopHook;
        this.joinMillis = joinMillis;
        List<Thread> created = new ArrayList<>(parallelism);
        for (int i = 0; i < parallelism; i++) {
            Thread thread = new Thread(this::loop, threadNamePrefix + i);
            // Daemon threads do not keep the JVM alive if stop is never called.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler(host::died);
            created.add(thread);
        }
        this.threads = List.copyOf(created);
        // Counts every constructed worker; each loop exit, including mesher failure, decrements it
        // once.
        this.liveWorkers = new AtomicInteger(parallelism);
    }

    void start() {
        for (Thread thread : threads) thread.start();
    }

    int count() {
        return threads.size();
    }

    int live() {
        return liveWorkers.get();
    }

    /** False when some worker falls back to its thread group instead of the host's crash handler. */
    boolean haveUncaughtHandlers() {
        for (Thread thread : threads) {
            // A thread without its own handler reports its group as the handler.
            if (thread.getUncaughtExceptionHandler() instanceof ThreadGroup) return false;
        }
        return true;
    }

    /** Joins every worker: close signal, bounded grace, interrupt, wait again, then report holdouts. */
    boolean stop(BiConsumer<String, Throwable> errorSink) {
        // Released first, so workers paused by the default pauser wake before the joins begin.
        closeSignal.countDown();
        boolean interrupted = false;
        // One deadline governs the whole first pass instead of a full grace per worker.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(joinMillis);
        for (Thread worker : threads) {
            // At least 1 ms, because join(0) would wait forever once the shared deadline has
            // passed.
            interrupted |= join(worker, Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
        }
        // Interrupt all still-live workers at once, before the second bounded wait.
        for (Thread worker : threads) if (worker.isAlive()) worker.interrupt();
        // The second pass gives each worker a full joinMillis after the interrupt.
        for (Thread worker : threads) {
            interrupted |= join(worker, joinMillis);
            if (worker.isAlive()) {
                errorSink.accept("LOD worker " + worker.getName() + " did not stop", null);
            }
        }
        // True if this thread was interrupted while joining. That interrupt status is not restored
        // here.
        return interrupted;
    }

    private void loop() {
        try {
            Function<ColumnTile, TileMesh> mesher = createMesher();
            // Without a mesher the worker exits; the finally still decrements the live count.
            if (mesher == null) return;
            Worker worker = new Worker(mesher);
            while (true) {
                Object work = null;
                try {
                    if (loopHook != null) loopHook.run();
                    work = host.takeWork();
                    if (work == null) return;
                    // A successful take resets the loop backoff.
                    worker.loopFailures = 0;
                    // A null lease is allowed; try-with-resources skips close on null. closed() is
                    // checked after acquiring because acquisition can block across a close, and
                    // returning then drops the taken job.
                    try (ComputeBudget.Lease ignored = acquireCompute()) {
                        if (host.closed()) return;
                        host.execute(work, worker);
                    }
                    // Throttle after a task failure, outside the task.
                    pauseAfter(worker.takeTaskError());
                    host.maybePrune();
                } catch (InterruptedException e) {
                    // The thrown exception cleared the interrupt status, so an open worker just
                    // retries.
                    if (host.closed()) return;
                    // Interrupted while still open: keep working.
                } catch (Throwable error) {
                    // Any other Throwable, Errors included, is survived rather than ending the
                    // worker.
                    survive(work, error, worker);
                }
            }
        } finally {
            liveWorkers.decrementAndGet();
        }
    }

    /** Reports a loop failure (see {@link Host#survived}) and throttles the loop. */
    private void survive(Object work, Throwable error, Worker worker) {
        try {
            host.survived(work, error);
        } catch (Throwable ignored) {
            // A failing sink must not end the worker; the throttle below still applies.
        }
        // After a taken job, only a VirtualMachineError causes a pause.
        if (work != null) {
            pauseAfter(error);
            return;
        }
        // No job taken this iteration: back off exponentially up to the cap.
        long pause = Math.min(MAX_LOOP_BACKOFF_MILLIS, ERROR_BACKOFF_MILLIS << worker.loopFailures);
        if (worker.loopFailures < 4) worker.loopFailures++;
        pauseFor(pause);
    }

    /** Pauses briefly after a {@link VirtualMachineError}; other failures continue immediately. */
    private void pauseAfter(Throwable error) {
        if (!(error instanceof VirtualMachineError)) return;
        pauseFor(ERROR_BACKOFF_MILLIS);
    }

    private void pauseFor(long millis) {
        // No pause once the host is closed.
        if (millis > 0 && !host.closed()) pauser.accept(millis);
    }

    private void waitForClose(long millis) {
        try {
            closeSignal.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt status is restored for the loop to observe.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Constructs the worker-local mesher, retrying only after {@link VirtualMachineError}s. Returns
     * null when it cannot be created; the worker then exits.
     */
    private Function<ColumnTile, TileMesh> createMesher() {
        for (int attempt = 1; ; attempt++) {
            try {
                // A null mesher raises a NullPointerException, which is not a VirtualMachineError,
                // so it is not retried.
                return Objects.requireNonNull(mesherFactory.get(), "mesher factory returned null");
            } catch (Throwable error) {
                host.report(
                        "LOD worker " + Thread.currentThread().getName() + " could not create its mesher", error);
                // Only VirtualMachineErrors are retried, up to five attempts in all, and never
                // after close.
                if (!(error instanceof VirtualMachineError) || attempt >= MESHER_ATTEMPTS || host.closed()) {
                    return null;
                }
                pauseAfter(error);
            }
        }
    }

    /** Acquires a CPU lease, retrying on interruption until the host closes; null without a budget or once closed. */
    private ComputeBudget.Lease acquireCompute() {
        if (computeBudget == null) return null;
        while (!host.closed()) {
            try {
                // An interrupt clears the thread's status, so the retry blocks again until a
                // permit arrives or the host closes.
                return computeBudget.acquire();
            } catch (InterruptedException interrupted) {
                // Retry until acquired or closed.
            }
        }
        // Returned only once closed; the loop then sees closed() and exits.
        return null;
    }

    private static boolean join(Thread thread, long millis) {
        try {
            // join returns normally on timeout as well, so callers check isAlive themselves.
            thread.join(millis);
            return false;
        } catch (InterruptedException interrupted) {
            return true;
        }
    }
}

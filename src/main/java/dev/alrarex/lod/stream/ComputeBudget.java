/*
 * Limits how many threads run LOD compute at once by giving each one a lease on a permit from a
 * fair semaphore, with at most one open lease per thread recorded in a thread-local. Closing a
 * lease returns its permit and clears that record, so the thread may acquire again. await lets a
 * lease holder give its permit back while it blocks on a future and take it again afterwards.
 * executor wraps another executor so that every task runs inside a lease.
 */
package dev.alrarex.lod.stream;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** LOD compute admission over a fair semaphore. */
public final class ComputeBudget {
    private final int limit;
    private final Semaphore permits;

    /**
     * The calling thread's open lease, or null when it holds none; acquire and await both decide
     * by it.
     */
    private final ThreadLocal<Lease> current = new ThreadLocal<>();

    public ComputeBudget(int limit) {
        if (limit < 1) throw new IllegalArgumentException("CPU budget must be positive");
        this.limit = limit;
        this.permits = new Semaphore(limit, true);
    }

    /** Acquires one compute slot for the calling thread. The lease is idempotently closable. */
    public Lease acquire() throws InterruptedException {
        // Rejected before any permit is taken, so a thread never holds two permits.
        if (current.get() != null) throw new IllegalStateException("CPU budget already acquired");
        permits.acquire();
        var lease = new Lease();
        current.set(lease);
        return lease;
    }

    public int active() {
        // Permits out right now; e.g. limit 4 with 1 available gives 3. Permits handed back inside
        // await do not count.
        return limit - permits.availablePermits();
    }

    public int limit() {
        return limit;
    }

    public Executor executor(Executor delegate) {
        Objects.requireNonNull(delegate);
        // The lease is taken on the delegate's thread and closed when the command returns or
        // throws.
        return command -> delegate.execute(() -> {
            try (Lease ignored = acquire()) {
                command.run();
            } catch (InterruptedException interrupted) {
                // Interrupted while waiting for a permit: the flag is restored and the command is
                // rejected without running.
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("Interrupted awaiting the LOD CPU budget", interrupted);
            }
        });
    }

    /** Releases the caller's slot, blocks for the future, then reacquires the slot. */
    public <T> T await(CompletableFuture<T> future, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Lease lease = current.get();
        if (lease == null) return future.get(timeout, unit);
        // held is false only after an earlier await was interrupted, so this thread has no permit
        // to give back.
        if (!lease.held) throw new IllegalStateException("CPU task continued after interruption");

        lease.release();
        boolean interrupted = false;
        try {
            return future.get(timeout, unit);
        } catch (InterruptedException error) {
            interrupted = true;
            throw error;
        } finally {
            // After an interruption the slot is not reacquired; the lease stays released.
            if (!interrupted) {
                // Also runs after a timeout or execution failure, so the caller holds its permit
                // again when that exception reaches it.
                permits.acquire();
                lease.held = true;
            }
        }
    }

    public final class Lease implements AutoCloseable {
        private boolean held = true;

        private Lease() {
        }

        private void release() {
            // The flag makes release idempotent, so closing after an interrupted await returns no
            // extra permit.
            if (held) {
                held = false;
                permits.release();
            }
        }

        @Override
        public void close() {
            release();
            // Clearing the record lets this thread acquire again.
            current.remove();
        }
    }
}

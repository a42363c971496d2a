package dev.alrarex.server;

/**
 * Fixed-delay retry for one task: due when not failing, otherwise once the delay since the last failure
 * has passed. Not synchronized, callers own their state.
 */
final class RetryGate {

    private final long delayNanos;
    private long dueNanos;
    private boolean failing;

    RetryGate(long delayNanos) {
        this.delayNanos = delayNanos;
    }

    boolean due(long nowNanos) {
        // Compared by difference so the check still holds when nanoTime values wrap around.
        return !failing || nowNanos - dueNanos >= 0L;
    }

    /** Schedules the next retry, returns whether this was the first failure since the last success. */
    boolean failed(long nowNanos) {
        boolean first = !failing;
        failing = true;
        // The delay counts from each failure, not from the first one.
        dueNanos = nowNanos + delayNanos;
        return first;
    }

    void succeeded() {
        failing = false;
    }

    boolean failing() {
        return failing;
    }
}

package dev.alrarex.render.vitrail;

/**
 * Exponential backoff after consecutive failures: the first failure holds retries back for one second,
 * each further one doubles the delay, capped at {@link #MAX_DELAY_SECONDS}.
 */
final class HandOverBackoff {
    static final int MAX_DELAY_SECONDS = 60;
    private static final long MAX_DELAY_NANOS =
            MAX_DELAY_SECONDS * 1_000_000_000L;
    static final long FIRST_DELAY_NANOS = 1_000_000_000L;

    private int consecutive;
    private long retryAtNanos;

    boolean blocked(long nowNanos) {
        // Compared by subtraction so the check holds when nanosecond counters wrap. With no
        // failures the stale retry time is ignored.
        return consecutive > 0 && nowNanos - retryAtNanos < 0L;
    }

    /** @return the number of consecutive failures, for the log. */
    int failed(long nowNanos) {
        // the counter is capped so it cannot overflow; the shift stops at six doublings, already past the cap
        consecutive = Math.min(consecutive + 1, 1000);
        // Delays run 1, 2, 4, 8, 16 and 32 s, then 64 s capped to 60 from the seventh failure on.
        long delay = Math.min(MAX_DELAY_NANOS, FIRST_DELAY_NANOS << Math.min(consecutive - 1, 6));
        retryAtNanos = nowNanos + delay;
        return consecutive;
    }

    /** Clears the failure count after a success. */
    void succeeded() {
        // retryAtNanos is left as is, since blocked ignores it while the count is zero.
        consecutive = 0;
    }

    void reset() {
        consecutive = 0;
    }

    int consecutiveFailures() {
        return consecutive;
    }

    /** Nanoseconds until a retry is allowed, for the log. Zero when it is not held back. */
    long remaining(long nowNanos) {
        return blocked(nowNanos) ? retryAtNanos - nowNanos : 0L;
    }
}

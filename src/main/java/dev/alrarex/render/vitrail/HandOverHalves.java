package dev.alrarex.render.vitrail;

/**
 * One {@link HandOverBackoff} for the opaque half and one for the water half, so that failures of one
 * half do not hold back the other.
 *
 * <p>{@link #reset()} clears both.
 */
final class HandOverHalves {
    private final HandOverBackoff opaque = new HandOverBackoff();
    private final HandOverBackoff water = new HandOverBackoff();

    private HandOverBackoff of(boolean opaque) {
        // The parameter shadows the field, hence this.opaque for the field.
        return opaque ? this.opaque : water;
    }

    /**
     * Each call touches only the chosen half's backoff.
     */
    boolean blocked(boolean opaque, long nowNanos) {
        return of(opaque).blocked(nowNanos);
    }

    int failed(boolean opaque, long nowNanos) {
        return of(opaque).failed(nowNanos);
    }

    void succeeded(boolean opaque) {
        of(opaque).succeeded();
    }

    /** Resets both halves. */
    void reset() {
        opaque.reset();
        water.reset();
    }

    /** @return the consecutive failures of one half. */
    int consecutiveFailures(boolean opaque) {
        return of(opaque).consecutiveFailures();
    }

    /** @return the consecutive failures of both halves together. */
    int consecutiveFailures() {
        // This is a sum, so it is nonzero while either half has unbroken failures. Each half's
        // count is capped at 1000.
        return opaque.consecutiveFailures() + water.consecutiveFailures();
    }

    /** Nanoseconds until one half may retry, for the log. Zero when it is not held back. */
    long remaining(boolean opaque, long nowNanos) {
        return of(opaque).remaining(nowNanos);
    }
}

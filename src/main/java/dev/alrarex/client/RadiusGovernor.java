package dev.alrarex.client;

/// Adapts the effective LOD radius to load. Evictions inside the radius while
/// requested tiles are still missing shrink it, down to a configured minimum;
/// sustained calm with the cache below its growth threshold grows it back
/// toward the configured radius. The radius at which load was seen is
/// remembered as a ceiling until the camera has travelled away from there.
final class RadiusGovernor {
    /// Factor applied to the radius on each shrink step.
    static final double SHRINK_FACTOR = 0.90;
    /// Factor applied to the radius on each growth step (at least one chunk more).
    static final double GROW_FACTOR = 1.10;
    /// Growth stays at or below this fraction of the remembered ceiling.
    static final double CEILING_FACTOR = 0.95;
    /// Minimum time after the last change before the radius may shrink again.
    static final long SHRINK_COOLDOWN_NANOS = 2_000_000_000L;
    /// Continuous calm, and time since the last change, required before growing.
    static final long DWELL_NANOS = 10_000_000_000L;
    /// The remembered ceiling is forgotten once the camera has moved more than
    /// this fraction of it away from where it was set.
    static final double CEILING_TRAVEL = 0.25;
    /// Growth requires resident bytes below this fraction of the budget.
    static final double GROW_BELOW = 0.85;

    /// -1: no self-imposed limit.
    private int limit = -1;
    /// Radius at which load was last observed, or -1.
    private int ceiling = -1;
    /// Forgets `ceiling` when the configured radius changes.
    private int configured = -1;
    /// Time of the last change; starts far in the past so the first update is
    /// not held back by a cooldown.
    private long lastChange = Long.MIN_VALUE / 2;
    /// Camera position when `ceiling` was remembered.
    private double overflowX;
    private double overflowZ;
    /// Start of the current calm period; [Long#MIN_VALUE] while not calm.
    private long calmSince = Long.MIN_VALUE;

    /// The radius the selection runs at, never above the configured one.
    int radius(int configuredBlocks) {
        return limit < 0 ? configuredBlocks : Math.min(limit, configuredBlocks);
    }

    boolean limited() {
        return limit >= 0;
    }

    /// Feeds one sample; returns true when the effective radius changed.
    ///
    /// `evictedInside` counts evictions inside the current radius and `missing`
    /// the requested tiles not yet present; both positive means overload.
    boolean update(
            long now,
            double cameraX,
            double cameraZ,
            int configuredBlocks,
            int minimumBlocks,
            int evictedInside,
            int missing,
            long residentBytes,
            long budgetBytes) {
        // A new configured radius forgets the ceiling but keeps `limit`; `radius` still caps the
        // result at the configured value.
        if (configuredBlocks != configured) {
            configured = configuredBlocks;
            ceiling = -1;
        }
        int current = radius(configuredBlocks);
        if (evictedInside > 0 && missing > 0) {
            calmSince = Long.MIN_VALUE;
            if (now - lastChange < SHRINK_COOLDOWN_NANOS) return false;
            // The floor never exceeds the configured radius, even when the minimum is larger.
            int floor = Math.min(minimumBlocks, configuredBlocks);
            // Example: 512 blocks times 0.90 is 460.8, which is 28.8 chunks, rounded to 29, giving
            // 464.
            int smaller = Math.max(floor, roundToChunk(current * SHRINK_FACTOR));
            // Also reached when rounding undoes the step: 16 times 0.90 rounds back to 16.
            if (smaller >= current) return false; // already at the floor
            ceiling = current;
            overflowX = cameraX;
            overflowZ = cameraZ;
            limit = smaller;
            lastChange = now;
            return true;
        }
        // Travel makes the remembered ceiling stale.
        if (ceiling >= 0
                && Math.hypot(cameraX - overflowX, cameraZ - overflowZ)
                > ceiling * CEILING_TRAVEL) ceiling = -1;
        if (limit < 0) return false;
        if (missing > 0 || residentBytes >= budgetBytes * GROW_BELOW) {
            calmSince = Long.MIN_VALUE;
            return false;
        }
        if (calmSince == Long.MIN_VALUE) calmSince = now;
        // Growth needs both 10 s of calm and 10 s since the last change.
        if (now - calmSince < DWELL_NANOS || now - lastChange < DWELL_NANOS) return false;
        int above = ceiling < 0 ? configuredBlocks
                : Math.min(configuredBlocks, roundToChunk(ceiling * CEILING_FACTOR));
        // Example: from 464, growth gives 512 (at least 16 more). A ceiling of 512 caps this at
        // 0.95 times 512, rounded to 480, so the radius grows to 480.
        int larger = Math.min(above,
                Math.max(roundToChunk(current * GROW_FACTOR), current + 16));
        if (larger <= current) return false; // reached the remembered ceiling
        // Reaching the configured radius removes the limit entirely rather than storing it.
        limit = larger >= configuredBlocks ? -1 : larger;
        lastChange = now;
        calmSince = Long.MIN_VALUE;
        return true;
    }

    private static int roundToChunk(double blocks) {
        // Rounds to the nearest multiple of 16; halves round up.
        return (int) Math.round(blocks / 16) * 16;
    }
}

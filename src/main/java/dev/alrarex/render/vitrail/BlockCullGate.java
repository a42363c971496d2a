package dev.alrarex.render.vitrail;

import java.util.Arrays;

/**
 * Decides when block culling may act. The gate holds culling back until the tile store has
 * settled (no drawn key missing for a second, or no more than TRICKLE_UPLOADS uploads a
 * second for ten seconds). An open gate closes again after CLOSE_CUT_TICKS consecutive
 * drain cuts or a burst of new misses.
 */
final class BlockCullGate {
    static final long SETTLE_MILLIS = 1000;
    /** Backstop for a store that keeps trickling uploads and never reaches full coverage. */
    static final long LONG_QUIET_MILLIS = 10_000;
    /** Uploads within one second that still count as quiet. */
    static final int TRICKLE_UPLOADS = 10;
    /** Consecutive drain-cut updates that close an open gate. */
    static final int CLOSE_CUT_TICKS = 5;
    /** Misses beyond the count at opening that close the gate. */
    static final int BURST_MISSING = 64;

    private static final long SETTLE_NANOS = SETTLE_MILLIS * 1_000_000L;
    private static final long LONG_QUIET_NANOS = LONG_QUIET_MILLIS * 1_000_000L;
    private static final long SECOND = 1_000_000_000L;
    private static final long UNSET = Long.MIN_VALUE;

    private final long createdNanos;
    /**
     * One slot more than TRICKLE_UPLOADS, so a full ring can show more than TRICKLE_UPLOADS
     * uploads in one second.
     */
    private final long[] uploads = new long[TRICKLE_UPLOADS + 1];
    private int nextUpload;
    private long uploadCount;
    private boolean open;
    private long coveredSince = UNSET;
    private long quietSince = UNSET;
    private long heldSince;
    private long heldNanos;
    private long firstOpenNanos = UNSET;
    private int opens;
    private int closes;
    private int cutTicks;
    private int missingAtOpen;

    BlockCullGate(long nowNanos) {
        createdNanos = nowNanos;
        heldSince = nowNanos;
        Arrays.fill(uploads, UNSET);
    }

    /** Records an upload in the ring of recent upload times. */
    void uploaded(long nowNanos) {
        uploads[nextUpload] = nowNanos;
        nextUpload = (nextUpload + 1) % uploads.length;
        uploadCount++;
    }

    /**
     * One update with the count of drawn keys still missing and whether the drain was cut.
     * Returns whether the gate opened or closed on this call.
     */
    boolean update(long nowNanos, int missing, boolean drainCut) {
        if (open) {
            // Counts only consecutive cut updates. Any uncut update resets it.
            cutTicks = drainCut ? cutTicks + 1 : 0;
            // Stays open unless cuts reach CLOSE_CUT_TICKS or misses grow past the opening count.
            // For example, opened with 10 missing, it closes at 75.
            if (cutTicks < CLOSE_CUT_TICKS && missing <= missingAtOpen + BURST_MISSING) return false;
            open = false;
            cutTicks = 0;
            closes++;
            heldSince = nowNanos;
            // Both settle timers restart, so reopening needs a fresh full settle period.
            coveredSince = UNSET;
            quietSince = UNSET;
            return true;
        }
        boolean covered = missing == 0 && !drainCut;
        coveredSince = covered ? (coveredSince == UNSET ? nowNanos : coveredSince) : UNSET;
        boolean quiet = !drainCut && !moreUploadsThanTrickle(nowNanos);
        quietSince = quiet ? (quietSince == UNSET ? nowNanos : quietSince) : UNSET;
        // Opens after one second fully covered, or ten seconds quiet even with keys still missing.
        if (coveredSince != UNSET && nowNanos - coveredSince >= SETTLE_NANOS
                || quietSince != UNSET && nowNanos - quietSince >= LONG_QUIET_NANOS) {
            open = true;
            opens++;
            // Negative counts are stored as 0.
            missingAtOpen = Math.max(0, missing);
            // Adds the closed span that just ended. heldMillis adds any span still running.
            heldNanos += nowNanos - heldSince;
            if (firstOpenNanos == UNSET) firstOpenNanos = nowNanos;
            return true;
        }
        return false;
    }

    // The ring holds TRICKLE_UPLOADS + 1 entries, so its oldest entry lying within the last
    // second means more than TRICKLE_UPLOADS uploads in that second.
    private boolean moreUploadsThanTrickle(long nowNanos) {
        // nextUpload is the slot written next, which is the oldest entry once the ring has
        // wrapped.
        long oldest = uploads[nextUpload];
        return oldest != UNSET && nowNanos - oldest < SECOND;
    }

    boolean open() {
        return open;
    }

    long firstOpenMillis() {
        return firstOpenNanos == UNSET ? -1 : (firstOpenNanos - createdNanos) / 1_000_000;
    }

    long heldMillis(long nowNanos) {
        return (heldNanos + (open ? 0 : nowNanos - heldSince)) / 1_000_000;
    }

    int opens() { return opens; }
    int closes() { return closes; }
    long uploadCount() { return uploadCount; }
}

package dev.alrarex.render.vitrail;

import java.util.Arrays;

/**
 * Conservative per-column occlusion test. Columns are walked front to back in distance
 * buckets; columns with a solid top are turned into occluders that raise a horizon over an
 * angular arc, measured from the camera. An occluder only takes effect once its far edge
 * lies, by at least the margin, in front of the bucket being tested. A column is hidden when
 * the horizon is above its steepest possible slope over its whole (widened) arc.
 */
final class BlockHorizon {
    /** Marks an empty entry in the {@code maxTop} and {@code minSolid} arrays. */
    static final int NONE = Integer.MIN_VALUE;

    private static final double EPS = 1e-7;
    private static final double BUCKET = 8.0;

    private final int bins;
    private final double binsPerUnit;
    private final double[] horizon;

    private int[] order = new int[0];
    private int[] bucketStart = new int[0];

    private int[] pendingHead = new int[0], pendingNext = new int[0];
    private double[] pendingSlope = new double[0];
    private int[] pendingFirst = new int[0], pendingLast = new int[0];

    private double cameraY, margin, minOccluderDistance;
    private int pending;
    private double rangeLow, rangeHigh;

    BlockHorizon(final int bins) {
        // The power-of-two size lets "& (bins - 1)" wrap any bin index, negative ones included,
        // onto the horizon array.
        if (bins < 16 || Integer.bitCount(bins) != 1)
            throw new IllegalArgumentException("Bins must be a power of two: " + bins);
        this.bins = bins;
        // Pseudo-angles span [0, 4), so one full turn covers exactly bins bins; with 64 bins, one
        // unit is 16 bins.
        this.binsPerUnit = bins / 4.0; // bins per pseudo-angle unit
        this.horizon = new double[bins];
    }

    /**
     * Walks the columns front to back and returns how many are hidden.
     *
     * @param x0                   x of each column's corner, relative to the camera
     * @param z0                   z of each column's corner, relative to the camera
     * @param size                 each column's side length
     * @param maxTop               each column's highest filled cell, {@link #NONE} for an
     *                             empty column
     * @param minSolid             each column's solid floor used as occluder height,
     *                             {@link #NONE} when the column does not occlude
     * @param cameraY              camera y, relative
     * @param minOccluderDistance  occluders closer than this are skipped entirely
     * @param margin               how far a camera move can possibly shift anything
     * @param hidden               out: whether a column is hidden (parallel to the columns)
     */
    int walk(final double[] x0, final double[] z0, final double[] size, final int[] maxTop,
             final int[] minSolid, final int count, final double cameraY,
             final double minOccluderDistance, final double margin, final boolean[] hidden) {
        return walk(x0, z0, size, maxTop, minSolid, count, cameraY, minOccluderDistance, margin, hidden, 0);
    }

    int walk(final double[] x0, final double[] z0, final double[] size, final int[] maxTop,
             final int[] minSolid, final int count, final double cameraY,
             final double minOccluderDistance, final double margin, final boolean[] hidden,
             final int groupSide) {
        this.cameraY = cameraY;
        this.margin = margin;
        this.minOccluderDistance = minOccluderDistance;
        final int side = Math.max(1, groupSide);

        double maxNear = 0.0;
        final double[] near = new double[count];
        for (int i = 0; i < count; i++) {
            near[i] = nearDistance(x0[i], z0[i], size[i]);
            maxNear = Math.max(maxNear, near[i]);
        }
        // One bucket past the farthest column's index, plus a spare; maxNear 20 gives indices up
        // to 2 and 4 buckets.
        final int buckets = (int) (maxNear / BUCKET) + 2;

        // Counting sort into distance buckets.
        if (this.bucketStart.length < buckets + 1) this.bucketStart = new int[buckets + 1];
        Arrays.fill(this.bucketStart, 0, buckets + 1, 0);
        // Counts go one slot up, so the prefix sum below leaves each bucket's start offset in its
        // own slot.
        for (int i = 0; i < count; i++) this.bucketStart[(int) (near[i] / BUCKET) + 1]++;
        for (int b = 1; b <= buckets; b++) this.bucketStart[b] += this.bucketStart[b - 1];
        if (this.order.length < count) this.order = new int[count];
        // These are write cursors per bucket; bucketStart itself must stay intact as the bucket
        // bounds.
        final int[] fill = Arrays.copyOf(this.bucketStart, buckets);
        for (int i = 0; i < count; i++) this.order[fill[(int) (near[i] / BUCKET)]++] = i;

        Arrays.fill(this.horizon, Double.NEGATIVE_INFINITY);
        if (this.pendingHead.length < buckets + 64) this.pendingHead = new int[buckets + 64];
        Arrays.fill(this.pendingHead, -1);
        this.pending = 0;

        int flushed = 0, hiddenCount = 0;
        final int mask = this.bins - 1;
        for (int bucket = 0; bucket < buckets; bucket++) {
            final double reach = bucket * BUCKET - margin;

            // Occluders whose far bucket lies wholly in front of this bucket (less the
            // margin) take effect now.
            while (flushed < this.pendingHead.length && (flushed + 1) * BUCKET <= reach) {
                for (int p = this.pendingHead[flushed]; p >= 0; p = this.pendingNext[p]) lift(p);
                flushed++;
            }

            for (int k = this.bucketStart[bucket]; k < this.bucketStart[bucket + 1]; k++) {
                final int i = this.order[k];
                hidden[i] = false;
                // Empty columns, and columns the camera might reach within the margin, are neither
                // tested nor used as occluders.
                if (maxTop[i] == NONE || near[i] - margin <= 0.0) continue;

                final double s = size[i], far = farDistance(x0[i], z0[i], s);
                range(x0[i], z0[i], s);
                // The widening is the bin shift that a camera move of up to margin can cause at
                // this distance.
                final double widen = margin / (near[i] - margin) * this.binsPerUnit;
                final double rise = maxTop[i] - (cameraY - margin);
                // The lowest camera sees a column at its steepest: at the near edge if it rises
                // above that camera, otherwise at the far corner.
                final double steepest = rise >= 0.0 ? rise / (near[i] - margin) : rise / (far + margin);
                final int low = (int) Math.floor(this.rangeLow - widen - BlockHorizon.EPS);
                final int high = (int) Math.floor(this.rangeHigh + widen + BlockHorizon.EPS);
                // An arc spanning the whole circle can never be hidden; this check also bounds the
                // loop below.
                boolean isHidden = high - low < this.bins;
                for (int b = low; isHidden && b <= high; b++)
                    if (!(this.horizon[b & mask] > steepest)) isHidden = false;
                if (isHidden) {
                    hidden[i] = true;
                    hiddenCount++;
                } else if (minSolid[i] != NONE) addOccluder(x0[i], z0[i], s, s, minSolid[i]);

                // Neighbouring solid columns within a group also occlude as a merged pair,
                // using the lower of the two solid floors.
                if (minSolid[i] != NONE && ((i % (side * side)) % side) < side - 1 && minSolid[i + 1] != NONE)
                    addOccluder(x0[i], z0[i], 2 * s, s, Math.min(minSolid[i], minSolid[i + 1]));
                // Columns come in groups of side * side, row by row: i + 1 is the x neighbour and
                // i + side the z neighbour, and neither is used on a row or group edge. When side
                // is 1, no merged occluder is ever made.
                if (minSolid[i] != NONE && (i % (side * side)) / side < side - 1 && minSolid[i + side] != NONE)
                    addOccluder(x0[i], z0[i], s, 2 * s, Math.min(minSolid[i], minSolid[i + side]));
            }
        }
        return hiddenCount;
    }

    /** Queues an occluder rectangle; it raises the horizon once the walk has passed its far edge. */
    private void addOccluder(final double x0, final double z0, final double width, final double depth,
                             final int top) {
        final double n = nearDistance(x0, z0, width, depth);
        // This also keeps the divisions below away from zero.
        if (n - this.margin < this.minOccluderDistance || n - this.margin <= 0.0) return;
        final double f = farDistance(x0, z0, width, depth);
        range(x0, z0, width, depth);
        // The arc shrinks inward by the camera shift, so only bins covered from every camera
        // position are raised.
        final double narrow = this.margin / (n - this.margin) * this.binsPerUnit;
        final int first = (int) Math.ceil(this.rangeLow + narrow + BlockHorizon.EPS);
        // Only whole bins count; rangeLow 3.2 and rangeHigh 7.9 give bins 4 to 6.
        final int last = (int) Math.floor(this.rangeHigh - narrow - BlockHorizon.EPS) - 1;
        if (last < first) return; // under one bin even when the camera moves
        // Shallowest slope over the camera's possible motion range.
        final double oRise = top - (this.cameraY + this.margin);
        // The highest camera gives the shallowest slope: at the far corner for a top above it,
        // otherwise at the near edge.
        final double slope = oRise >= 0.0 ? oRise / (f + this.margin) : oRise / (n - this.margin);
        final int bucketOf = (int) ((f + this.margin) / BUCKET);
        if (bucketOf >= this.pendingHead.length) {
            final int old = this.pendingHead.length;
            this.pendingHead = Arrays.copyOf(this.pendingHead, bucketOf + 64);
            Arrays.fill(this.pendingHead, old, this.pendingHead.length, -1);
        }
        if (this.pending == this.pendingNext.length) {
            final int grown = Math.max(256, this.pending * 2);
            this.pendingNext = Arrays.copyOf(this.pendingNext, grown);
            this.pendingSlope = Arrays.copyOf(this.pendingSlope, grown);
            this.pendingFirst = Arrays.copyOf(this.pendingFirst, grown);
            this.pendingLast = Arrays.copyOf(this.pendingLast, grown);
        }
        this.pendingSlope[this.pending] = slope;
        this.pendingFirst[this.pending] = first;
        this.pendingLast[this.pending] = last;
        // This prepends to the bucket's singly linked list, which ends at -1.
        this.pendingNext[this.pending] = this.pendingHead[bucketOf];
        this.pendingHead[bucketOf] = this.pending++;
    }

    private void lift(final int pending) {
        final double slope = this.pendingSlope[pending];
        for (int b = this.pendingFirst[pending]; b <= this.pendingLast[pending]; b++) {
            final int i = b & (this.bins - 1);
            if (this.horizon[i] < slope) this.horizon[i] = slope;
        }
    }

    private void range(final double x0, final double z0, final double s) {
        range(x0, z0, s, s);
    }

    /** Angular bin span of an axis-aligned rectangle as seen from the camera, in unwrapped
     *  bin coordinates. */
    private void range(final double x0, final double z0, final double width, final double depth) {
        final double centre = pseudoAngle(x0 + width / 2.0, z0 + depth / 2.0);
        double low = 0.0, high = 0.0;
        for (int c = 0; c < 4; c++) {
            final double corner = pseudoAngle((c & 1) == 0 ? x0 : x0 + width, (c & 2) == 0 ? z0 : z0 + depth);
            double d = corner - centre;
            // Corners are taken relative to the centre and wrapped into (-2, 2], so a rectangle
            // across the 0/4 seam gets one connected range. That range may be negative or reach
            // past bins.
            if (d > 2.0) d -= 4.0;
            else if (d <= -2.0) d += 4.0;
            low = Math.min(low, d);
            high = Math.max(high, d);
        }
        this.rangeLow = (centre + low) * this.binsPerUnit;
        this.rangeHigh = (centre + high) * this.binsPerUnit;
    }

    /** Monotonic angle substitute over [0, 4) around the camera, without trigonometry. */
    static double pseudoAngle(final double x, final double z) {
        // Each quadrant maps onto [q, q + 1): (1, 0) gives 0, (1, 1) gives 0.5, (0, 1) gives 1,
        // (-1, 0) gives 2 and (0, -1) gives 3.
        if (z >= 0.0) return x >= 0.0 ? z / (x + z) : 1.0 - x / (z - x);
        return x < 0.0 ? 2.0 - z / (-x - z) : 3.0 + x / (x - z);
    }

    /** Distance to the NEAR edge of a square, in relative units. */
    static double nearDistance(final double x0, final double z0, final double size) {
        return nearDistance(x0, z0, size, size);
    }

    static double nearDistance(final double x0, final double z0, final double width, final double depth) {
        // The result is zero on an axis whose span contains the camera.
        final double dx = Math.max(Math.max(x0, -(x0 + width)), 0.0);
        final double dz = Math.max(Math.max(z0, -(z0 + depth)), 0.0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Distance to the FAR corner of a square, in relative units. */
    static double farDistance(final double x0, final double z0, final double size) {
        return farDistance(x0, z0, size, size);
    }

    static double farDistance(final double x0, final double z0, final double width, final double depth) {
        final double dx = Math.max(Math.abs(x0), Math.abs(x0 + width));
        final double dz = Math.max(Math.abs(z0), Math.abs(z0 + depth));
        return Math.sqrt(dx * dx + dz * dz);
    }

}

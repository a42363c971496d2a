package dev.alrarex.lod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Frame-local horizon-buffer occlusion test for top-down terrain LODs.
 *
 * <p>The draw list is walked front to back. Each tile's angular span around the camera is
 * compared against a horizon of maximum slopes per longitude bin; a tile whose steepest
 * possible slope stays below the horizon in every bin it covers is dropped from the
 * returned list. Visible tiles are split into up to 8x8 occluder pieces, queued by far
 * distance in 8-block buckets, and merged into the horizon once the walk has moved past
 * them. Longitude uses a pseudo-angle rather than trig. Culling is disabled while the
 * camera is near or below the terrain.
 */
public final class HorizonCuller {

    /** Longitude buckets over a full turn. */
    public static final int DEFAULT_BINS = 1024;

    /** Default minimum width, in bins, below which occluder pieces are not split further. */
    static final double MIN_PIECE_BINS = 6.0;

    /** Far-distance bucket size, in blocks, for queued occluder pieces. */
    private static final double BUCKET_BLOCKS = 8.0;

    /** Slack when snapping angles to bin boundaries. */
    private static final double ANGLE_EPSILON = 1e-7;

    /** Slack for distance ordering comparisons. */
    private static final double ORDER_TOLERANCE = 1e-6;

    private final int bins;
    private final double binsPerUnit;
    private final double[] horizon;
    private final double minPieceBins;

    /** Scratch for the corner angles of one occluder's pieces (up to 9x9), reused per occluder. */
    private final double[] lattice = new double[81];

    /**
     * Occluder pool grouped by far-distance bucket; one intrusive singly linked list per
     * bucket, freed wholesale by resetting the heads. Parallel arrays, doubled on demand
     * and retained thereafter.
     */
    private int[] bucketHead = new int[2048];
    private int bucketsUsed;
    private int flushed;

    private int[] nextPiece = new int[4096];
    private double[] pieceSlope = new double[4096];
    private int[] pieceBin = new int[4096];
    private int pieces;

    private double cameraX, cameraY, cameraZ;
    private double cameraMargin;
    private double rangeLow, rangeHigh;

    public HorizonCuller() { this(DEFAULT_BINS); }

    public HorizonCuller(final int bins) { this(bins, MIN_PIECE_BINS); }

    /** Allows a custom minimum occluder piece width, in bins. */
    public HorizonCuller(final int bins, final double minPieceBins) {
        // Bin indices are wrapped with a mask of bins - 1, which needs a power of two; e.g. with
        // 1024 bins the mask is 1023 and bin -3 maps to 1021.
        if (bins < 16 || Integer.bitCount(bins) != 1)
            throw new IllegalArgumentException("Bins must be a power of two >= 16: " + bins);
        if (!(minPieceBins > 0.0))
            throw new IllegalArgumentException("Piece width must be positive: " + minPieceBins);
        this.bins = bins;
        // pseudoAngle spans 4 units per turn, so 1024 bins gives 256 bins per unit, i.e. per
        // quarter turn.
        this.binsPerUnit = bins / 4.0;
        this.horizon = new double[bins];
        this.minPieceBins = minPieceBins;
    }

    /**
     * Filters a front-to-back list of surface-drawable tiles, keeping only those not
     * visually underneath a closer tile. Pieces of tiles closer than {@code
     * minOccluderDistance} (blocks) never act as occluders. Below the terrain everything
     * is drawn and nothing is learned.
     *
     * @param occlusion surface-drawable tile's precomputed summary, or {@code null} when
     *                  it has none — null tiles are drawn and occlude nothing
     */
    public Result cull(final List<TileKey> frontToBack, final double cameraX, final double cameraY,
        final double cameraZ, final double minOccluderDistance,
        final Function<TileKey, TileOcclusion> occlusion) {
        return cull(frontToBack, cameraX, cameraY, cameraZ, minOccluderDistance, occlusion, 0.0);
    }

    /**
     * @param cameraMargin blocks of slack around the camera position; terrain reaching
     *                     within this margin of the camera disables the culling
     * @return the visible tiles, the hidden count and triangle totals
     */
    public Result cull(final List<TileKey> frontToBack, final double cameraX, final double cameraY,
        final double cameraZ, final double minOccluderDistance,
        final Function<TileKey, TileOcclusion> occlusion, final double cameraMargin) {
        // The negated test also rejects NaN.
        if (!(cameraMargin >= 0.0)) throw new IllegalArgumentException("Negative camera margin: " + cameraMargin);
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.cameraMargin = cameraMargin;
        // Reads cameraMargin and the camera fields, so it must follow the assignments above. Once
        // false, nothing later in the walk turns culling back on.
        boolean active = cameraAboveTerrain(frontToBack, occlusion);

        // A horizon of negative infinity hides nothing until the first occluder is merged, and any
        // occluder slope raises it.
        Arrays.fill(this.horizon, Double.NEGATIVE_INFINITY);
        // Only buckets used in the previous call can hold stale heads; addPiece resets further
        // heads as they come into use.
        Arrays.fill(this.bucketHead, 0, this.bucketsUsed, -1);
        this.bucketsUsed = this.flushed = this.pieces = 0;

        final List<TileKey> visible = new ArrayList<>(frontToBack.size());
        long visibleTriangles = 0, hiddenTriangles = 0;
        int hidden = 0;
        // Running maximum of near distances; a tile more than ORDER_TOLERANCE nearer than it
        // switches culling off for the rest of the list.
        double lastNear = 0.0;
        for (final TileKey key : frontToBack) {
            final TileOcclusion summary = occlusion.apply(key);
            final long triangles = summary == null ? 0 : summary.triangles();
            final double x0 = key.minBlockX() - cameraX;
            final double z0 = key.minBlockZ() - cameraZ;
            final double size = key.sizeBlocks();
            final double near = nearDistance(x0, z0, size);

            // Out-of-order input breaks the front-to-back assumption: every remaining tile
            // is drawn untested.
            if (near < lastNear - ORDER_TOLERANCE) active = false;
            lastNear = Math.max(lastNear, near);

            // A near distance of 0 means the camera stands over the tile horizontally. Such tiles
            // are always drawn and never become occluders.
            if (!active || summary == null || near <= 0) {
                visible.add(key);
                visibleTriangles += triangles;
                continue;
            }
            // Merge queued occluders that lie entirely nearer than this tile.
            flushUpTo(near - ORDER_TOLERANCE);
            final double far = farDistance(x0, z0, size);
            // Sets rangeLow and rangeHigh, which both hidden() and addOccluder() read for this
            // tile, so it must run before either. The test below widens that span by binsPerUnit *
            // margin / (near - margin) bins per side. For example, margin 2 at near 66 with 256
            // bins per unit adds 8 bins. The test needs near > margin because it divides by the
            // difference.
            measure(x0, z0, size, size);
            // Hidden tiles are dropped; visible ones become occluders for the tiles behind.
            if (near - this.cameraMargin > 0.0
                && hidden(summary.maxTop(), near - this.cameraMargin, far + this.cameraMargin,
                    this.cameraMargin == 0.0 ? 0.0 : this.binsPerUnit * this.cameraMargin / (near - this.cameraMargin))) {
                hidden++;
                hiddenTriangles += triangles;
            } else {
                visible.add(key);
                visibleTriangles += triangles;
                // Only tiles with solid data occlude; the rest are drawn but leave the horizon
                // unchanged.
                if (summary.hasSolidData()) addOccluder(summary, x0, z0, size, minOccluderDistance);
            }
        }
        return new Result(visible, hidden, visibleTriangles, hiddenTriangles, active, this.pieces);
    }

    public record Result(List<TileKey> visible, int hidden, long visibleTriangles,
        long hiddenTriangles, boolean active, int occluderPieces) {}

    /**
     * Checks that the camera is above the terrain at its position and, with a margin, at
     * the points around it.
     */
    private boolean cameraAboveTerrain(final List<TileKey> tiles,
        final Function<TileKey, TileOcclusion> occlusion) {
        // With a margin, the camera is tested at a 3x3 grid of points spaced by the margin and
        // lowered by it. Terrain just beside or just below the camera therefore also disables
        // culling.
        final double[] offsets = this.cameraMargin == 0.0 ? new double[] {0.0}
            : new double[] {-this.cameraMargin, 0.0, this.cameraMargin};
        for (final double ox : offsets)
            for (final double oz : offsets)
                if (!aboveTerrainAt(tiles, occlusion,
                    this.cameraX + ox, this.cameraZ + oz, this.cameraY - this.cameraMargin))
                    return false;
        return true;
    }

    private static boolean aboveTerrainAt(final List<TileKey> tiles,
        final Function<TileKey, TileOcclusion> occlusion,
        final double x, final double z, final double cameraY) {
        // Floor rather than a cast, so negative coordinates map to the block containing them; e.g.
        // -0.5 becomes -1.
        final int bx = (int) Math.floor(x);
        final int bz = (int) Math.floor(z);
        for (final TileKey key : tiles) {
            int localX = bx - key.minBlockX();
            int localZ = bz - key.minBlockZ();
            if (localX < 0 || localZ < 0
                || localX >= key.sizeBlocks() || localZ >= key.sizeBlocks()) continue;
            final TileOcclusion summary = occlusion.apply(key);
            // The first tile covering the point decides. A tile without data cannot show the
            // camera is above ground, so culling is disabled.
            if (summary == null || !summary.hasSolidData()) return false;
            final int top = summary.maxSolidNear(localX >> key.level(), localZ >> key.level());
            // Integer.MIN_VALUE means no solid column there, which counts as above.
            return top == Integer.MIN_VALUE || top <= cameraY;
        }
        return true; // no tile covers this point
    }

    /**
     * A tile is hidden when the horizon lies strictly above its steepest possible slope in
     * every bin of its span, widened by {@code loosen} bins on each side.
     */
    private boolean hidden(final int maxTop, final double near, final double far,
        final double loosen) {
        if (maxTop == Integer.MIN_VALUE) return false; // no terrain to test
        // The camera is taken margin lower, so the tested tile looks as high as it could.
        final double rise = maxTop - (this.cameraY - this.cameraMargin);
        // This is the steepest slope the tile can reach: a positive rise is steepest at the
        // nearest point, a negative one at the farthest. E.g. rise 10 over near 50 gives 0.2; rise
        // -10 over far 100 gives -0.1.
        final double slope = rise >= 0 ? rise / near : rise / far;
        // A span of a full turn or more would wrap onto every bin, so such a tile is always kept.
        if (loosen * 2.0 + this.rangeHigh - this.rangeLow >= this.bins) return false;
        // Both end bins are inclusive, so a partly covered end bin is still tested. lowBin may be
        // negative and is wrapped by the mask.
        final int lowBin = (int) Math.floor(this.rangeLow - loosen - ANGLE_EPSILON);
        final int highBin = (int) Math.floor(this.rangeHigh + loosen + ANGLE_EPSILON);
        final int mask = this.bins - 1;
        for (int b = lowBin; b <= highBin; b++)
            if (!(this.horizon[b & mask] > slope)) return false;
        return true;
    }

    /**
     * Splits the tile into up to 8x8 pieces, halving while the pieces would still span at
     * least {@code minPieceBins} bins, and queues each piece's lowest solid top as an
     * occluder over the bins it fully covers.
     */
    private void addOccluder(final TileOcclusion summary, final double x0, final double z0,
        final double size, final double minDistance) {
        final double range = this.rangeHigh - this.rangeLow;
        int splits = 1;
        while (splits < TileOcclusion.MAX_PIECES && range / (splits * 2) >= this.minPieceBins) splits *= 2;
        final double cellSize = size / splits;
        // The corner lattice is nn by nn, at most 9x9, matching the 81-entry scratch.
        final int nn = splits + 1;

        // Corner angles in bins, unwrapped relative to the tile's first corner so pieces
        // across the pseudo-angle seam stay contiguous.
        final double reference = pseudoAngle(x0, z0);
        for (int stripe = 0; stripe < nn; stripe++)
            for (int cell = 0; cell < nn; cell++) {
                double angle = pseudoAngle(x0 + cell * cellSize, z0 + stripe * cellSize) - reference;
                if (angle > 2.0) angle -= 4.0; else if (angle <= -2.0) angle += 4.0;
                // Values may fall below 0 or past bins; wrapping is left to the mask at merge
                // time.
                this.lattice[stripe * nn + cell] = (reference + angle) * this.binsPerUnit;
            }

        for (int stripe = 0; stripe < splits; stripe++) {
            final double z = z0 + stripe * cellSize;
            final int row = stripe * nn;
            for (int cell = 0; cell < splits; cell++) {
                // Using the lowest solid top keeps the occluder conservative across the whole
                // piece.
                final int top = summary.minSolid(splits, cell, stripe);
                if (top == Integer.MIN_VALUE) continue; // no solid column in this piece
                final double x = x0 + cell * cellSize;
                final double near = nearDistance(x, z, cellSize) - this.cameraMargin;
                // Pieces too close to the camera never occlude.
                if (near < minDistance || near <= 0) continue;
                final int nearRow = row + cell;
                // Only bins lying wholly inside the piece's corner span, shrunk by the angular
                // margin, are covered. E.g. corners spanning 10.3 to 17.8 bins give bins 11
                // through 16.
                final int first = (int) Math.ceil(Math.min(Math.min(this.lattice[nearRow],
                    this.lattice[nearRow + 1]),
                    Math.min(this.lattice[nearRow + nn], this.lattice[nearRow + nn + 1]))
                    + (this.cameraMargin == 0.0 ? 0.0
                    : this.binsPerUnit * this.cameraMargin / near) + ANGLE_EPSILON);
                final int last = (int) Math.floor(Math.max(Math.max(this.lattice[nearRow],
                    this.lattice[nearRow + 1]),
                    Math.max(this.lattice[nearRow + nn], this.lattice[nearRow + nn + 1]))
                    - (this.cameraMargin == 0.0 ? 0.0
                    : this.binsPerUnit * this.cameraMargin / near) - ANGLE_EPSILON) - 1;
                // The piece covers no whole bin and would add nothing.
                if (last < first) continue;
                final double far = farDistance(x, z, cellSize) + this.cameraMargin;
                // The camera is raised by the margin, and the slope is the lowest the piece
                // guarantees: far for a positive rise, near for a negative one. E.g. rise 10 at
                // far 100 gives 0.1.
                final double rise = top - (this.cameraY + this.cameraMargin);
                addPiece(far + this.cameraMargin,
                    rise >= 0 ? rise / far : rise / near,
                    first, last - first + 1);
            }
        }
    }

    private void addPiece(final double far, final double slope, final int firstBin,
        final int binCount) {
        // Bucket k holds pieces with far distance in [8k, 8k + 8); e.g. far 43.5 lands in bucket
        // 5.
        final int bucket = (int) (far / BUCKET_BLOCKS);
        if (bucket >= this.bucketHead.length) {
            final int old = this.bucketHead.length;
            // Grows to at least the needed bucket, otherwise doubling.
            this.bucketHead = Arrays.copyOf(this.bucketHead, Math.max(bucket + 1, old * 2));
            Arrays.fill(this.bucketHead, old, this.bucketHead.length, -1);
        }
        // Reset the heads of buckets newly brought into use.
        if (bucket >= this.bucketsUsed) {
            // Heads past bucketsUsed may be stale from an earlier call, since cull() only resets
            // the used prefix.
            Arrays.fill(this.bucketHead, this.bucketsUsed, bucket + 1, -1);
            this.bucketsUsed = bucket + 1;
        }
        // The four piece arrays always share one length and grow together.
        if (this.pieces == this.pieceSlope.length) {
            final int n = this.pieces * 2;
            this.nextPiece = Arrays.copyOf(this.nextPiece, n);
            this.pieceSlope = Arrays.copyOf(this.pieceSlope, n);
            this.pieceBin = Arrays.copyOf(this.pieceBin, n);
            this.pieceBins = Arrays.copyOf(this.pieceBins, n);
        }
        final int index = this.pieces++;
        this.pieceSlope[index] = slope;
        this.pieceBin[index] = firstBin;
        this.pieceBins[index] = binCount;
        // Pushes onto the front of the bucket's list. Order within a bucket does not matter, since
        // merging takes a maximum.
        this.nextPiece[index] = this.bucketHead[bucket];
        this.bucketHead[bucket] = index;
    }

    private int[] pieceBins = new int[4096];

    private void flushUpTo(final double near) {
        final int mask = this.bins - 1;
        // A bucket is merged once its upper bound is at most near, so all its pieces end nearer
        // than the current tile; e.g. near 40 merges buckets 0 to 4. A piece's far distance is at
        // least the near distance of the tile that queued it, so it always lands in a bucket not
        // yet flushed.
        while (this.flushed < this.bucketsUsed && (this.flushed + 1) * BUCKET_BLOCKS <= near) {
            for (int piece = this.bucketHead[this.flushed]; piece >= 0; piece = this.nextPiece[piece]) {
                final double slope = this.pieceSlope[piece];
                int bin = this.pieceBin[piece];
                final int end = bin + this.pieceBins[piece];
                while (bin < end) {
                    // Horizon bins only ever rise within a call.
                    if (this.horizon[bin & mask] < slope) this.horizon[bin & mask] = slope;
                    bin++;
                }
            }
            this.flushed++;
        }
    }

    /** Computes the bin range a rectangle spans around the angle of its centre. */
    private void measure(final double x0, final double z0, final double dx, final double dz) {
        final double x1 = x0 + dx, z1 = z0 + dz;
        // Corners are unwrapped around the centre into (-2, 2], so a tile straddling the 0/4 seam
        // gets one contiguous range.
        final double centre = pseudoAngle((x0 + x1) * 0.5, (z0 + z1) * 0.5);
        // Starting both at 0 keeps the centre inside the range.
        double lowAngle = 0.0, highAngle = 0.0;
        for (int corner = 0; corner < 4; corner++) {
            double angle = pseudoAngle((corner & 1) == 0 ? x0 : x1,
                (corner & 2) == 0 ? z0 : z1) - centre;
            if (angle > 2.0) angle -= 4.0; else if (angle <= -2.0) angle += 4.0;
            lowAngle = Math.min(lowAngle, angle);
            highAngle = Math.max(highAngle, angle);
        }
        this.rangeLow = (centre + lowAngle) * this.binsPerUnit;
        this.rangeHigh = (centre + highAngle) * this.binsPerUnit;
    }

    /** Piecewise-linear atan substitute in [0, 4): 0 = +x, 1 = +z, 2 = -x, 3 = -z. */
    static double pseudoAngle(final double x, final double z) {
        // Monotonic in the true angle but not linear in it: (1, 1) gives 0.5, (-1, 1) gives 1.5,
        // (-1, -1) gives 2.5 and (1, -1) gives 3.5.
        if (z >= 0) return x >= 0 ? z / (x + z) : 1.0 - x / (z - x);
        return x < 0 ? 2.0 - z / (-x - z) : 3.0 + x / (x - z);
    }

    /** Horizontal distance from the camera to the nearest point of a tile. */
    private static double nearDistance(final double x0, final double z0, final double size) {
        // Offsets are camera-relative, so an axis contributes zero when the camera lies between x0
        // and x0 + size.
        final double dx = Math.max(Math.max(x0, -(x0 + size)), 0.0);
        final double dz = Math.max(Math.max(z0, -(z0 + size)), 0.0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance from the camera to the farthest corner of a tile. */
    private static double farDistance(final double x0, final double z0, final double size) {
        final double dx = Math.max(Math.abs(x0), Math.abs(x0 + size));
        final double dz = Math.max(Math.abs(z0), Math.abs(z0 + size));
        return Math.sqrt(dx * dx + dz * dz);
    }
}

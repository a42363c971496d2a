package dev.alrarex.lod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

/**
 * Selection of terrain LOD tiles from a quadtree around the camera.
 *
 * <p>Tiles beyond the vanilla render distance and within the LOD radius are split while
 * their nearest point is closer than {@code splitFactor} times their size. Resident tiles
 * are returned front to back for drawing, including those outside the frustum only where
 * they are needed for coverage; missing tiles are returned as requests sorted by priority.
 */
public final class LodSelector {

    public static final double DEFAULT_SPLIT_FACTOR = 2.0;

    /** Coarse tiles first, then nearest first within a level, then by x and z. */
    public static final Comparator<Request> PRIORITY = (a, b) -> {
        final TileKey ka = a.key(), kb = b.key();
        // Higher level first.
        if (ka.level() != kb.level()) return Integer.compare(kb.level(), ka.level());
        final int byDistance = Double.compare(a.distance(), b.distance());
        if (byDistance != 0) return byDistance;
        return ka.x() != kb.x() ? Integer.compare(ka.x(), kb.x()) : Integer.compare(ka.z(), kb.z());
    };

    /** Nearest first, then finer level, then by x and z. */
    private static final Comparator<Draw> FRONT_TO_BACK = (a, b) -> {
        final int byDistance = Double.compare(a.distance(), b.distance());
        if (byDistance != 0) return byDistance;
        final TileKey ka = a.key(), kb = b.key();
        if (ka.level() != kb.level()) return Integer.compare(ka.level(), kb.level());
        return ka.x() != kb.x() ? Integer.compare(ka.x(), kb.x()) : Integer.compare(ka.z(), kb.z());
    };

    /**
     * Skipping the near and far planes means no tile is rejected for its depth alone.
     */
    private static final int SIDE_PLANES = 0b00_1111; // left, right, bottom and top; never near/far

    // Per-return coverage bitmask: the parts of a subtree that are drawn or known empty.
    private static final int COVERS_VISIBLE = 1; // geometry the frustum will accept
    private static final int COVERS_ALL = 2;     // every tile, visible or not
    private static final int COVERS_BOTH = COVERS_VISIBLE | COVERS_ALL;

    private static final int FRUSTUM_TEST = 0;
    private static final int FRUSTUM_INSIDE = 1;  // subtree fully inside: no further tests
    private static final int FRUSTUM_OUTSIDE = 2; // subtree outside the frustum

    private double splitFactor;

    // A system property "factor@distance" overrides the configured far detail.
    private static final double FAR_DETAIL_FACTOR;
    private static final double FAR_DETAIL_DISTANCE;
    static {
        // Any parse failure resets the factor to 1, which leaves the override off. An empty factor
        // part, a factor below 1, or NaN also count as 1.
        double factor = 1.0, distance = 0.0;
        final String spec = System.getProperty("alrarex.lodFarDetail", "");
        final int at = spec.indexOf('@');
        if (at > 0) {
            try {
                factor = Double.parseDouble(spec.substring(0, at));
                distance = Double.parseDouble(spec.substring(at + 1));
            } catch (final NumberFormatException e) { factor = 1.0; }
        }
        FAR_DETAIL_FACTOR = factor >= 1.0 ? factor : 1.0;
        FAR_DETAIL_DISTANCE = distance;
    }

    private double farFactor = 1.0;
    private double farDistance;
    /** Frustum padding, in radians, scaled by each box's distance from the camera. */
    private double turnMargin;

    private final int minY, maxY;
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final ArrayList<Draw> draws = new ArrayList<>();
    private final ArrayList<Request> requests = new ArrayList<>();

    // Per-call camera state, read by visit() without re-plumbing it through every level.
    private double cameraX, cameraY, cameraZ, vanillaRadiusSquared, lodRadius;
    private Predicate<TileKey> resident, hole;
    private static final Predicate<TileKey> NO_HOLES = key -> false;
    // Accumulators, drained into the immutable Selection.
    private int visited, culled;
    private int rootLevel = TileKey.MAX_LEVEL;

    public LodSelector(final double splitFactor, final int minY, final int maxY) {
        // The negated test rejects NaN, zero and negatives; infinity is rejected separately.
        if (!(splitFactor > 0) || Double.isInfinite(splitFactor))
            throw new IllegalArgumentException("Split factor must be positive and finite: " + splitFactor);
        if (minY >= maxY) throw new IllegalArgumentException("Empty Y range " + minY + ".." + maxY);
        this.splitFactor = splitFactor;
        this.minY = minY;
        this.maxY = maxY;
    }

    public double splitFactor() { return this.splitFactor; }

    /**
     * Widens frustum tests by this many radians, scaled by each box's distance from the
     * camera, so tiles just outside the view are still treated as visible. 0 restores exact
     * frustum tests.
     */
    public void setTurnMargin(final double radians) {
        // The negated test also rejects NaN.
        if (!(radians >= 0) || radians > 0.5)
            throw new IllegalArgumentException("Turn margin outside 0..0.5: " + radians);
        this.turnMargin = radians;
    }

    /** Root level used by the last selection. */
    public int rootLevel() { return this.rootLevel; }

    /**
     * Configures the far-range detail: beyond {@code distanceBlocks} the split factor is
     * divided by {@code factor}. Factors below 1 or not finite count as 1. The system
     * property override, when set, takes precedence.
     */
    public void setFarDetail(final double factor, final double distanceBlocks) {
        // The override only applies when its factor is above 1; otherwise the arguments are used.
        if (FAR_DETAIL_FACTOR > 1.0) {
            this.farFactor = FAR_DETAIL_FACTOR;
            this.farDistance = FAR_DETAIL_DISTANCE;
            return;
        }
        this.farFactor = factor >= 1.0 && Double.isFinite(factor) ? factor : 1.0;
        this.farDistance = Math.max(0.0, distanceBlocks);
    }

    /**
     * Retargets the split factor. Takes effect next selection. Higher is more detailed (and more
     * tiles).
     */
    public void setSplitFactor(final double splitFactor) {
        if (!(splitFactor > 0) || Double.isInfinite(splitFactor))
            throw new IllegalArgumentException("Split factor must be positive and finite: " + splitFactor);
        this.splitFactor = splitFactor;
    }

    /**
     * @param cameraX, cameraY, cameraZ camera block coordinates
     * @param viewProjection combined projection-view matrix; pass null to skip frustum culling
     * @param vanillaRadiusBlocks tiles entirely within this horizontal distance are not considered
     * @param lodRadiusBlocks tiles whose nearest point is beyond this are not considered
     * @param isResident whether a tile has data
     * @return tiles to draw are returned front-to-back and requests sorted by priority
     */
    public Selection select(
        final double cameraX,
        final double cameraY,
        final double cameraZ,
        final Matrix4fc viewProjection,
        final int vanillaRadiusBlocks,
        final int lodRadiusBlocks,
        final Predicate<TileKey> isResident) {
        return select(cameraX, cameraY, cameraZ, viewProjection, vanillaRadiusBlocks, lodRadiusBlocks, isResident, NO_HOLES);
    }

    /**
     * @param isHole whether a tile is known to be empty: it counts as covered and is never
     *               requested
     */
    public Selection select(
        final double cameraX,
        final double cameraY,
        final double cameraZ,
        final Matrix4fc viewProjection,
        final int vanillaRadiusBlocks,
        final int lodRadiusBlocks,
        final Predicate<TileKey> isResident,
        final Predicate<TileKey> isHole) {
        if (vanillaRadiusBlocks < 0 || lodRadiusBlocks < 0)
            throw new IllegalArgumentException("Negative radius: " + vanillaRadiusBlocks + ", " + lodRadiusBlocks);
        // Recorded before the early return, so rootLevel() reflects this call either way.
        this.rootLevel = TileKey.rootLevel(lodRadiusBlocks);
        // No ring lies between the two radii, so nothing is drawn or requested.
        if (lodRadiusBlocks <= vanillaRadiusBlocks)
            return new Selection(List.of(), List.of(), 0, 0);

        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        // Widened before multiplying, since e.g. 50000 squared overflows int.
        this.vanillaRadiusSquared = (double) vanillaRadiusBlocks * vanillaRadiusBlocks;
        this.lodRadius = lodRadiusBlocks;
        this.resident = isResident;
        this.hole = isHole;
        this.visited = this.culled = 0;
        this.draws.clear();
        this.requests.clear();
        // The finally block drops the predicates, so they are not kept between calls even when one
        // throws.
        try {
            if (viewProjection != null) this.frustum.set(viewProjection, false);
            // Without a matrix every root starts fully inside, and no frustum test runs.
            final int rootFrustum = viewProjection == null ? FRUSTUM_INSIDE : FRUSTUM_TEST;

            // E.g. level 9 roots are 32768 blocks wide.
            final double rootSize = TileKey.CELLS_PER_SIDE << this.rootLevel;
            // Floor division picks the root containing negative coordinates too. The roots
            // together cover the square of half-width lodRadius around the camera.
            final int rootMinX = (int) Math.floor((cameraX - lodRadiusBlocks) / rootSize);
            final int rootMaxX = (int) Math.floor((cameraX + lodRadiusBlocks) / rootSize);
            final int rootMinZ = (int) Math.floor((cameraZ - lodRadiusBlocks) / rootSize);
            final int rootMaxZ = (int) Math.floor((cameraZ + lodRadiusBlocks) / rootSize);
            for (int z = rootMinZ; z <= rootMaxZ; z++)
                for (int x = rootMinX; x <= rootMaxX; x++)
                    visit(new TileKey(this.rootLevel, x, z), rootFrustum);

            // Traversal emits tiles in quadtree order; the returned draw list must be nearest
            // first.
            this.draws.sort(FRONT_TO_BACK);
            this.requests.sort(PRIORITY);
            final List<TileKey> draw = new ArrayList<>(this.draws.size());
            for (final var d : draws)
                draw.add(d.key());
            // Requests are copied because the field list is cleared on the next call.
            return new Selection(Collections.unmodifiableList(draw),
                Collections.unmodifiableList(new ArrayList<>(this.requests)),
                this.visited, this.culled);
        } finally {
            this.resident = null;
            this.hole = null;
        }
    }

    /**
     * @return coverage bits (COVERS_*): COVERS_VISIBLE when every visible part of the tile is
     * drawn or known empty, COVERS_ALL when every part is resident or known empty
     */
    private int visit(final TileKey key, int frustumVisibility) {
        ++this.visited;
        final double size = key.sizeBlocks();
        final double minX = key.minBlockX();
        final double minZ = key.minBlockZ();
        final double maxX = minX + size;
        final double maxZ = minZ + size;
        // Nearest horizontal distance from the camera to the tile.
        double clampedDx = Math.max(Math.max(minX - this.cameraX, this.cameraX - maxX), 0);
        double clampedDz = Math.max(Math.max(minZ - this.cameraZ, this.cameraZ - maxZ), 0);
        final double distanceXZ = Math.sqrt(clampedDx * clampedDx + clampedDz * clampedDz);
        // Out of range counts as covered, so a parent never draws itself to fill a gap out here.
        if (distanceXZ >= this.lodRadius) return COVERS_BOTH;
        // Farthest corner: tiles entirely inside the vanilla radius are left to vanilla.
        clampedDx = Math.max(this.cameraX - minX, maxX - this.cameraX);
        clampedDz = Math.max(this.cameraZ - minZ, maxZ - this.cameraZ);
        // clampedDx and clampedDz now hold the farthest extents, which the frustum padding below
        // reuses.
        if (clampedDx * clampedDx + clampedDz * clampedDz <= this.vanillaRadiusSquared) return COVERS_BOTH;

        if (frustumVisibility == FRUSTUM_TEST) {
            double pad = 0;
            if (this.turnMargin > 0) {
                final double clampedDy = Math.max(Math.abs(this.minY - this.cameraY), Math.abs(this.maxY - this.cameraY));
                // Grow the box by the turn margin scaled by its farthest extent from the camera.
                pad = this.turnMargin * Math.sqrt(clampedDx * clampedDx + clampedDz * clampedDz + clampedDy * clampedDy);
            }
            // Box corners are camera-relative, so viewProjection must map camera-relative
            // positions.
            final int result = this.frustum.intersectAab(
                (float) (minX - this.cameraX - pad),
                (float) (this.minY - this.cameraY - pad),
                (float) (minZ - this.cameraZ - pad),
                (float) (maxX - this.cameraX + pad),
                (float) (this.maxY - this.cameraY + pad),
                (float) (maxZ - this.cameraZ + pad),
                SIDE_PLANES);
            // INSIDE spares every descendant from testing; INTERSECT keeps testing; any other
            // result names a rejecting plane.
            if (result == FrustumIntersection.INSIDE) {
                frustumVisibility = FRUSTUM_INSIDE;
            } else if (result != FrustumIntersection.INTERSECT) {
                // Outside a side plane: the whole subtree is out of view.
                frustumVisibility = FRUSTUM_OUTSIDE;
                ++this.culled;
            }
        }

        final boolean visible = frustumVisibility != FRUSTUM_OUTSIDE;
        // Beyond farDistance the split factor is reduced by farFactor.
        final double split = this.farFactor > 1.0 && distanceXZ >= this.farDistance
            ? this.splitFactor / this.farFactor : this.splitFactor;
        // Level 0 never splits. E.g. a 512-block tile with factor 2 splits while its nearest point
        // is within 1024 blocks.
        if (key.level() > 0 && distanceXZ < split * size) {
            // Children's draws are appended past this mark, so they can be discarded if this tile
            // draws instead.
            final int drawsMark = this.draws.size();

            // This node keeps a coverage bit only if all four children have it.
            int coverage = COVERS_BOTH;
            for (int i = 0; i < 4; i++)
                coverage &= visit(key.child(i), frustumVisibility);
            if (coverage == COVERS_BOTH) return coverage;

            final boolean residentSelf = this.resident.test(key);
            // Children leave visible gaps: draw this tile in their place.
            if ((coverage & COVERS_VISIBLE) == 0 && residentSelf) {
                this.draws.subList(drawsMark, this.draws.size()).clear();
                this.draws.add(new Draw(key, distanceXZ));
                coverage |= COVERS_VISIBLE;
            }
            // A resident parent marks the subtree fully resident. Otherwise the parent itself is
            // requested, unless it is known to be empty.
            if ((coverage & COVERS_ALL) == 0) {
                if (residentSelf)
                    coverage |= COVERS_ALL;
                else if (!this.hole.test(key))
                    this.requests.add(new Request(key, distanceXZ, visible));
            }
            return coverage;
        }

        if (this.resident.test(key)) {
            // A resident tile out of view is not drawn but still counts as covered, so its parent
            // neither draws nor fetches for it.
            if (visible) this.draws.add(new Draw(key, distanceXZ));
            return COVERS_BOTH;
        }
        // Known empty tile: it counts as covered and is never requested.
        if (this.hole.test(key)) return COVERS_BOTH;
        this.requests.add(new Request(key, distanceXZ, visible));
        // A missing tile in view leaves a visible gap, so the parent may draw itself; out of view
        // it lacks only residency.
        return visible ? 0 : COVERS_VISIBLE;
    }

    /** A tile to draw and how far it is (blocks). */
    private record Draw(TileKey key, double distance) {}

    /** A tile needing residency: its distance, and whether it falls in view. */
    public record Request(TileKey key, double distance, boolean visible) {}

    /** Tiles to draw front to back, missing tiles in priority order, and visit statistics. */
    public record Selection(List<TileKey> draw, List<Request> missing, int visitedTiles, int culledTiles) {}
}

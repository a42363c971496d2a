package dev.alrarex.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * When the installed selection may still be drawn and when it must be replaced.
 *
 * <p>A selection is made with its frustum widened by {@link #turnMarginRadians}, so it serves
 * the camera until the view has turned or widened by more than that margin, or the camera has
 * moved {@link #MAX_SHIFT_BLOCKS}. A background refresh is due well before that: after a smaller
 * move or turn, a new radius, clearance or split, or a residency change.
 */
final class SelectionReuse {
    /** The frustum padding a reusable selection is made with. */
    static final double TURN_MARGIN_RADIANS = 0.15;
    /** How far the camera may move before the installed selection must be replaced. */
    static final double MAX_SHIFT_BLOCKS = 16.0;
    /** How far the camera may move before a background refresh is due. */
    static final double REFRESH_SHIFT_BLOCKS = 2.0;
    /** Residency changes ask for a refresh at most this often. */
    static final long RESIDENCY_REFRESH_NANOS = 50_000_000L;

    private final boolean reuseAllowed;
    private boolean installed;
    private long installedNanos;
    private double x, y, z;
    private final Matrix4f viewRotation = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private int clearance, radius;
    private double split;
    private long residencyVersion;

    SelectionReuse(boolean reuseAllowed) {
        this.reuseAllowed = reuseAllowed;
    }

    /** The frustum padding selections are made with; 0 when every frame selects anew. */
    double turnMarginRadians() {
        return reuseAllowed ? TURN_MARGIN_RADIANS : 0.0;
    }

    /** Whether the camera left what the installed selection can serve. */
    boolean mustReselect(double x, double y, double z, Matrix4fc viewRotation, Matrix4fc projection) {
        if (!reuseAllowed || !installed) return true;
        return shift(x, y, z) > MAX_SHIFT_BLOCKS
                || turned(viewRotation) + widened(projection) > TURN_MARGIN_RADIANS;
    }

    /** Whether a background refresh of the installed selection is due. */
    boolean wantsRefresh(long frame, long nanos, double x, double y, double z, Matrix4fc viewRotation,
                         Matrix4fc projection, int clearance, int radius, double split, long residencyVersion) {
        if (!installed) return true;
        if (clearance != this.clearance || radius != this.radius || split != this.split) return true;
        if (shift(x, y, z) > REFRESH_SHIFT_BLOCKS || !projection.equals(this.projection)
                || turned(viewRotation) > TURN_MARGIN_RADIANS / 4) {
            return true;
        }
        return residencyVersion != this.residencyVersion && nanos - installedNanos >= RESIDENCY_REFRESH_NANOS;
    }

    /** Records the camera and settings of the selection just installed. */
    void selected(long frame, long nanos, double x, double y, double z, Matrix4fc viewRotation,
                  Matrix4fc projection, int clearance, int radius, double split, long residencyVersion) {
        installed = true;
        installedNanos = nanos;
        this.x = x;
        this.y = y;
        this.z = z;
        this.viewRotation.set(viewRotation);
        this.projection.set(projection);
        this.clearance = clearance;
        this.radius = radius;
        this.split = split;
        this.residencyVersion = residencyVersion;
    }

    private double shift(double x, double y, double z) {
        double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The angle between the installed view direction and this one. */
    private double turned(Matrix4fc viewRotation) {
        Vector3f now = viewRotation.positiveZ(new Vector3f());
        Vector3f then = this.viewRotation.positiveZ(new Vector3f());
        return now.angle(then);
    }

    /** How much wider this projection sees than the installed one, on its wider axis. */
    private double widened(Matrix4fc projection) {
        double horizontal = Math.atan(1.0 / Math.abs(projection.m00())) - Math.atan(1.0 / Math.abs(this.projection.m00()));
        double vertical = Math.atan(1.0 / Math.abs(projection.m11())) - Math.atan(1.0 / Math.abs(this.projection.m11()));
        return Math.max(0.0, Math.max(horizontal, vertical));
    }
}

/*
 * Builds view-projection matrices whose depth row maps the LoD near and far planes in place of the
 * level's own, while the x and y terms stay unchanged.
 */
package dev.alrarex.render.metal;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Rewrites a projection's depth mapping for the LoD near/far range. */
public final class LodProjection {
    private LodProjection() {
    }

    public static Matrix4f withDepthRange(final Matrix4fc projection, final float near, final float far,
            final Matrix4f dest) {
        // The negated form also rejects NaN for near or far.
        if (!(near > 0f && far > near)) {
            throw new IllegalArgumentException("Bad LOD depth range " + near + ".." + far);
        }

        // For a perspective projection with m23 = -1 and m33 = 0, depth = (a*z + b) / -z, which is
        // 1 at z = -near and 0 at z = -far; for example, near 16 and far 4096 give a ≈ 0.0039 and
        // b ≈ 16.06.
        final float a = near / (far - near);
        final float b = far * near / (far - near);
        dest.set(projection);
        dest.m02(-a * projection.m03());
        dest.m12(-a * projection.m13());
        dest.m22(-a * projection.m23());
        dest.m32(-a * projection.m33() + b);
        return dest;
    }

    public static Matrix4f viewProjection(final Matrix4fc projection, final Matrix4fc view,
            final float near, final float far, final Matrix4f dest) {
        return withDepthRange(projection, near, far, dest).mul(view);
    }
}

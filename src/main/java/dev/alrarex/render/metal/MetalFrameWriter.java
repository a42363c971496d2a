/*
 * Serialises a LodFrame into the native uniform struct and into draw records, at the byte offsets
 * defined in MetalAbi. uniforms fills one whole uniform block; draw writes one 16-byte record at a
 * given index of a draw list.
 */
package dev.alrarex.render.metal;

import dev.alrarex.render.LodFrame;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.joml.Matrix4f;

/** Writes frame uniforms and draw records into native memory. */
final class MetalFrameWriter {
    /**
     * A constant ambient term written into every uniform block.
     */
    static final float AMBIENT = 0.55f;

    private MetalFrameWriter() {
    }

    /**
     * matrix and scratch are working buffers supplied by the caller and are overwritten; scratch
     * needs room for at least 16 floats.
     */
    static void uniforms(final MemorySegment u, final LodFrame f, final int samples,
            final boolean slopePrefilter, final Matrix4f matrix, final float[] scratch) {
        // The view-projection uses the LoD near and far range, not the level's own, and JOML
        // flattens it column-major into scratch.
        LodProjection.viewProjection(f.projection(), f.view(), f.lodNear(), f.lodFar(),
                matrix).get(scratch);
        MemorySegment.copy(scratch, 0, u, ValueLayout.JAVA_FLOAT, MetalAbi.U_VIEW_PROJECTION, 16);
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR, f.fogColor().x());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 4L, f.fogColor().y());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 8L, f.fogColor().z());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 12L, f.fogColor().w());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION, f.sunDirection().x());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION + 4L, f.sunDirection().y());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION + 8L, f.sunDirection().z());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_MIN_LIGHT, f.minLight());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_START, f.fogStart());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_END, f.fogEnd());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SKY_BRIGHTNESS, f.skyBrightness());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_AMBIENT, AMBIENT);
        // Focal length in pixels is half the viewport height times m11, the projection's vertical
        // scale; for example, height 1080 with m11 = 1.732 gives about 935.
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOCAL_PIXELS, f.height() * 0.5f * f.projection().m11());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FLIP_Y, 1.0f);
        u.set(ValueLayout.JAVA_INT, MetalAbi.U_SAMPLE_COUNT, samples);
        // Slope prefilter sets bit value 1 and nether faces sets 2, so both together give 3.
        u.set(ValueLayout.JAVA_INT, MetalAbi.U_SHADING_FLAGS,
                (slopePrefilter ? MetalAbi.SHADING_SLOPE_PREFILTER : 0)
                        | (f.netherFaces() ? MetalAbi.SHADING_NETHER_FACES : 0));
    }

    static void draw(final MemorySegment list, final int index, final int originX, final int originY,
            final int originZ, final int mesh, final LodFrame f) {
        // Camera-relative origin as three floats, followed by the mesh slot.
        final long offset = (long) index * MetalAbi.DRAW_BYTES;
        // Subtracting in double before narrowing keeps precision far from the world origin; for
        // example, a tile at 100000 with the camera at 99990.5 stores 9.5.
        list.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN,
                (float) (originX - f.cameraX()));
        list.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN + 4L,
                (float) (originY - f.cameraY()));
        list.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN + 8L,
                (float) (originZ - f.cameraZ()));
        list.set(ValueLayout.JAVA_INT, offset + MetalAbi.D_MESH, mesh);
    }
}

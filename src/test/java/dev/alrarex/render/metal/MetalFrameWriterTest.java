/*
 * Checks LodProjection and MetalFrameWriter against the MetalAbi layout. The LOD projection must
 * map the LOD near distance to depth 1 and the far distance to 0. The uniform block written for a
 * frame must hold the expected floats and ints at the ABI offsets. Each per-tile draw record must
 * store its origin relative to the camera together with the mesh id.
 */
package dev.alrarex.render.metal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.alrarex.render.LodFrame;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class MetalFrameWriterTest {
    /**
     * A perspective projection with a 1.2 rad field of view, 16:9 aspect, near plane 0.05 and far
     * plane 1000.
     */
    private static final Matrix4f PROJECTION = new Matrix4f().perspective(1.2f, 16 / 9f, 0.05f, 1000);

    @Test
    void theLodProjectionMapsTheLodNearToDepthOneAndItsFarToZero() {
        // Depth is reversed: the near distance 16 must map to depth 1 and the far distance 4096 to
        // depth 0.
        Matrix4f lod = LodProjection.withDepthRange(PROJECTION, 16, 4096, new Matrix4f());

        Vector4f near = lod.transform(new Vector4f(3, 2, -16, 1));
        Vector4f far = lod.transform(new Vector4f(3, 2, -4096, 1));
        assertEquals(1, near.z / near.w, 1e-5);
        assertEquals(0, far.z / far.w, 1e-5);
        // Only depth changes, so x must match the plain projection.
        assertEquals(PROJECTION.transform(new Vector4f(3, 2, -16, 1)).x, near.x, 1e-5);
        // Each range must be rejected: a near distance of 0, equal near and far, and a NaN near
        // distance.
        for (float[] range : new float[][] {{0, 10}, {16, 16}, {Float.NaN, 10}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> LodProjection.withDepthRange(PROJECTION, range[0], range[1], new Matrix4f()));
        }
    }

    @Test
    void theFrameBlockAndDrawRecordsFollowTheAbiLayout() {
        Matrix4f view = new Matrix4f().rotateY(0.3f);
        LodFrame frame = new LodFrame(7, 1_000_000.0, 70.0, -999_990.5, view, PROJECTION, 1280, 1080, 16, 4096,
                256, 4096, new Vector4f(0.1f, 0.2f, 0.3f, 1), 300, 4000, new Vector3f(0, 1, 0), 0.8f, 0.05f, true);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment block = arena.allocate(MetalAbi.UNIFORMS_BYTES, 16);
            MetalFrameWriter.uniforms(block, frame, 4, true, new Matrix4f(), new float[16]);

            // The view-projection matrix is 16 floats, which is 64 bytes at U_VIEW_PROJECTION.
            assertArrayEquals(LodProjection.viewProjection(PROJECTION, view, 16, 4096, new Matrix4f()).get(new float[16]),
                    block.asSlice(MetalAbi.U_VIEW_PROJECTION, 64).toArray(ValueLayout.JAVA_FLOAT));
            // All floats from U_FOG_COLOR up to U_SAMPLE_COUNT. The value 540 * m11 uses 540, half
            // of the frame's 1080.
            assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 1, 0, 1, 0, 0.05f, 300, 4000, 0.8f, MetalFrameWriter.AMBIENT,
                            540 * PROJECTION.m11(), 1},
                    block.asSlice(MetalAbi.U_FOG_COLOR, MetalAbi.U_SAMPLE_COUNT - MetalAbi.U_FOG_COLOR).toArray(ValueLayout.JAVA_FLOAT));
            assertEquals(4, block.get(ValueLayout.JAVA_INT, MetalAbi.U_SAMPLE_COUNT));
            assertEquals(MetalAbi.SHADING_SLOPE_PREFILTER | MetalAbi.SHADING_NETHER_FACES,
                    block.get(ValueLayout.JAVA_INT, MetalAbi.U_SHADING_FLAGS));

            MemorySegment draws = arena.allocate(2L * MetalAbi.DRAW_BYTES, 16);
            // Writes the second record, at index 1, so record offsets must include DRAW_BYTES. The
            // origin relative to the camera at (1 000 000.0, 70.0, -999 990.5) is (1 000 000 - 1
            // 000 000, 64 - 70, -1 000 000 + 999 990.5), which is (0, -6, -9.5).
            MetalFrameWriter.draw(draws, 1, 1_000_000, 64, -1_000_000, 42, frame);
            assertArrayEquals(new float[] {0, -6, -9.5f},
                    draws.asSlice(MetalAbi.DRAW_BYTES + MetalAbi.D_ORIGIN, 12).toArray(ValueLayout.JAVA_FLOAT));
            assertEquals(42, draws.get(ValueLayout.JAVA_INT, MetalAbi.DRAW_BYTES + MetalAbi.D_MESH));
        }
    }
}

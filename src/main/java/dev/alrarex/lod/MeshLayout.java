package dev.alrarex.lod;

import java.nio.ByteBuffer;

/**
 * The CPU side of the LOD vertex format.
 *
 * <p>Every vertex is {@link #STRIDE} bytes:
 * <pre>
 *   bytes  0-5   x, y, z          unsigned 16-bit each
 *   bytes  6-7   light            low byte of the light value, widened to 16 bits
 *   bytes  8-11  colour           R, G, B, A
 *   byte  12     material
 *   byte  13     normal           one of the NORMAL_* ids
 *   bytes 14-15  padding          zero
 * </pre>
 */
public final class MeshLayout {

        /** Bytes per vertex. */
        public static final int STRIDE = 16;
        // Byte offsets inside one vertex.
        public static final int POSITION_OFFSET = 0;
        public static final int META_OFFSET = 6;
        public static final int COLOR_OFFSET = 8;
        public static final int MATERIAL_OFFSET = 12;
        public static final int NORMAL_OFFSET = 13;
        /** Bytes per index. */
        public static final int INDEX_BYTES = 4;

        // Largest vertex coordinate: positions are unsigned 16-bit.
        public static final int MAX_COORDINATE = 0xFFFF;

        // Face normal IDs written to the normal byte.
        public static final byte NORMAL_DOWN = 0;
        public static final byte NORMAL_UP = 1;
        public static final byte NORMAL_NORTH = 2;
        public static final byte NORMAL_SOUTH = 3;
        public static final byte NORMAL_WEST = 4;
        public static final byte NORMAL_EAST = 5;

        private MeshLayout() {
        }

        /**
         * Write one vertex.
         *
         * @param light         light value; only its low byte is stored
         * @param argb          colour, stored as R, G, B, A
         * @param material      material byte
         * @param normal        face normal (NORMAL_DOWN / NORMAL_UP / NORMAL_NORTH / etc.)
         * @throws IllegalArgumentException if a coordinate is outside 0..65535
         */
        public static void put(ByteBuffer buf, int x, int y, int z, int light, int argb, int material, int normal) {
                // OR-ing the three values gives a negative result exactly when any of them is
                // negative, so one test covers every sign bit.
                if ((x | y | z) < 0 || x > MAX_COORDINATE || y > MAX_COORDINATE || z > MAX_COORDINATE) {
                        throw new IllegalArgumentException(
                                "Vertex outside u16 range: " + x + ", " + y + ", " + z);
                }

                // These are relative puts: the buffer's byte order applies and its position
                // advances 16 bytes in all. With fewer than 16 bytes remaining, a
                // BufferOverflowException is thrown after part of the vertex is already written.
                buf.putShort((short) x);                // bytes 0-1
                buf.putShort((short) y);                // bytes 2-3
                buf.putShort((short) z);                // bytes 4-5
                // Only the low byte survives: a light of 300 is stored as 44.
                buf.putShort((short) (light & 0xFF));   // bytes 6-7
                // The ARGB input is reordered so memory holds R, G, B, then A.
                buf.put((byte) (argb >>> 16));          // byte 8 red
                buf.put((byte) (argb >>> 8));           // byte 9 green
                buf.put((byte) argb);                   // byte 10 blue
                buf.put((byte) (argb >>> 24));          // byte 11 alpha
                buf.put((byte) material);               // byte 12
                buf.put((byte) normal);                 // byte 13
                buf.putShort((short) 0);                // bytes 14-15 padding
        }
}

package dev.alrarex.render.vitrail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Rebases tile-relative vertices onto the 32768-block region containing the tile. */
final class SectionRegions {

    static final int REGION_BLOCKS = 32768;

    private SectionRegions() {}

    /** The region origin a tile origin lies in; floor division keeps negative
     *  coordinates in the right region. */
    static int regionOrigin(int tileOriginX) {
        // E.g. -1 maps to -32768 and 40000 to 32768; plain division would put -1 in region 0.
        return Math.floorDiv(tileOriginX, REGION_BLOCKS) * REGION_BLOCKS;
    }

    /** Copies the 16-byte vertices into {@code out} shifted by the tile's offset inside
     *  its region. Returns false for a negative offset or when any shifted coordinate
     *  no longer fits in an unsigned short. */
    static boolean rebase(ByteBuffer vertices, int tileOffsetX, int tileOffsetZ, ByteBuffer out) {
        if (tileOffsetX < 0 || tileOffsetZ < 0) return false;
        var v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // out is cleared and set little-endian before copying. A false return from the loop leaves
        // it partly shifted and not flipped.
        out.clear().order(ByteOrder.LITTLE_ENDIAN);
        int size = v.limit();
        if (size % 16 != 0 || out.capacity() < size) {
            throw new IllegalArgumentException("Bad vertex buffer or target: " + size + " / " + out.capacity());
        }
        // Rewinding the duplicate copies every vertex whatever the source position was.
        out.put(v.position(0));
        for (int at = 0; at < size; at += 16) {
            // Only x (offset 0) and z (offset 4) are shifted; y and the other bytes are copied
            // unchanged.
            int x = Short.toUnsignedInt(out.getShort(at)) + tileOffsetX;
            int z = Short.toUnsignedInt(out.getShort(at + 4)) + tileOffsetZ;
            // E.g. 65000 plus an offset of 600 gives 65600, past 0xFFFF.
            if (x > 0xFFFF || z > 0xFFFF) return false;
            out.putShort(at, (short) x);
            out.putShort(at + 4, (short) z);
        }
        out.flip();
        return true;
    }
}

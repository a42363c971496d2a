package dev.alrarex.render.vitrail;

import dev.alrarex.lod.TileMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A tile mesh's footprint and bottom-face extent, each decoded once per mesh rather
 * than once per face group.
 */
record MeshBounds(int minX, int maxX, int minZ, int maxZ, int maxDownY) {

    /**
     * The footprint spans opaque and water vertices, with x at offset 0 and z at offset 4. With no
     * vertices at all, min is origin plus 0xFFFF and max is the origin, an inverted box.
     */
    static MeshBounds of(TileMesh mesh) {
        return new MeshBounds(
                mesh.originX() + Math.min(minCoordinate(mesh.opaqueVertices(), 0),
                        minCoordinate(mesh.waterVertices(), 0)),
                mesh.originX() + Math.max(maxCoordinate(mesh.opaqueVertices(), 0),
                        maxCoordinate(mesh.waterVertices(), 0)),
                mesh.originZ() + Math.min(minCoordinate(mesh.opaqueVertices(), 4),
                        minCoordinate(mesh.waterVertices(), 4)),
                mesh.originZ() + Math.max(maxCoordinate(mesh.opaqueVertices(), 4),
                        maxCoordinate(mesh.waterVertices(), 4)),
                maxDownY(mesh));
    }

    /** Whether a face group is hidden from the camera. Group 5 (bottoms) is judged by
     *  {@code FaceGroups.bottomsHidden} against the highest bottom face; the others by
     *  {@code FaceGroups.hidden} against this mesh's footprint. */
    boolean groupHidden(int group, double cameraX, double cameraY, double cameraZ) {
        return group == FaceGroups.BOTTOMS
                ? FaceGroups.bottomsHidden(cameraY, maxDownY)
                : FaceGroups.hidden(group, cameraX, cameraZ, minX, maxX, minZ, maxZ);
    }

    /** The highest Y of a downward-facing opaque vertex (face byte 0 at offset 13), or
     *  {@code Integer.MIN_VALUE} when the tile has none. */
    static int maxDownY(TileMesh mesh) {
        // Order is set on a duplicate, so the mesh buffer's own position and order are left alone.
        var v = mesh.opaqueVertices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int max = Integer.MIN_VALUE;
        // Only whole 16-byte vertices are read; trailing bytes are ignored.
        for (int at = 0; at + 16 <= v.limit(); at += 16) {
            if (v.get(at + 13) == 0) {
                // Y is the unsigned short at offset 2, e.g. originY 64 and stored 16 give 80.
                max = Math.max(max, mesh.originY() + Short.toUnsignedInt(v.getShort(at + 2)));
            }
        }
        return max;
    }

    /** Least unsigned coordinate at {@code offset} across the 16-byte vertices. */
    static int minCoordinate(ByteBuffer vertices, int offset) {
        var v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int min = 0xFFFF;
        // Reads use absolute indexes, so the duplicate's position does not matter.
        for (int at = offset; at < v.limit(); at += 16) min = Math.min(min, Short.toUnsignedInt(v.getShort(at)));
        return min;
    }

    /** Greatest coordinate; see {@link #minCoordinate}. */
    static int maxCoordinate(ByteBuffer vertices, int offset) {
        var v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int max = 0;
        for (int at = offset; at < v.limit(); at += 16) max = Math.max(max, Short.toUnsignedInt(v.getShort(at)));
        return max;
    }
}

package dev.alrarex.lod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Meshes a beacon beam as four walls per segment, without caps.
 */
public final class BeamMesher {
    /** Beam width in blocks per block of horizontal distance (one per 340). */
    static final double WIDTH_PER_DISTANCE = 0.0029411764705882353;

    /** The widest beam mesh, in blocks. */
    public static final int MAX_WIDTH = 256;
    /** Light written on every vertex. */
    public static final int LIGHT = 255;
    private static final int FACES = 4;

    private BeamMesher() {}

    /**
     * A beam width in blocks for a horizontal distance in blocks: 1 until the distance times
     * {@link #WIDTH_PER_DISTANCE} exceeds sqrt(2), then the power of two nearest to it on a log
     * scale, capped at {@link #MAX_WIDTH}.
     */
    public static int width(double horizontalDistance) {
        double wanted = horizontalDistance * WIDTH_PER_DISTANCE;
        // sqrt(2) is the log-scale midpoint between 1 and 2, matching the rounding below. A
        // distance of 480 gives about 1.41 and so width 1, while 1000 gives about 2.94, whose log2
        // of about 1.56 rounds to 2, giving width 4.
        if (wanted <= Math.sqrt(2)) {
            return 1;
        }

        int width = 1 << (int) Math.round(Math.log(wanted) / Math.log(2));
        return Math.min(width, MAX_WIDTH);
    }

    /**
     * The beam's walls, from the beacon up to {@link BeaconBeam#topY()}, with a square footprint
     * of the given width around the beacon column.
     */
    public static BeamMesh mesh(BeaconBeam beam, int width) {
        if (width < 1 || width > MAX_WIDTH) {
            throw new IllegalArgumentException("Beam width outside 1.." + MAX_WIDTH + ": " + width);
        }

        // Corner of the footprint, placed so the footprint covers the beacon column.
        int originX = beam.x() + (1 - width) / 2;
        int originZ = beam.z() + (1 - width) / 2;

        int segments = beam.segments();
        // Each wall takes four 16-byte vertices and six 4-byte indices. These sizes must track
        // what MeshLayout.put writes, or the puts throw BufferOverflowException.
        ByteBuffer vertices = ByteBuffer.allocateDirect(segments * FACES * 4 * MeshLayout.STRIDE)
                .order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer indices = ByteBuffer.allocateDirect(segments * FACES * 6 * MeshLayout.INDEX_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Height of the top segment's end above the beacon.
        int top = beam.topY() - beam.y();
        int quad = 0;
        for (int segment = 0; segment < segments; segment++) {
            int y0 = beam.start(segment);
            // Each segment runs up to the next one's start, and the last runs to top, so the walls
            // are gap-free and non-overlapping.
            int y1 = segment + 1 < segments ? beam.start(segment + 1) : top;
            int color = beam.color(segment);
            // North, south, west and east walls of the footprint.
            quad = wall(vertices, indices, quad, color,
                    MeshLayout.NORMAL_NORTH, width, 0,
                    0, 0, y0, y1);
            quad = wall(vertices, indices, quad, color,
                    MeshLayout.NORMAL_SOUTH, 0, width,
                    width, width, y0, y1);
            quad = wall(vertices, indices, quad, color,
                    MeshLayout.NORMAL_WEST, 0, 0,
                    0, width, y0, y1);
            quad = wall(vertices, indices, quad, color,
                    MeshLayout.NORMAL_EAST, width, width,
                    width, 0, y0, y1);
        }
        // Flipping resets the position to 0 and the limit to the bytes written, so readers see
        // only the filled data.
        vertices.flip();
        indices.flip();

        ByteBuffer empty = ByteBuffer.allocateDirect(0).order(ByteOrder.LITTLE_ENDIAN);
        // Vertex coordinates are relative to this origin: 0..width horizontally and heights above
        // the beacon. The index count is six per quad.
        TileMesh mesh = new TileMesh(
                TileKey.containing(0, beam.x(), beam.z()), 0L,
                originX, beam.y(), originZ,
                vertices, indices, quad * 6, empty, empty, 0);
        return new BeamMesh(BeamMesh.id(beam, width), beam, width, mesh);
    }

    /** One quad up a wall from (x0, z0) to (x1, z1), between heights y0 and y1. */
    private static int wall(ByteBuffer vertices, ByteBuffer indices, int quad,
            int color, byte normal,
            int x0, int z0, int x1, int z1, int y0, int y1) {
        int base = quad * 4;
        MeshLayout.put(vertices, x0, y0, z0, LIGHT, color, 15, normal);
        MeshLayout.put(vertices, x1, y0, z1, LIGHT, color, 15, normal);
        MeshLayout.put(vertices, x1, y1, z1, LIGHT, color, 15, normal);
        MeshLayout.put(vertices, x0, y1, z0, LIGHT, color, 15, normal);
        // Two triangles, (0,1,2) and (0,2,3), share the diagonal from the first to the third
        // vertex. Both keep the same winding as the vertex order.
        indices.putInt(base).putInt(base + 1).putInt(base + 2)
                .putInt(base).putInt(base + 2).putInt(base + 3);
        return quad + 1;
    }
}

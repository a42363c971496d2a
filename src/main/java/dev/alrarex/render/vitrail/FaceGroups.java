package dev.alrarex.render.vitrail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Splits one section-local index buffer into per-normal groups and optionally reorders each group's
 * triangles. The culling helpers keep a margin between the camera and every plane, so a face level with
 * the eye is never dropped.
 */
final class FaceGroups {
    static final int TOPS = 0;
    static final int EAST = 1;
    static final int WEST = 2;
    static final int SOUTH = 3;
    static final int NORTH = 4;
    static final int BOTTOMS = 5;
    static final int COUNT = 6;

    /** Camera distance, in block units, inside which a face is never back-face culled. */
    static final double MARGIN = 1.0;

    /** Keeps the sort key non-negative before it is shifted into the high word. */
    private static final int KEY_OFFSET = 1048576;
    /** Lifts the keys of normal 0 above every plain position key. */
    private static final int AFTER_UP = 70000;

    private FaceGroups() {}

    /**
     * Normal 1 and any value outside 0..5 fall into TOPS. Normals come from a signed vertex byte,
     * so values above 127 arrive negative and also land here.
     */
    static int group(int normal) {
        return switch (normal) {
            case 0 -> BOTTOMS;
            case 2 -> NORTH;
            case 3 -> SOUTH;
            case 4 -> WEST;
            case 5 -> EAST;
            default -> TOPS;
        };
    }

    /** Whether the camera is at least a margin above the highest downward face. */
    static boolean bottomsHidden(double camY, int maxDownY) {
        // The face must lie a full margin below the camera. With the highest downward face at y
        // 64, bottoms hide only from y 65 up.
        return camY >= maxDownY + MARGIN;
    }

    /**
     * How the triangles inside each group are ordered.
     *
     * @apiNote MESHER keeps the mesher's own order. FRONT and BACK sort by plane position, in opposite
     *          directions. PREFIX sorts by the reversed plane position, with its own keys for normals 0 and 1.
     *          CAMERA sorts by distance to the camera.
     */
    enum Order {
        MESHER, FRONT, BACK, PREFIX, CAMERA
    }

    /**
     * Rewrites the index buffer as one region per normal group, in group order. Triangles are moved whole,
     * never rebuilt.
     */
    static ByteBuffer[] split(ByteBuffer vertices, ByteBuffer indices, int indexCount) {
        return split(vertices, indices, indexCount, Order.MESHER);
    }

    static ByteBuffer[] split(ByteBuffer vertices, ByteBuffer indices, int indexCount, Order order) {
        return split(vertices, indices, indexCount, order, 0, 0, 0);
    }

    static ByteBuffer[] split(ByteBuffer vertices, ByteBuffer indices, int indexCount, Order order, double camX, double camY, double camZ) {
        // Duplicates leave the caller's position and byte order alone. All reads are absolute, so
        // vertices and indices must both start at index 0 of their buffers.
        ByteBuffer verts = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer indexView = indices.duplicate().order(ByteOrder.LITTLE_ENDIAN);

        int[] counts = new int[COUNT];
        // A remainder of one or two indices is ignored.
        int triangles = indexCount / 3;
        byte[] groupOf = new byte[triangles];
        for (int t = 0; t < triangles; t++) {
            int first = indexView.getInt(t * 3 * Integer.BYTES);
            // 16-byte vertices, normal byte at offset 13
            int group = group(verts.get(first * 16 + 13));
            groupOf[t] = (byte) group;
            counts[group]++;
        }

        // MESHER needs no keys. Without keys the triangles are copied in their original order.
        int[] keyOf = order == Order.MESHER ? null : new int[triangles];
        if (order == Order.CAMERA) {
            // Ranked by the midpoint of the triangle's first and last vertex.
            for (int t = 0; t < triangles; t++) {
                int first = indexView.getInt(t * 3 * Integer.BYTES) * 16;
                int last = indexView.getInt((t * 3 + 2) * Integer.BYTES) * 16;
                keyOf[t] = distanceKey(verts, first, last, camX, camY, camZ);
            }
        } else if (keyOf != null) {
            for (int t = 0; t < triangles; t++) {
                int first = indexView.getInt(t * 3 * Integer.BYTES) * 16;
                keyOf[t] = sortKey(order, verts.get(first + 13), verts, first);
            }
        }

        // A group with no triangles keeps a null slot in the result, which callers have to expect.
        ByteBuffer[] out = new ByteBuffer[COUNT];
        long[][] sorted = keyOf == null ? null : new long[COUNT][];
        for (int g = 0; g < COUNT; g++) {
            if (counts[g] > 0) {
                out[g] = ByteBuffer.allocateDirect(counts[g] * 3 * Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                if (sorted != null) {
                    sorted[g] = new long[counts[g]];
                }
            }
        }

        if (sorted == null) {
            for (int t = 0; t < triangles; t++) {
                copyTriangle(indexView, t, out[groupOf[t]]);
            }
        } else {
            // Key in the high word, triangle in the low: sorting orders by key, then by triangle.
            int[] filled = new int[COUNT];
            for (int t = 0; t < triangles; t++) {
                // Keys range from about -135535 (BACK, normal 0) up to 2^30 (CAMERA). The offset
                // keeps them non-negative, and even the largest sum, 1074790400, fits an int, so
                // the long sorts by key first. Because t is never negative, OR-ing it in leaves
                // the key intact, and equal keys keep the mesher's order.
                sorted[groupOf[t]][filled[groupOf[t]]++] = ((long) (keyOf[t] + KEY_OFFSET) << 32) | t;
            }
            for (int g = 0; g < COUNT; g++) {
                if (sorted[g] != null) {
                    Arrays.sort(sorted[g]);
                    for (long entry : sorted[g]) {
                        // The low word is the triangle index.
                        copyTriangle(indexView, (int) entry, out[g]);
                    }
                }
            }
        }
        for (ByteBuffer buffer : out) {
            if (buffer != null) {
                // Flipping leaves each buffer readable from zero up to the last index written.
                buffer.flip();
            }
        }
        return out;
    }

    /**
     * With PREFIX, each group's back-facing triangles sort to its end. Planes ascend for faces
     * pointing to positive y, x and z and descend for the others, matching
     * FacingCensus.backFacing, so prefixTriangles can trim them off the tail.
     */
    private static int sortKey(Order order, int normal, ByteBuffer verts, int first) {
        int x = Short.toUnsignedInt(verts.getShort(first));
        int y = Short.toUnsignedInt(verts.getShort(first + 2));
        int z = Short.toUnsignedInt(verts.getShort(first + 4));
        int front = switch (normal) {
            case 0 -> AFTER_UP + y;
            case 1 -> -y;
            case 2 -> z;
            case 3 -> -z;
            case 4 -> x;
            case 5 -> -x;
            default -> 0;
        };
        return switch (order) {
            // split keys MESHER and CAMERA elsewhere, so these never reach here.
            case MESHER, CAMERA -> 0;
            case FRONT -> front;
            case BACK -> -front;
            case PREFIX -> switch (normal) {
                case 0 -> AFTER_UP - y;
                case 1 -> y;
                default -> -front;
            };
        };
    }

    /** {@code 4 * distance}, held as an integer and capped at 2^30. */
    private static int distanceKey(ByteBuffer verts, int first, int last, double camX, double camY, double camZ) {
        double x = (Short.toUnsignedInt(verts.getShort(first)) + Short.toUnsignedInt(verts.getShort(last))) * 0.5 - camX;
        double y = (Short.toUnsignedInt(verts.getShort(first + 2)) + Short.toUnsignedInt(verts.getShort(last + 2))) * 0.5 - camY;
        double z = (Short.toUnsignedInt(verts.getShort(first + 4)) + Short.toUnsignedInt(verts.getShort(last + 4))) * 0.5 - camZ;
        // Quarter-unit resolution: a midpoint 10 units away gives 40. The cap keeps the key plus
        // KEY_OFFSET inside an int. The camera must be given in the same frame as the vertex
        // positions.
        return (int) Math.min(Math.sqrt(x * x + y * y + z * z) * 4.0, 1.073741824E09);
    }

    private static void copyTriangle(ByteBuffer indexView, int triangle, ByteBuffer target) {
        int at = triangle * 3 * Integer.BYTES;
        // Relative puts advance the target. The source is read with absolute gets and never moves.
        target.putInt(indexView.getInt(at)).putInt(indexView.getInt(at + Integer.BYTES)).putInt(indexView.getInt(at + 2 * Integer.BYTES));
    }

    /**
     * How many of its submitted triangles a group still has to draw once its back-facing ones are removed.
     */
    static int prefixTriangles(int group, FacingCensus.Planes planes, int total, double camX, double camY, double camZ, double margin) {
        // This is a count of leading triangles only. It holds when the group was split with
        // Order.PREFIX, so its back-facing triangles come last, and when total matches the
        // triangles counted in planes.
        return total - switch (group) {
            case BOTTOMS -> FacingCensus.backFacing(planes, FacingCensus.DOWN, camY, margin);
            case EAST -> FacingCensus.backFacing(planes, FacingCensus.EAST, camX, margin);
            case WEST -> FacingCensus.backFacing(planes, FacingCensus.WEST, camX, margin);
            case SOUTH -> FacingCensus.backFacing(planes, FacingCensus.SOUTH, camZ, margin);
            case NORTH -> FacingCensus.backFacing(planes, FacingCensus.NORTH, camZ, margin);
            default -> FacingCensus.backFacing(planes, FacingCensus.UP, camY, margin);
        };
    }

    /**
     * Whether the section's faces in this group are back facing across the whole section, so that the
     * group contributes nothing.
     */
    static boolean hidden(int group, double camX, double camZ, int minX, int maxX, int minZ, int maxZ) {
        // A group is hidden once the camera sits a full margin past the section edge its faces
        // point away from; east faces, for example, hide when camX is at most minX - 1. TOPS is
        // never hidden here.
        return switch (group) {
            case BOTTOMS -> false; // handled by bottomsHidden
            case EAST -> camX <= minX - MARGIN;
            case WEST -> camX >= maxX + MARGIN;
            case SOUTH -> camZ <= minZ - MARGIN;
            case NORTH -> camZ >= maxZ + MARGIN;
            default -> false;
        };
    }
}

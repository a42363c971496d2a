package dev.alrarex.render.vitrail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Collects the sorted plane coordinates of a section's faces for each of the six facings, so that
 * {@link FaceGroups} can count how many faces of one facing are back facing for a camera.
 */
final class FacingCensus {
    static final int UP = 0;
    static final int DOWN = 1;
    static final int EAST = 2;
    static final int WEST = 3;
    static final int SOUTH = 4;
    static final int NORTH = 5;

    static final int FACINGS = 6;

    /** Sorted coordinates of the faces of one section that face each of the six directions. */
    record Planes(int[][] byFacing) {}

    private FacingCensus() {}

    /** Maps a packed vertex normal to its facing. */
    static int facing(int normal) {
        // Unlike FaceGroups.group, an unknown normal throws, so planes fails on any mesh that has
        // one.
        return switch (normal) {
            case 0 -> DOWN;
            case 1 -> UP;
            case 2 -> NORTH;
            case 3 -> SOUTH;
            case 4 -> WEST;
            case 5 -> EAST;
            default -> throw new IllegalArgumentException("Unknown normal " + normal);
        };
    }

    /** The draw group a facing is culled under. */
    static int group(int facing) {
        return switch (facing) {
            case UP -> FaceGroups.TOPS;
            case DOWN -> FaceGroups.BOTTOMS;
            case EAST -> FaceGroups.EAST;
            case WEST -> FaceGroups.WEST;
            case SOUTH -> FaceGroups.SOUTH;
            case NORTH -> FaceGroups.NORTH;
            default -> FaceGroups.TOPS;
        };
    }

    /**
     * @param originX, originY and originZ the section origin added to the local vertex positions
     */
    static Planes planes(
            ByteBuffer vertices,
            ByteBuffer indices,
            int indexCount,
            int originX,
            int originY,
            int originZ) {
        ByteBuffer verts = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer indexView = indices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int triangles = indexCount / 3;
        int[] counts = new int[FACINGS];
        byte[] facingOf = new byte[triangles];
        for (int t = 0; t < triangles; t++) {
            int first = indexView.getInt(t * 3 * Integer.BYTES);
            // 16-byte vertices, normal byte at offset 13
            int f = facing(verts.get(first * 16 + 13));
            facingOf[t] = (byte) f;
            counts[f]++;
        }
        int[][] out = new int[FACINGS][];
        for (int f = 0; f < FACINGS; f++) {
            out[f] = new int[counts[f]];
        }
        int[] filled = new int[FACINGS];
        for (int t = 0; t < triangles; t++) {
            int f = facingOf[t];
            // The plane is read from the triangle's first vertex.
            int first = indexView.getInt(t * 3 * Integer.BYTES) * 16;
            // Adding the origin lets planes compare directly with camera coordinates. The axis
            // read is the one the facing points along.
            int plane =
                    switch (f) {
                        case UP, DOWN -> originY + Short.toUnsignedInt(verts.getShort(first + 2));
                        case EAST, WEST -> originX + Short.toUnsignedInt(verts.getShort(first));
                        default -> originZ + Short.toUnsignedInt(verts.getShort(first + 4));
                    };
            out[f][filled[f]++] = plane;
        }
        for (int[] planes : out) {
            // Sorted ascending so that backFacing can count with a binary search.
            Arrays.sort(planes);
        }
        return new Planes(out);
    }

    /**
     * How many faces of one facing are back facing for a camera at {@code camera}, allowing for {@code margin}.
     */
    static int backFacing(Planes planes, int facing, double camera, double margin) {
        // Faces pointing to positive y, x or z are back facing when their plane lies beyond the
        // camera plus the margin. The others are back facing when their plane is at or below the
        // camera minus the margin. Example: UP planes [60, 64, 70], camY 65, margin 1 counts 1
        // (70). DOWN with the same numbers counts 2 (60, 64).
        int[] sorted = planes.byFacing()[facing];
        return switch (facing) {
            // planes beyond the camera plus the margin
            case UP, EAST, SOUTH -> sorted.length - lowerBound(sorted, camera + margin);
            default -> lowerBound(sorted, camera - margin);
        };
    }

    /**
     * Returns how many elements are at most value, which is the index of the first greater one,
     * and 0 for an empty array.
     */
    private static int lowerBound(int[] sorted, double value) {
        int low = 0;
        int high = sorted.length;
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (sorted[mid] <= value) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}

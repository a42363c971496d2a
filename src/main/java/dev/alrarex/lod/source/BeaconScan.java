package dev.alrarex.lod.source;

import dev.alrarex.lod.BeaconBeam;

import java.util.Arrays;

/**
 * Coordinates are local to a 16x16 area; originX and originZ make them world coordinates.
 */
final class BeaconScan {
    // Flags returned by Blocks.kind.
    static final int BEACON = 1;
    static final int BEAM = 2;
    static final int STOPS = 4;
    static final int BASE = 8;

    static final int WHITE = -393218;

    private BeaconScan() {}

    interface Blocks {
        int kind(int x, int y, int z);
        int beamColor(int x, int y, int z);
    }

    // Returns null unless a full base lies under the column and no beam-stopping block lies above it.
    static BeaconBeam beam(Blocks world, int x, int baseY, int z, int minY, int topWorldY, int originX, int originZ) {
        // A beacon on the lowest layer has no room for a base.
        if (baseY - 1 < minY) return null;
        // Three-by-three base under the column; neighbours outside the 16x16 area are not checked.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (x + dx < 0 || z + dz < 0 || x + dx > 15 || z + dz > 15) continue;
                if ((world.kind(x + dx, baseY - 1, z + dz) & BASE) == 0) return null;
            }
        }

        int[] colors = new int[4];
        int[] starts = new int[4];
        int segments = 0;
        for (int y = baseY; y <= topWorldY; y++) {
            int kind = world.kind(x, y, z);
            if ((kind & BEAM) != 0) {
                // Forcing full alpha makes equal colors compare equal and averages stay opaque.
                int color = world.beamColor(x, y, z) | 0xff000000;
                // A block matching the previous segment's color continues that segment.
                if (segments > 1 && color == colors[segments - 1]) continue;
                // From the third segment on, a new color is blended with the previous one.
                color = segments > 1 ? average(colors[segments - 1], color) : color;
                if (segments == colors.length) {
                    colors = Arrays.copyOf(colors, segments * 2);
                    starts = Arrays.copyOf(starts, segments * 2);
                }
                colors[segments] = color;
                // Starts are heights above baseY, not world Y.
                starts[segments] = y - baseY;
                segments++;
                continue;
            }
            // A beam-stopping block above the beacon cancels the beam.
            if ((kind & STOPS) != 0) return null;
        }
        if (segments == 0) return null;
        if (starts[segments - 1] > BeaconBeam.MAX_START) return null;
        return new BeaconBeam(originX + x, baseY, originZ + z,
                Arrays.copyOf(colors, segments), Arrays.copyOf(starts, segments));
    }

    static int average(int a, int b) {
        int aa = a >>> 24, ar = a >> 16 & 0xff, ag = a >> 8 & 0xff, ab = a & 0xff;
        int ba = b >>> 24, br = b >> 16 & 0xff, bg = b >> 8 & 0xff, bb = b & 0xff;
        // Each channel is a truncated mean: 0xffff0000 and 0xff0000ff give 0xff7f007f. Alpha uses
        // >>> so it stays unsigned.
        return (aa + ba) / 2 << 24 | (ar + br) / 2 << 16 | (ag + bg) / 2 << 8 | (ab + bb) / 2;
    }

}

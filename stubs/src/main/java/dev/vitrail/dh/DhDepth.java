// Stand-in for Vitrail's DhDepth: the far depth range Vitrail takes from Distant Horizons; without it there is none.
package dev.vitrail.dh;

import org.joml.Vector2f;

public final class DhDepth {
    private DhDepth() {
    }

    public static boolean present() {
        return DhLods.usable();
    }

    public static boolean usable() {
        return present();
    }

    /** Writes the depth row into dest when there is one; there is none without Distant Horizons. */
    public static boolean zRow(Vector2f dest) {
        return false;
    }

    /** The far render distance in blocks, 0 without Distant Horizons. */
    public static int renderDistanceBlocks() {
        return 0;
    }
}

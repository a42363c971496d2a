// Stand-in for Minecraft's Mth: the integer maths the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The number of bits needed for values 0 .. value - 1; 0 for 1. */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}

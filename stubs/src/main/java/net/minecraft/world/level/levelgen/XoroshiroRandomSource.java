// Stand-in for Minecraft's XoroshiroRandomSource: a xoroshiro128++ generator seeded through splitmix64.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long seed) {
        lo = mix(seed + 0x9E3779B97F4A7C15L);
        hi = mix(seed + 2 * 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0) {
            lo = 0x9E3779B97F4A7C15L;
        }
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    @Override
    public long nextLong() {
        long s0 = lo;
        long s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ s1 << 21;
        hi = Long.rotateLeft(s1, 28);
        return result;
    }
}

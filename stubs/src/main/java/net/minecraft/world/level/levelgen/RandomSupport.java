// Stand-in for Minecraft's RandomSupport: fresh seeds for random sources.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    private static final AtomicLong COUNTER = new AtomicLong(0x5DEECE66DL);

    private RandomSupport() {
    }

    public static long generateUniqueSeed() {
        return COUNTER.addAndGet(0x9E3779B97F4A7C15L) ^ System.nanoTime();
    }
}

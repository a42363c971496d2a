// Stand-in for Minecraft's RandomSource: a seedable random number generator; nothing here draws numbers from one.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

public interface RandomSource {
    static RandomSource create(long seed) {
        return new XoroshiroRandomSource(seed);
    }

    void setSeed(long seed);
}

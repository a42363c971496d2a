// Stand-in for Minecraft's XoroshiroRandomSource: a seedable random source; no numbers are drawn from it here, so it
// keeps no generator state.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    public XoroshiroRandomSource(long seed) {
    }

    @Override
    public void setSeed(long seed) {
    }
}

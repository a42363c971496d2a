// Stand-in for Minecraft's PositionalRandomFactory: a random source seeded from a base seed and a block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public record PositionalRandomFactory(long seed) {
    public RandomSource at(int x, int y, int z) {
        return RandomSource.create(seed ^ x * 0x2F0A39C1L ^ (long) y * 0x61C88647L ^ (long) z * 0x6EB5EA9DL);
    }
}

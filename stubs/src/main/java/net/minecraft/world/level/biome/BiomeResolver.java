// Stand-in for Minecraft's BiomeResolver: the biome of a quart cell (4x4x4 blocks).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}

// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public final class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return Set.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}

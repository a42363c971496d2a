// Stand-in for Minecraft's BiomeSource: where a generator's biomes come from.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource implements Climate.BiomeLookup {
    /** Every biome this source can give, in a fixed order. */
    public abstract Set<Holder<Biome>> possibleBiomes();

    @Override
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /** A resolver over this source with the random state's climate sampler. */
    public BiomeResolver createUncachedResolver(RandomState random) {
        Climate.Sampler sampler = random.sampler();
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }
}

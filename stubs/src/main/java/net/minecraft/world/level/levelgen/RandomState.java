// Stand-in for Minecraft's RandomState: a generator's settings bound to a world seed: density samplers, climate, surface, positional randoms.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Binds a world seed to a generator's settings; here random factories come from the name's hash
 * and are made anew on each call, while Minecraft's forks its world random and caches one per
 * name.
 */
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;
    private final SurfaceSystem surfaceSystem;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed, settings.noiseRouter());
        this.surfaceSystem = new SurfaceSystem(settings.defaultBlock());
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    long seed() {
        return seed;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }

    public DensitySampler samplersWithContext(SamplerContext context) {
        return new DensitySampler(seed, context.arena(), context.caches());
    }

    /** A point sampler of one function for this seed. */
    public DensitySampler getSampler(DensityFunction function) {
        return new DensitySampler(seed, function);
    }

    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) {
        return new PositionalRandomFactory(seed ^ (long) name.hashCode() * 0x9E3779B97F4A7C15L);
    }
}

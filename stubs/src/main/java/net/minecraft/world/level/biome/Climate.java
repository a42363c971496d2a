// Stand-in for Minecraft's Climate: climate values sampled from a generator's router, and biomes chosen by them.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.NoiseRouter;

public final class Climate {
    private Climate() {
    }

    /** The climate at one place. */
    public record TargetPoint(double temperature, double humidity, double continentalness) {
    }

    /** The climate a biome is made for. */
    public record ParameterPoint(double temperature, double humidity, double continentalness) {
        public double distanceSquared(TargetPoint target) {
            double t = temperature - target.temperature();
            double h = humidity - target.humidity();
            double c = continentalness - target.continentalness();
            return t * t + h * h + c * c;
        }
    }

    /** Samples a router's climate functions for one seed. */
    public static final class Sampler {
        private final long seed;
        private final NoiseRouter router;

        public Sampler(long seed, NoiseRouter router) {
            this.seed = seed;
            this.router = router;
        }

        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            int x = QuartPos.toBlock(quartX), y = QuartPos.toBlock(quartY), z = QuartPos.toBlock(quartZ);
            return new TargetPoint(router.temperature().compute(seed, x, y, z),
                    router.vegetation().compute(seed, x, y, z), router.continents().compute(seed, x, y, z));
        }
    }

    /** A biome looked up with a climate sampler. */
    @FunctionalInterface
    public interface BiomeLookup {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Sampler sampler);
    }
}

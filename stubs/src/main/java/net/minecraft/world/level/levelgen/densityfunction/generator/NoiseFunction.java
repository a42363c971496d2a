// Stand-in for Minecraft's noise density function: smooth seeded value noise in -1..1 over x and z (three octaves).
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseFunction(int salt, double wavelength) implements DensityFunction {
    @Override
    public double compute(long seed, int x, int y, int z) {
        double sum = 0;
        double amplitude = 1;
        double scale = wavelength;
        for (int octave = 0; octave < 3; octave++) {
            // Only x and z reach the noise, so y is ignored, and the noise is hashed lattice
            // values; Minecraft's noise density functions sample gradient noise over x, y and z.
            sum += amplitude * valueNoise(seed + salt * 1_000_003L + octave, x / scale, z / scale);
            amplitude /= 2;
            scale /= 2;
        }
        return sum / 1.75;
    }

    /** Lattice values from a hash of the seed and the cell, blended with a smoothstep. */
    private static double valueNoise(long seed, double x, double z) {
        long cellX = (long) Math.floor(x);
        long cellZ = (long) Math.floor(z);
        double fx = smooth(x - cellX);
        double fz = smooth(z - cellZ);
        double top = lerp(fx, lattice(seed, cellX, cellZ), lattice(seed, cellX + 1, cellZ));
        double bottom = lerp(fx, lattice(seed, cellX, cellZ + 1), lattice(seed, cellX + 1, cellZ + 1));
        return lerp(fz, top, bottom);
    }

    private static double lattice(long seed, long x, long z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    @Override
    public DensityFunction rewriteChildren(Visitor visitor) {
        return this;
    }
}

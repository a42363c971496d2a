// Stand-in for Minecraft's DensitySampler: evaluates density functions for one seed over whole volumes, or one function point by point.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensitySampler {
    private final long seed;
    private final DensityBufferPool pool;
    private final boolean caches;
    private final DensityFunction function;

    /** pool may be null (fresh arrays); with caches a bound function keeps its last volume's values. */
    public DensitySampler(long seed, DensityBufferPool pool, boolean caches) {
        this(seed, pool, caches, null);
    }

    /** A sampler of the one function, point by point. */
    public DensitySampler(long seed, DensityFunction function) {
        this(seed, null, false, function);
    }

    private DensitySampler(long seed, DensityBufferPool pool, boolean caches, DensityFunction function) {
        this.seed = seed;
        this.pool = pool;
        this.caches = caches;
        this.function = function;
    }

    /** The sampled function at one block; only for a sampler made for one function. */
    public float sampleValue(SamplerContext context, int x, int y, int z) {
        return (float) function.compute(seed, x, y, z);
    }

    public Bound get(DensityFunction function) {
        return new Bound(function);
    }

    /** One function bound to the sampler's seed. */
    public final class Bound {
        private final DensityFunction function;
        private DensityVolume lastVolume;
        private float[] lastValues;

        private Bound(DensityFunction function) {
            this.function = function;
        }

        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            float[] values = pool == null ? new float[volume.size()] : pool.borrow(volume.size());
            if (caches && volume.equals(lastVolume)) {
                System.arraycopy(lastValues, 0, values, 0, volume.size());
                return new ScopedDensityBuffer(values, pool);
            }
            for (int x = 0; x < volume.sizeX(); x++) {
                for (int z = 0; z < volume.sizeZ(); z++) {
                    for (int y = 0; y < volume.sizeY(); y++) {
                        values[volume.indexUnchecked(x, y, z)] = (float) function.compute(seed,
                                volume.blockX(x), volume.blockY(y), volume.blockZ(z));
                    }
                }
            }
            if (caches) {
                lastVolume = volume;
                lastValues = java.util.Arrays.copyOf(values, volume.size());
            }
            return new ScopedDensityBuffer(values, pool);
        }
    }
}

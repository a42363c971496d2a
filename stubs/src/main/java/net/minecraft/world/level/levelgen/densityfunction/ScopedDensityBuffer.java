// Stand-in for Minecraft's ScopedDensityBuffer: the sampled values of one volume, handed back to its pool on close.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer implements AutoCloseable {
    private final float[] values;
    private final DensityBufferPool pool;

    ScopedDensityBuffer(float[] values, DensityBufferPool pool) {
        this.values = values;
        this.pool = pool;
    }

    public float get(int index) {
        return values[index];
    }

    @Override
    public void close() {
        if (pool != null) {
            pool.release(values);
        }
    }
}

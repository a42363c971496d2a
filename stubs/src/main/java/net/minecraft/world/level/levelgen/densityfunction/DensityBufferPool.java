// Stand-in for Minecraft's DensityBufferPool: reuses sample arrays, keeping at most a fixed number.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class DensityBufferPool {
    private final int capacity;
    private final ArrayDeque<float[]> free = new ArrayDeque<>();

    public DensityBufferPool(int capacity) {
        this.capacity = capacity;
    }

    synchronized float[] borrow(int size) {
        for (Iterator<float[]> it = free.iterator(); it.hasNext(); ) {
            float[] array = it.next();
            if (array.length >= size) {
                it.remove();
                return array;
            }
        }
        return new float[size];
    }

    synchronized void release(float[] array) {
        if (free.size() < capacity) {
            free.push(array);
        }
    }

    /** Drops every kept array. */
    public synchronized void garbageCollect() {
        free.clear();
    }
}

// Stand-in for Sodium's UniformBufferManager: the mesh time of each section (256 per region), uploaded as a buffer of ints.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UniformBufferManager {
    private static final int SECTIONS_PER_REGION = 256;
    /** Texel buffer usage. */
    private static final int USAGE = 256;

    private int[] times = new int[SECTIONS_PER_REGION];
    private GpuBuffer sectionTimes;
    private boolean dirty = true;

    public void writeMeshTimes(int region, int section, int time) {
        int index = region * SECTIONS_PER_REGION + section;
        if (index >= times.length) {
            times = Arrays.copyOf(times, Math.max(index + 1, times.length * 2));
        }
        times[index] = time;
        dirty = true;
    }

    public void clearRegionTimes(int region) {
        int from = region * SECTIONS_PER_REGION;
        if (from < times.length) {
            Arrays.fill(times, from, Math.min(times.length, from + SECTIONS_PER_REGION), 0);
            dirty = true;
        }
    }

    /** The times as a buffer, uploaded again after any change. */
    public GpuBuffer getSectionTimeInfo() {
        if (dirty || sectionTimes == null) {
            ByteBuffer data = ByteBuffer.allocate(times.length * Integer.BYTES).order(ByteOrder.nativeOrder());
            data.asIntBuffer().put(times);
            if (sectionTimes != null) {
                sectionTimes.close();
            }
            sectionTimes = RenderSystem.getDevice().createBuffer(() -> "Section times", USAGE, data);
            dirty = false;
        }
        return sectionTimes;
    }

    public void delete() {
        if (sectionTimes != null) {
            sectionTimes.close();
            sectionTimes = null;
        }
    }
}

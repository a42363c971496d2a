// Stand-in for RenderPearl's GpuQueryPool: timestamp slots, each empty until a timestamp is written to it.
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

public class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        values = new OptionalLong[size];
        java.util.Arrays.fill(values, OptionalLong.empty());
    }

    void write(int index, long ticks) {
        values[index] = OptionalLong.of(ticks);
    }

    /** The values of count slots from first; a slot not yet written is empty. */
    public OptionalLong[] getValues(int first, int count) {
        return java.util.Arrays.copyOfRange(values, first, first + count);
    }

    @Override
    public void close() {
    }
}

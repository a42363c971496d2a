// Stand-in for RenderPearl's GpuBufferSlice: a byte range of a buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice {
        if (offset < 0 || length < 0 || offset + length > buffer.size()) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside a buffer of " + buffer.size());
        }
    }
}

// Stand-in for RenderPearl's GpuBuffer: a buffer of the size of the bytes it was created with; nothing reads its
// contents here, so only the size is kept.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final long size;

    public GpuBuffer(String label, ByteBuffer contents) {
        this.size = contents.remaining();
    }

    public long size() {
        return size;
    }

    /** The whole buffer. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    @Override
    public void close() {
    }
}

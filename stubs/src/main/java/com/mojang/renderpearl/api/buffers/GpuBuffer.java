// Stand-in for RenderPearl's GpuBuffer: a buffer whose contents are a copy of the bytes it was created with.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, ByteBuffer contents) {
        this.data = ByteBuffer.allocate(contents.remaining()).order(contents.order());
        this.data.put(contents.duplicate()).flip();
    }

    public long size() {
        return data.capacity();
    }

    /** The whole buffer. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}

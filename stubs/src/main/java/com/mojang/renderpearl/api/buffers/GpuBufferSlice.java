// Stand-in for RenderPearl's GpuBufferSlice: a byte range of a buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}

// Stand-in for RenderPearl's RenderPass: the calls that record drawing into an open pass.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.function.Supplier;

import org.lwjgl.PointerBuffer;

public interface RenderPass extends AutoCloseable {
    void setPipeline(CompiledRenderPipeline pipeline);

    void setUniform(String name, GpuTextureView view, GpuSampler sampler);

    void setUniform(String name, GpuBuffer buffer);

    void setUniform(String name, GpuBufferSlice buffer);

    void pushConstants(ByteBuffer constants);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, GpuBufferSlice buffer);

    void setIndexBuffer(GpuBuffer buffer, IndexType type);

    void pushDebugGroup(Supplier<String> label);

    void popDebugGroup();

    void writeTimestamp(GpuQueryPool pool, int index);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    void multiDrawIndexed(IntBuffer draws, int instanceCount, int baseVertex, int firstInstance);

    void multiDrawIndexed(PointerBuffer pointers, IntBuffer counts, IntBuffer bases, int count);

    void drawIndexedIndirect(GpuBufferSlice buffer, int count);

    <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer index, IndexType type, Collection<String> names, T data);

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    void multiDraw(IntBuffer draws, int instanceCount, int firstVertex, int firstInstance);

    void multiDraw(IntBuffer first, IntBuffer counts, int count);

    void drawIndirect(GpuBufferSlice buffer, int count);

    @Override
    void close();

    /** One indexed draw of a batch. */
    record Draw<T>(int slot, GpuBuffer vertexBuffer, int firstIndex, int indexCount) {
    }

    /** The pixel rectangle a pass covers. */
    record RenderArea(int x, int y, int width, int height) {
    }
}

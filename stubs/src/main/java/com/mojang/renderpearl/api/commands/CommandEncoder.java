// Stand-in for RenderPearl's CommandEncoder: opens render passes (nothing is drawn), writes timestamps, submits.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.PointerBuffer;

public class CommandEncoder {
    private final GpuDevice device;
    private long submitted;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear) {
        return new Pass();
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        return new Pass();
    }

    /**
     * This stub fills the slot at once from the host clock: nanoTime is divided by the device's
     * timestamp period and rounded. A GPU timestamp, by contrast, is written only when the queued
     * work reaches the command.
     */
    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.write(index, Math.round(System.nanoTime() / device.getDeviceInfo().timestampPeriod()));
    }

    /** Hands the recorded work to the queue. */
    public void submit() {
        // In this stub, submitting only increments the counter that submitted() returns; no work
        // is sent to any queue.
        submitted++;
    }

    /** How many times this encoder was submitted. */
    public long submitted() {
        return submitted;
    }

    /** An open pass: nothing is rasterised, so its calls record nothing. */
    private final class Pass implements RenderPass {
        @Override
        public void setPipeline(CompiledRenderPipeline value) {
        }

        @Override
        public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        }

        @Override
        public void setUniform(String name, GpuBuffer buffer) {
        }

        @Override
        public void setUniform(String name, GpuBufferSlice buffer) {
        }

        @Override
        public void pushConstants(ByteBuffer constants) {
        }

        @Override
        public void enableScissor(int x, int y, int width, int height) {
        }

        @Override
        public void disableScissor() {
        }

        @Override
        public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        }

        @Override
        public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        }

        @Override
        public void pushDebugGroup(Supplier<String> group) {
        }

        @Override
        public void popDebugGroup() {
        }

        @Override
        public void writeTimestamp(GpuQueryPool pool, int index) {
            CommandEncoder.this.writeTimestamp(pool, index);
        }

        @Override
        public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        }

        @Override
        public void multiDrawIndexed(IntBuffer draws, int instanceCount, int baseVertex, int firstInstance) {
        }

        @Override
        public void multiDrawIndexed(PointerBuffer pointers, IntBuffer counts, IntBuffer bases, int count) {
        }

        @Override
        public void drawIndexedIndirect(GpuBufferSlice buffer, int count) {
        }

        @Override
        public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer index, IndexType type, Collection<String> names, T data) {
        }

        @Override
        public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        }

        @Override
        public void multiDraw(IntBuffer draws, int instanceCount, int firstVertex, int firstInstance) {
        }

        @Override
        public void multiDraw(IntBuffer first, IntBuffer counts, int count) {
        }

        @Override
        public void drawIndirect(GpuBufferSlice buffer, int count) {
        }

        @Override
        public void close() {
        }
    }
}

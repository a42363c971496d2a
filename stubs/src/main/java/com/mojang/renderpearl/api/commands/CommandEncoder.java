// Stand-in for RenderPearl's CommandEncoder: opens render passes that check their use (nothing is drawn), writes timestamps, submits.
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
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.PointerBuffer;

public class CommandEncoder {
    private final GpuDevice device;
    private int openPasses;
    private long submitted;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear) {
        return createRenderPass(new RenderPassDescriptor(label, List.of(new RenderPassDescriptor.Attachment<>(color, clear)), null,
                new RenderPass.RenderArea(0, 0, color.getWidth(0), color.getHeight(0))));
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> color : descriptor.colorAttachments()) {
            usable(color.textureView(), descriptor);
        }
        if (descriptor.depthAttachment() != null) {
            usable(descriptor.depthAttachment().textureView(), descriptor);
        }
        openPasses++;
        return new Pass(descriptor.label());
    }

    private static void usable(GpuTextureView view, RenderPassDescriptor descriptor) {
        if (view == null || view.isClosed()) {
            throw new IllegalStateException("Render pass " + descriptor.label().get() + " has a missing or closed attachment");
        }
        if ((view.texture().usage() & 8) == 0) {
            throw new IllegalStateException(view.texture().getLabel() + " is not a render attachment");
        }
    }

    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.write(index, Math.round(System.nanoTime() / device.getDeviceInfo().timestampPeriod()));
    }

    /** Hands the recorded work to the queue; every pass must be closed first. */
    public void submit() {
        if (openPasses > 0) {
            throw new IllegalStateException(openPasses + " render passes are still open");
        }
        submitted++;
    }

    /** How many times this encoder was submitted. */
    public long submitted() {
        return submitted;
    }

    /** An open pass: calls are checked against the pass state, nothing is rasterised. */
    private final class Pass implements RenderPass {
        private final Supplier<String> label;
        private CompiledRenderPipeline pipeline;
        private int debugGroups;
        private boolean closed;

        Pass(Supplier<String> label) {
            this.label = label;
        }

        private void open() {
            if (closed) {
                throw new IllegalStateException("Render pass " + label.get() + " is closed");
            }
        }

        private void drawing() {
            open();
            if (pipeline == null) {
                throw new IllegalStateException("Render pass " + label.get() + " draws without a pipeline");
            }
        }

        @Override
        public void setPipeline(CompiledRenderPipeline value) {
            open();
            if (value.isClosed()) {
                throw new IllegalStateException("Pipeline is closed");
            }
            pipeline = value;
        }

        @Override
        public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
            open();
            if (view.isClosed()) {
                throw new IllegalStateException("Uniform " + name + " binds a closed view");
            }
        }

        @Override
        public void setUniform(String name, GpuBuffer buffer) {
            setUniform(name, buffer.slice());
        }

        @Override
        public void setUniform(String name, GpuBufferSlice buffer) {
            open();
            if (buffer.buffer().isClosed()) {
                throw new IllegalStateException(name + " binds a closed buffer");
            }
        }

        @Override
        public void pushConstants(ByteBuffer constants) {
            open();
        }

        @Override
        public void enableScissor(int x, int y, int width, int height) {
            open();
        }

        @Override
        public void disableScissor() {
            open();
        }

        @Override
        public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
            setUniform("vertex buffer " + slot, buffer);
        }

        @Override
        public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
            setUniform("index buffer", buffer);
        }

        @Override
        public void pushDebugGroup(Supplier<String> group) {
            open();
            debugGroups++;
        }

        @Override
        public void popDebugGroup() {
            open();
            if (debugGroups == 0) {
                throw new IllegalStateException("Debug group popped without a push in " + label.get());
            }
            debugGroups--;
        }

        @Override
        public void writeTimestamp(GpuQueryPool pool, int index) {
            open();
            CommandEncoder.this.writeTimestamp(pool, index);
        }

        @Override
        public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
            drawing();
        }

        @Override
        public void multiDrawIndexed(IntBuffer draws, int instanceCount, int baseVertex, int firstInstance) {
            drawing();
        }

        @Override
        public void multiDrawIndexed(PointerBuffer pointers, IntBuffer counts, IntBuffer bases, int count) {
            drawing();
        }

        @Override
        public void drawIndexedIndirect(GpuBufferSlice buffer, int count) {
            drawing();
        }

        @Override
        public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer index, IndexType type, Collection<String> names, T data) {
            drawing();
        }

        @Override
        public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
            drawing();
        }

        @Override
        public void multiDraw(IntBuffer draws, int instanceCount, int firstVertex, int firstInstance) {
            drawing();
        }

        @Override
        public void multiDraw(IntBuffer first, IntBuffer counts, int count) {
            drawing();
        }

        @Override
        public void drawIndirect(GpuBufferSlice buffer, int count) {
            drawing();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            if (debugGroups != 0) {
                throw new IllegalStateException(debugGroups + " debug groups left open in " + label.get());
            }
            closed = true;
            openPasses--;
        }
    }
}

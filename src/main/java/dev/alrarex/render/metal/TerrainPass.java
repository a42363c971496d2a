/*
 * Wraps a render pass so that it can be closed and reopened partway through with an extra colour
 * attachment, while the bound state carries over. Each state setter first forwards to the open
 * pass through ready() and then records the value. Draw and timestamp calls are only forwarded.
 * suspend() pops the recorded debug groups and closes the underlying pass. terrain(view) swaps the
 * extra attachment and forgets the pipeline and push constants. The next forwarded call then opens
 * a fresh pass from the original descriptor and replays what was recorded. After close(),
 * terrain() and every forwarded call throw.
 */
package dev.alrarex.render.metal;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.PointerBuffer;

/**
 * Render pass wrapper that records its bound state, so the underlying pass can be closed and
 * reopened with an extra colour attachment while keeping that state.
 */
public final class TerrainPass implements RenderPass {
    /**
     * Used only by ready() to create each replacement pass.
     */
    private final CommandEncoder encoder;
    /**
     * Supplies the label, colour attachments, depth attachment and render area for every reopened
     * pass; its clear values are never reused.
     */
    private final RenderPassDescriptor original;
    /**
     * Keyed by uniform name, so setting a name again replaces its binding. Insertion order fixes
     * the replay order.
     */
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    /**
     * One slice per slot; a later setVertexBuffer on the same slot overwrites the entry.
     */
    private final Map<Integer, GpuBufferSlice> vertices = new LinkedHashMap<>();
    /**
     * Stack of open debug group labels. It survives suspend() so that ready() can push the same
     * groups again on the new pass.
     */
    private final List<Supplier<String>> debugGroups = new ArrayList<>();
    /**
     * Null while suspended; ready() treats null as "reopen now".
     */
    private RenderPass delegate;
    /**
     * Extra colour attachment appended after the original ones; null means the reopened pass has
     * only the original attachments.
     */
    private GpuTextureView owner;
    /**
     * Cleared by terrain(), so a new pass gets no pipeline until setPipeline is called again.
     */
    private CompiledRenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    /**
     * Private copy of the last pushed constants, kept with position 0 and limit at the pushed
     * length.
     */
    private ByteBuffer constants;
    /**
     * Holds x, y, width, height in that order; null means scissor is disabled and nothing is
     * replayed.
     */
    private int[] scissor;
    /**
     * Once true, ready() and terrain() throw and close() does nothing.
     */
    private boolean closed;

    /**
     * The constructor is private; instances come only from wrap().
     */
    private TerrainPass(CommandEncoder encoder, RenderPassDescriptor original, RenderPass delegate) {
        this.encoder = encoder;
        this.original = original;
        this.delegate = delegate;
    }

    /**
     * Adopts an already open pass as the delegate. Nothing bound on it before wrapping is
     * recorded, so that state is lost on the first reopen.
     */
    public static TerrainPass wrap(CommandEncoder encoder, RenderPassDescriptor descriptor, RenderPass initial) {
        return new TerrainPass(encoder, descriptor, initial);
    }

    /** Closes the underlying pass; the next call reopens it with the recorded state. */
    public void suspend() {
        // A second suspend() in a row, or one after close(), returns here.
        if (this.delegate == null) {
            return;
        }
        // Pops one group per recorded label so the pass is closed with balanced groups. The list
        // is not cleared, because ready() replays it.
        for (int i = this.debugGroups.size(); i > 0; i--) {
            this.delegate.popDebugGroup();
        }
        this.delegate.close();
        this.delegate = null;
    }

    public void terrain(GpuTextureView ownership) {
        if (this.closed) {
            throw new IllegalStateException("Level pass is closed");
        }
        // Compared by identity: passing the same view keeps the current pass open and the recorded
        // state intact.
        if (this.owner == ownership) {
            return;
        }
        // Only closes the pass; the replacement is opened lazily by the next forwarded call.
        this.suspend();
        this.owner = ownership;
        // Uniforms, vertex and index buffers, scissor and debug groups are kept for replay; only
        // the pipeline and constants are dropped.
        this.pipeline = null;
        this.constants = null;
    }

    /** Returns the open pass, reopening it without clears and replaying the recorded state if needed. */
    private RenderPass ready() {
        if (this.closed) {
            throw new IllegalStateException("Level pass is closed");
        }
        if (this.delegate != null) {
            return this.delegate;
        }
        // Each original colour target is reused with an empty clear value, so the reopened pass
        // keeps what earlier passes drew instead of clearing it.
        ArrayList<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colours = new ArrayList<>();
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> colour : this.original.colorAttachments()) {
            colours.add(new RenderPassDescriptor.Attachment<>(colour.textureView(), Optional.empty()));
        }
        // Appended last, so its attachment index equals the original colour count, e.g. index 2
        // after two original targets.
        if (this.owner != null) {
            colours.add(new RenderPassDescriptor.Attachment<>(this.owner, Optional.empty()));
        }
        // A missing original depth attachment stays missing. An existing one is reused with its
        // clear dropped.
        RenderPassDescriptor.Attachment<OptionalDouble> depth = this.original.depthAttachment();
        this.delegate = this.encoder.createRenderPass(new RenderPassDescriptor(
                this.original.label(),
                List.copyOf(colours),
                depth == null ? null : new RenderPassDescriptor.Attachment<>(depth.textureView(), OptionalDouble.empty()),
                this.original.renderArea()));
        // Debug groups are pushed first so that every replayed binding lands inside them.
        for (Supplier<String> label : this.debugGroups) {
            this.delegate.pushDebugGroup(label);
        }
        if (this.pipeline != null) {
            this.delegate.setPipeline(this.pipeline);
        }
        for (Map.Entry<String, Uniform> entry : this.uniforms.entrySet()) {
            entry.getValue().bind(this.delegate, entry.getKey());
        }
        for (Map.Entry<Integer, GpuBufferSlice> entry : this.vertices.entrySet()) {
            this.delegate.setVertexBuffer(entry.getKey(), entry.getValue());
        }
        if (this.indexBuffer != null) {
            this.delegate.setIndexBuffer(this.indexBuffer, this.indexType);
        }
        if (this.constants != null) {
            // Passes a duplicate so the stored copy's position is not advanced and it can be
            // replayed on every reopen.
            this.delegate.pushConstants(this.constants.duplicate());
        }
        if (this.scissor != null) {
            this.delegate.enableScissor(this.scissor[0], this.scissor[1], this.scissor[2], this.scissor[3]);
        }
        return this.delegate;
    }

    @Override
    public void setPipeline(CompiledRenderPipeline value) {
        // Forwarding comes first, so a closed wrapper throws before anything is recorded.
        this.ready().setPipeline(value);
        this.pipeline = value;
    }

    @Override
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        this.ready().setUniform(name, view, sampler);
        // Captures the arguments in a rebinding callback; for a given name, whichever overload was
        // called last is what ready() replays.
        this.uniforms.put(name, (pass, key) -> pass.setUniform(key, view, sampler));
    }

    @Override
    public void setUniform(String name, GpuBuffer buffer) {
        this.ready().setUniform(name, buffer);
        this.uniforms.put(name, (pass, key) -> pass.setUniform(key, buffer));
    }

    @Override
    public void setUniform(String name, GpuBufferSlice buffer) {
        this.ready().setUniform(name, buffer);
        this.uniforms.put(name, (pass, key) -> pass.setUniform(key, buffer));
    }

    @Override
    public void pushConstants(ByteBuffer value) {
        this.ready().pushConstants(value);
        // Reallocates only when the stored buffer is too small. For example, a 64-byte copy
        // followed by a 32-byte push reuses the 64-byte buffer.
        if (this.constants == null || this.constants.capacity() < value.remaining()) {
            this.constants = ByteBuffer.allocateDirect(value.remaining());
        }
        // Copies from a duplicate so the caller's buffer position is not moved by the copy; flip()
        // sets the limit to the copied length.
        this.constants.clear().put(value.duplicate()).flip();
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        this.ready().enableScissor(x, y, width, height);
        // The array is allocated once and then overwritten on later calls.
        if (this.scissor == null) {
            this.scissor = new int[4];
        }
        this.scissor[0] = x;
        this.scissor[1] = y;
        this.scissor[2] = width;
        this.scissor[3] = height;
    }

    @Override
    public void disableScissor() {
        this.ready().disableScissor();
        // Null stops ready() from re-enabling scissor on the next reopen.
        this.scissor = null;
    }

    @Override
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        this.ready().setVertexBuffer(slot, buffer);
        this.vertices.put(slot, buffer);
    }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.ready().setIndexBuffer(buffer, type);
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    @Override
    public void pushDebugGroup(Supplier<String> label) {
        this.ready().pushDebugGroup(label);
        // Recorded so the group can be pushed again on a reopened pass and popped in suspend().
        this.debugGroups.add(label);
    }

    @Override
    public void popDebugGroup() {
        this.ready().popDebugGroup();
        // A pop with no recorded group is still forwarded to the pass, but leaves the list
        // untouched.
        if (!this.debugGroups.isEmpty()) {
            this.debugGroups.removeLast();
        }
    }

    /**
     * Not recorded; a timestamp or draw goes only to whichever pass is open at the time of the
     * call.
     */
    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        this.ready().writeTimestamp(pool, index);
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        this.ready().drawIndexed(indexCount, instanceCount, firstIndex, baseVertex, firstInstance);
    }

    @Override
    public void multiDrawIndexed(IntBuffer draws, int instanceCount, int baseVertex, int firstInstance) {
        this.ready().multiDrawIndexed(draws, instanceCount, baseVertex, firstInstance);
    }

    @Override
    public void multiDrawIndexed(PointerBuffer pointers, IntBuffer counts, IntBuffer bases, int count) {
        this.ready().multiDrawIndexed(pointers, counts, bases, count);
    }

    @Override
    public void drawIndexedIndirect(GpuBufferSlice buffer, int count) {
        this.ready().drawIndexedIndirect(buffer, count);
    }

    @Override
    public <T> void drawMultipleIndexed(Collection<RenderPass.Draw<T>> draws, GpuBuffer index, IndexType type, Collection<String> names, T data) {
        this.ready().drawMultipleIndexed(draws, index, type, names, data);
    }

    @Override
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        this.ready().draw(vertexCount, instanceCount, firstVertex, firstInstance);
    }

    @Override
    public void multiDraw(IntBuffer draws, int instanceCount, int firstVertex, int firstInstance) {
        this.ready().multiDraw(draws, instanceCount, firstVertex, firstInstance);
    }

    @Override
    public void multiDraw(IntBuffer first, IntBuffer counts, int count) {
        this.ready().multiDraw(first, counts, count);
    }

    @Override
    public void drawIndirect(GpuBufferSlice buffer, int count) {
        this.ready().drawIndirect(buffer, count);
    }

    @Override
    public void close() {
        // Repeated close() calls return here.
        if (this.closed) {
            return;
        }
        // Suspends first so the open pass gets its debug groups popped and is closed before the
        // recorded lists are emptied.
        this.suspend();
        this.closed = true;
        this.uniforms.clear();
        this.vertices.clear();
        this.debugGroups.clear();
        this.constants = null;
    }

    /**
     * Stored per uniform name by each setUniform overload; ready() calls it to rebind on a new
     * pass.
     */
    private interface Uniform {
        void bind(RenderPass pass, String name);
    }
}

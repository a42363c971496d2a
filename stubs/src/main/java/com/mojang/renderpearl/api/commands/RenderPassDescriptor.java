// Stand-in for RenderPearl's RenderPassDescriptor: the attachments (with optional clears) and area of a render pass.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public record RenderPassDescriptor(Supplier<String> label, List<Attachment<Optional<Vector4fc>>> colorAttachments,
        Attachment<OptionalDouble> depthAttachment, RenderPass.RenderArea renderArea) {

    public static Builder builder(Supplier<String> label) {
        return new Builder(label);
    }

    /** A view and its clear value (empty keeps the contents). */
    public record Attachment<T>(GpuTextureView textureView, T clearValue) {
    }

    public static final class Builder {
        private final Supplier<String> label;
        private final List<Attachment<Optional<Vector4fc>>> colors = new ArrayList<>();
        private Attachment<OptionalDouble> depth;
        private RenderPass.RenderArea area;

        private Builder(Supplier<String> label) {
            this.label = label;
        }

        public Builder withColorAttachment(GpuTextureView view) {
            colors.add(new Attachment<>(view, Optional.empty()));
            return this;
        }

        public Builder withDepthAttachment(GpuTextureView view) {
            depth = new Attachment<>(view, OptionalDouble.empty());
            return this;
        }

        public Builder withRenderArea(RenderPass.RenderArea area) {
            this.area = area;
            return this;
        }

        /** Without an explicit area the pass covers its first attachment. */
        public RenderPassDescriptor build() {
            RenderPass.RenderArea covered = area;
            if (covered == null) {
                GpuTextureView first = colors.isEmpty() ? depth.textureView() : colors.getFirst().textureView();
                covered = new RenderPass.RenderArea(0, 0, first.getWidth(0), first.getHeight(0));
            }
            return new RenderPassDescriptor(label, List.copyOf(colors), depth, covered);
        }
    }
}

// Stand-in for RenderPearl's BindGroupLayout: the named bindings of one bind group.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<UniformDescription> uniforms) {
    public BindGroupLayout {
        uniforms = List.copyOf(uniforms);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A binding; the format is null except for texel buffers. */
    public record UniformDescription(String name, UniformType type, GpuFormat format) {
    }

    public static final class Builder {
        private final List<UniformDescription> uniforms = new ArrayList<>();

        private Builder() {
        }

        public Builder withUniform(String name, UniformType type) {
            return withUniform(name, type, null);
        }

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            uniforms.add(new UniformDescription(name, type, format));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(uniforms);
        }
    }
}

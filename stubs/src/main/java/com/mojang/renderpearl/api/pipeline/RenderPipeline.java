// Stand-in for RenderPearl's RenderPipeline: a pipeline description (location, shaders, bindings, targets, depth), compared by identity.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final ShaderDefines shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.shaders = Collections.unmodifiableMap(new EnumMap<>(builder.shaders));
        this.shaderDefines = new ShaderDefines(builder.flags);
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetStates = List.copyOf(builder.colorTargetStates);
        this.depthStencilState = builder.depthStencilState;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, Identifier> getShaders() {
        return shaders;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    /** Null when the pipeline has no depth test. */
    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public static final class Builder {
        private Identifier location;
        private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private DepthStencilState depthStencilState;
        private final Set<String> flags = new HashSet<>();

        private Builder() {
        }

        /** A preprocessor flag the shaders are compiled with. */
        public Builder withShaderDefine(String flag) {
            flags.add(flag);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /** A vanilla shader path such as "core/screenquad". */
        public Builder withVertexShader(String path) {
            shaders.put(ShaderType.VERTEX, Identifier.withDefaultNamespace(path));
            return this;
        }

        public Builder withVertexShader(Identifier id) {
            shaders.put(ShaderType.VERTEX, id);
            return this;
        }

        public Builder withFragmentShader(Identifier id) {
            shaders.put(ShaderType.FRAGMENT, id);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetStates.add(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        /** Only triangles are drawn here, so the topology is not kept. */
        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        /** Nothing is rasterised here, so face culling is not kept. */
        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}

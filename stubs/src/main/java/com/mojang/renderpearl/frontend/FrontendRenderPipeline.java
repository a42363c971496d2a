// Stand-in for RenderPearl's FrontendRenderPipeline: a compiled pipeline with its name, uniforms and colour targets.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import java.util.List;

public final class FrontendRenderPipeline implements CompiledRenderPipeline, AutoCloseable {
    private final String name;
    private final List<BindGroupLayout.UniformDescription> uniforms;
    private final List<ColorTargetState> colorTargetStates;
    private final BackendRenderPipeline backend;
    private boolean closed;

    public FrontendRenderPipeline(RenderPipeline pipeline, BackendRenderPipeline backend) {
        this.name = pipeline.getLocation().toString();
        this.uniforms = pipeline.getBindGroupLayouts().stream().flatMap(layout -> layout.uniforms().stream()).toList();
        this.colorTargetStates = pipeline.getColorTargetStates();
        this.backend = backend;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            backend.close();
        }
    }
}

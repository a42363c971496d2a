// Stand-in for RenderPearl's CompiledRenderPipeline: a pipeline ready to bind, until it is closed.
package com.mojang.renderpearl.api.pipeline;

public interface CompiledRenderPipeline {
    boolean isClosed();
}

// Stand-in for RenderPearl's BackendRenderPipeline: the backend pipeline made from its shader modules and uniform slots.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.util.List;
import java.util.Map;

public final class BackendRenderPipeline implements AutoCloseable {
    private final CreateInfo info;

    public BackendRenderPipeline(CreateInfo info) {
        this.info = info;
    }

    /** Frees the shader modules. */
    @Override
    public void close() {
        info.shaders().forEach(shader -> shader.module().close());
    }

    /** What the backend needs: the pipeline name, one module per stage and each uniform's slot. */
    public record CreateInfo(String name, List<Shader> shaders, Map<String, Integer> uniforms) {
        public CreateInfo {
            shaders = List.copyOf(shaders);
            uniforms = Map.copyOf(uniforms);
        }

        public record Shader(ShaderType type, SpvModule module) {
        }
    }
}

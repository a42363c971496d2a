// Stand-in for RenderPearl's PipelineBuilder: loads and compiles each shader stage of a pipeline and numbers its uniforms.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class PipelineBuilder {
    private final GlslCompiler compiler;

    public PipelineBuilder(GlslCompiler compiler) {
        this.compiler = compiler;
    }

    private static String loadShaderSource(Identifier id, ShaderType type, ShaderSource source) {
        return source.get(id, type);
    }

    /** Fills shaders and uniforms; on a failure the modules compiled so far are freed. */
    public BackendRenderPipeline.CreateInfo generateBackendCreateInfo(RenderPipeline pipeline, ShaderSource source,
            ReferenceArrayList<BackendRenderPipeline.CreateInfo.Shader> shaders, Object2IntOpenHashMap<String> uniforms) {
        try {
            for (Map.Entry<ShaderType, Identifier> entry : pipeline.getShaders().entrySet()) {
                String text = loadShaderSource(entry.getValue(), entry.getKey(), source);
                if (text == null) {
                    throw new IllegalStateException("Missing " + entry.getKey() + " shader " + entry.getValue()
                            + " of " + pipeline.getLocation());
                }
                shaders.add(new BackendRenderPipeline.CreateInfo.Shader(entry.getKey(), compiler.compileToSpv(
                        entry.getValue().toString(), text, entry.getKey(), pipeline.getShaderDefines(), source)));
            }
        } catch (RuntimeException error) {
            shaders.forEach(shader -> shader.module().close());
            throw error;
        }
        for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            for (BindGroupLayout.UniformDescription uniform : layout.uniforms()) {
                uniforms.put(uniform.name(), uniforms.size());
            }
        }
        return new BackendRenderPipeline.CreateInfo(pipeline.getLocation().toString(), shaders, uniforms);
    }
}

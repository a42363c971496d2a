// Stand-in for RenderPearl's GlslCompiler: GLSL compiled to SPIR-V for Vulkan by LWJGL's shaderc, with the pipeline's
// defines as macros; plain uniforms are bound and located automatically, loose ones gathered into a default block.
package com.mojang.renderpearl.frontend.shaders;

import static org.lwjgl.util.shaderc.Shaderc.*;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderDefines;

import org.lwjgl.system.MemoryUtil;

public class GlslCompiler {
    /** The module, or an IllegalStateException with shaderc's messages. */
    public SpvModule compileToSpv(String name, String source, ShaderType type, ShaderDefines defines, ShaderSource includes) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        long result = 0;
        try {
            shaderc_compile_options_set_auto_bind_uniforms(options, true);
            shaderc_compile_options_set_auto_map_locations(options, true);
            shaderc_compile_options_set_vulkan_rules_relaxed(options, true);
            for (String flag : defines.flags()) shaderc_compile_options_add_macro_definition(options, flag, "");
            result = shaderc_compile_into_spv(compiler, source,
                    type == ShaderType.VERTEX ? shaderc_vertex_shader : shaderc_fragment_shader, name, "main", options);
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                throw new IllegalStateException("Cannot compile " + name + ": " + shaderc_result_get_error_message(result));
            }
            ByteBuffer spv = shaderc_result_get_bytes(result);
            ByteBuffer owned = MemoryUtil.memAlloc(spv.remaining());
            owned.put(spv).flip();
            return new SPIRVModule(owned, type);
        } finally {
            if (result != 0) shaderc_result_release(result);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }
}

// Stand-in for RenderPearl's GlslCompiler: no GLSL is compiled; the module holds the source text's bytes as given.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.ShaderDefines;

import org.lwjgl.system.MemoryUtil;

public class GlslCompiler {
    public SpvModule compileToSpv(String name, String source, ShaderType type, ShaderDefines defines, ShaderSource includes) {
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
        buffer.put(bytes).flip();
        return new SPIRVModule(buffer, type);
    }
}

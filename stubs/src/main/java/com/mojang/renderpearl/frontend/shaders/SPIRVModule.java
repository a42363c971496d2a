// Stand-in for RenderPearl's SPIRVModule: owns a natively allocated buffer of SPIR-V bytes and frees it on close.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class SPIRVModule implements SpvModule {
    private ByteBuffer spv;

    /** Takes ownership of a buffer from MemoryUtil.memAlloc. */
    public SPIRVModule(ByteBuffer spv, ShaderType type) {
        this.spv = spv;
    }

    @Override
    public ByteBuffer spv() {
        return spv;
    }

    @Override
    public void close() {
        if (spv != null) {
            MemoryUtil.memFree(spv);
            spv = null;
        }
    }
}

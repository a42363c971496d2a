// Stand-in for RenderPearl's SpvModule: a compiled shader stage as SPIR-V bytes.
package com.mojang.renderpearl.backend.api;

import java.nio.ByteBuffer;

public interface SpvModule extends AutoCloseable {
    ByteBuffer spv();

    @Override
    void close();
}

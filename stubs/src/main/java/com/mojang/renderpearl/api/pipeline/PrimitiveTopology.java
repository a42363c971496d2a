// Stand-in for RenderPearl's PrimitiveTopology: how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES
}

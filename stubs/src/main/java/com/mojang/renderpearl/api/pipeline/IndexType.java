// Stand-in for RenderPearl's IndexType: the width of an index.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT,
    INT
}

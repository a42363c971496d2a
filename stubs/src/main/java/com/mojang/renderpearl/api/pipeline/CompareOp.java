// Stand-in for RenderPearl's CompareOp: a depth test.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    EQUAL,
    LESS_THAN_OR_EQUAL,
    ALWAYS_PASS
}

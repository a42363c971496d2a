// Stand-in for RenderPearl's ShaderType: the shader stages.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}

// Stand-in for RenderPearl's ShaderSource: finds the text of a shader, or null.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}

// Stand-in for Minecraft's ShaderDefines: the preprocessor flags a pipeline compiles with.
package net.minecraft.client.renderer;

import java.util.Set;

public record ShaderDefines(Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Set.of());

    public ShaderDefines {
        flags = Set.copyOf(flags);
    }
}

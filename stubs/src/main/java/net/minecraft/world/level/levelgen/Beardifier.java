// Stand-in for Minecraft's Beardifier: structure terrain adjustment; only its sampler-context key is used.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;

public final class Beardifier {
    public static final ContextKey<Beardifier> CONTEXT_KEY = new ContextKey<>(Identifier.withDefaultNamespace("beardifier"));

    private Beardifier() {
    }
}

// Stand-in for Minecraft's BlendingData: the type only; chunks here are never blended with old terrain.
package net.minecraft.world.level.levelgen.blending;

public final class BlendingData {
    private BlendingData() {
    }
}

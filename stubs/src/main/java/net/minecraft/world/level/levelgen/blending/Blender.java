// Stand-in for Minecraft's Blender: the no-op blender, the only one here.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}

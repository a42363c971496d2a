// Stand-in for Minecraft's CardinalLighting: how a dimension shades block faces by direction.
package net.minecraft.world.level;

public final class CardinalLighting {
    private CardinalLighting() {
    }

    public enum Type {
        DEFAULT,
        NETHER
    }
}

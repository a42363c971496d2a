// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    private final int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}

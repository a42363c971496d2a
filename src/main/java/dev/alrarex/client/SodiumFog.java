package dev.alrarex.client;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** What the fog log line adds when Sodium draws the terrain the LOD fog must meet. */
final class SodiumFog {
    private SodiumFog() {
    }

    /**
     * Empty without Sodium; otherwise ", Sodium ..." with the render distance its terrain, and so
     * its fog, reaches.
     */
    static String describe(Minecraft minecraft) {
        if (!FabricLoader.getInstance().isModLoaded("sodium")) return "";
        // Sodium draws the chunk terrain up to the vanilla render distance, 16 blocks per chunk.
        return ", Sodium terrain to " + minecraft.options.getEffectiveRenderDistance() * 16 + " blocks";
    }
}

// Stand-in for Minecraft's ChunkSectionLayerGroup: the groups chunk sections are drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE,
    TRANSLUCENT
}

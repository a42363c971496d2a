// Stand-in for Minecraft's LayerLightEventListener: one light layer's stored section data.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The section's light, or null when none is stored. */
    DataLayer getDataLayerData(SectionPos section);
}

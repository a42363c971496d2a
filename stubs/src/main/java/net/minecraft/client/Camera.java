// Stand-in for Minecraft's Camera: where the view is, with the environment attributes sampled there.
package net.minecraft.client;

import net.minecraft.world.attribute.EnvironmentAttributeProbe;

public class Camera {
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** The partial tick the camera's entity is drawn at; no entity is ever frozen here. */
    public float getCameraEntityPartialTicks(DeltaTracker deltaTracker) {
        return deltaTracker.getGameTimeDeltaPartialTick(true);
    }
}

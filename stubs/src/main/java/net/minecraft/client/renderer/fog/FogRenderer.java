// Stand-in for Minecraft's FogRenderer: works out a frame's fog from the environment and the render distance.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

public class FogRenderer {
    /** The blocks over which the chunk fog thickens before the render distance. */
    private static final float CHUNK_FOG_SPAN = 32.0f;

    private final FogEnvironment environment = new AtmosphericFogEnvironment();

    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, ClientLevel level) {
        FogData fog = new FogData();
        float renderDistance = renderDistanceChunks * 16;
        environment.setupFog(fog, camera, level, renderDistance, deltaTracker);
        fog.renderDistanceStart = Math.max(0.0f, renderDistance - CHUNK_FOG_SPAN);
        fog.renderDistanceEnd = renderDistance;
        fog.skyEnd = renderDistance;
        return fog;
    }
}

// Stand-in for Minecraft's GameRenderer: the main render target and the camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

/**
 * Keeps the render target and camera passed to its constructor and returns them unchanged.
 */
public class GameRenderer {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera;

    public GameRenderer(RenderTarget mainRenderTarget, Camera mainCamera) {
        this.mainRenderTarget = mainRenderTarget;
        this.mainCamera = mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}

// Stand-in for Minecraft's LevelRenderState: what one frame of the level is rendered from.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}

// Stand-in for Minecraft's CameraRenderState: the camera as one frame renders it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;

import org.joml.Matrix4f;
import org.joml.Vector3d;

public class CameraRenderState {
    public boolean initialized;
    /** Block coordinates of the eye. */
    public Vector3d pos = new Vector3d();
    public float yRot;
    public float cameraEntityPartialTicks;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public float depthFar;
    public FogData fogData = new FogData();
}

// Stand-in for Minecraft's FogData: one frame's fog colour and distances in blocks.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public Vector4f color = new Vector4f();
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
}

// Stand-in for Minecraft's EnvironmentAttributeProbe: the environment attribute values where a camera is.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {
    /** The attribute's value where the camera is: its default, since nothing here sets the surroundings apart. */
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTicks) {
        return attribute.defaultValue();
    }
}

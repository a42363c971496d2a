// Stand-in for Minecraft's EnvironmentAttributeReader: the type only.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeReader {
}

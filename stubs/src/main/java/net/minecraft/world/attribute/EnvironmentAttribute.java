// Stand-in for Minecraft's EnvironmentAttribute: a named property of the surroundings (fog, sun, light) and its default value.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}

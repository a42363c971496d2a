// Stand-in for Minecraft's DataVersion: the number of a save format.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}

// Stand-in for Minecraft's WorldVersion: the game version's name and data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public record WorldVersion(String name, DataVersion dataVersion) {
}

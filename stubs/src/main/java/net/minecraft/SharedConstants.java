// Stand-in for Minecraft's SharedConstants: the running game version and its data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("stand-in", new DataVersion(4600));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}

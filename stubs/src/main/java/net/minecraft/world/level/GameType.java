// Stand-in for Minecraft's GameType: a player's game mode.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** The mode's name as commands take it. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

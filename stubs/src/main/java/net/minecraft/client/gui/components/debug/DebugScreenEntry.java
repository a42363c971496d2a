// Stand-in for Minecraft's DebugScreenEntry: one section of the debug screen, which writes its lines when shown.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, Level level, LevelChunk clientChunk, LevelChunk serverChunk);

    /** Whether it shows when the server reduces debug info. */
    boolean isAllowed(boolean reducedDebugInfo);
}

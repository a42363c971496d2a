// Stand-in for Minecraft's DebugScreenEntryList: which debug-screen entries are shown now, and whether the overlay (F3) is open.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final List<Identifier> currentlyEnabled = new ArrayList<>();
    private boolean isOverlayVisible;

    public List<Identifier> getCurrentlyEnabled() {
        return currentlyEnabled;
    }

    public boolean isOverlayVisible() {
        return isOverlayVisible;
    }

    public void setOverlayVisible(boolean visible) {
        isOverlayVisible = visible;
        rebuildCurrentList();
    }

    /** Works out the shown entries again; the stand-in game enables none of its own, so mods add theirs at the tail. */
    public void rebuildCurrentList() {
        currentlyEnabled.clear();
    }
}

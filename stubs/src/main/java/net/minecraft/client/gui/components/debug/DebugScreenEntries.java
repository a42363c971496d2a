// Stand-in for Minecraft's DebugScreenEntries: every debug-screen entry the game knows, by id.
package net.minecraft.client.gui.components.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    /**
     * No game entries are registered in this stub, unlike Minecraft's, which fills the map with
     * its own at class load.
     */
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new LinkedHashMap<>();

    private DebugScreenEntries() {
    }

    private static Identifier register(Identifier id, DebugScreenEntry entry) {
        ENTRIES.put(id, entry);
        return id;
    }

    public static Map<Identifier, DebugScreenEntry> allEntries() {
        return Collections.unmodifiableMap(ENTRIES);
    }
}

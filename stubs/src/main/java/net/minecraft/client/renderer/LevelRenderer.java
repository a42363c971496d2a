// Stand-in for Minecraft's LevelRenderer: the chunk sections waiting to be built, and a frame of the level, which fires the level render events in order.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.SectionPos;

public class LevelRenderer {
    private final Set<SectionPos> dirty = new HashSet<>();

    /** Queues a section to be built again, e.g. after its chunk loaded or a block changed. */
    public synchronized void setSectionDirty(SectionPos section) {
        dirty.add(section);
    }

    /** Whether every queued section has been built (and so drawn). */
    public synchronized boolean hasRenderedAllSections() {
        return dirty.isEmpty();
    }

    /**
     * One frame: builds the queued sections, then runs the main pass with its events: START_MAIN
     * before the terrain, BEFORE_TRANSLUCENT_TERRAIN after the opaque terrain, END_MAIN at the end.
     */
    public void renderLevel(GameRenderer gameRenderer, LevelRenderState state) {
        synchronized (this) {
            dirty.clear();
        }
        LevelTerrainRenderContext context = new LevelTerrainRenderContext(gameRenderer, state);
        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().beforeTranslucentTerrain(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
    }
}

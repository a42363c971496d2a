// Stand-in for Fabric API's LevelRenderEvents: listener lists the level render fires, in order, each frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    /** Before the terrain of the main pass. */
    public static final Event<StartMain> START_MAIN = new Event<>(StartMain.class, listeners -> context -> {
        for (StartMain listener : listeners) {
            listener.startMain(context);
        }
    });

    /** After the opaque terrain, before the translucent terrain. */
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = new Event<>(
            BeforeTranslucentTerrain.class, listeners -> context -> {
                for (BeforeTranslucentTerrain listener : listeners) {
                    listener.beforeTranslucentTerrain(context);
                }
            });

    /** After the main pass is composited. */
    public static final Event<EndMain> END_MAIN = new Event<>(EndMain.class, listeners -> context -> {
        for (EndMain listener : listeners) {
            listener.endMain(context);
        }
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void beforeTranslucentTerrain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}

// Stand-in for Fabric API's ServerLifecycleEvents: fired once a server has started and when it begins to stop.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric API also fires SERVER_STARTING and SERVER_STOPPED, among others; this stub has only these
 * two events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class,
            listeners -> server -> {
                for (ServerStarted listener : listeners) listener.onServerStarted(server);
            });

    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ServerStopping.class,
            listeners -> server -> {
                for (ServerStopping listener : listeners) listener.onServerStopping(server);
            });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}

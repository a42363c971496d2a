package dev.alrarex.dev;

import java.util.List;

/** The other Minecraft clients the bench environment reports as running. */
public final class MinecraftClients {

    private MinecraftClients() {
    }

    /**
     * Returns the bench environment's list as given; no copy is made here.
     */
    public static List<String> running() {
        return BenchEnvironment.otherClients();
    }
}

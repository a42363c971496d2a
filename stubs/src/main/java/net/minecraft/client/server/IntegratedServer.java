// Stand-in for Minecraft's IntegratedServer: the server a singleplayer client runs in-process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, RegistryAccess registries) {
        super(worldFolder, registries);
    }
}

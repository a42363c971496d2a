// Stand-in for Minecraft's DedicatedServer: a server on its own, open to players from other machines.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldFolder, RegistryAccess registries) {
        super(worldFolder, registries);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    @Override
    public boolean isPublished() {
        return true;
    }
}

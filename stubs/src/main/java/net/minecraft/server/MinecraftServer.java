// Stand-in for Minecraft's MinecraftServer: a world folder, its registries and its players.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registries;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldFolder, RegistryAccess registries) {
        this.worldFolder = worldFolder;
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}

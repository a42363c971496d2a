// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode as the server set it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final GameType localPlayerMode;

    public MultiPlayerGameMode(GameType localPlayerMode) {
        this.localPlayerMode = localPlayerMode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }
}

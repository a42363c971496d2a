// Stand-in for Minecraft's LocalPlayer: the player this client controls, in the client's level.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** Turns the player to face yaw and pitch at once, with no turn to draw between frames. */
    public void absSnapRotationTo(float yaw, float pitch) {
        setYRot(yaw);
        setXRot(pitch);
        yRotO = yaw;
        xRotO = pitch;
    }
}

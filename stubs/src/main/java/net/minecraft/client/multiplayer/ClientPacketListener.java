// Stand-in for Minecraft's ClientPacketListener: the client's side of a play connection, with the registries the server sent.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final RegistryAccess registries;

    public ClientPacketListener(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}

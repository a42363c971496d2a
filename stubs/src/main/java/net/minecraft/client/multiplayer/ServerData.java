// Stand-in for Minecraft's ServerData: the server entry the client joined, by address and kind.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}

// Stand-in for Minecraft's CommandSource: where the messages of a command go (a player's chat, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}

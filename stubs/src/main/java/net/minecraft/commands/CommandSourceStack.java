// Stand-in for Minecraft's CommandSourceStack: who runs a command, at what permission level, and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final CommandSource output;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(CommandSource output, int permissionLevel, boolean silent) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The same source with its replies dropped. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(output, permissionLevel, true);
    }

    /** Replies to the source; here no other operator is told, whatever broadcast asks. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) output.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.sendSystemMessage(message);
    }
}

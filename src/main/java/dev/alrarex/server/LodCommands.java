/*
 * Registers a gamemaster-only /lod command tree with status, pause, resume and reload branches.
 * Each branch runs an action against whichever LodServer the supplied getter returns when the
 * command executes. reply turns the action's lines into chat feedback, or sends a failure message
 * when no server is running. Pause and resume report the result of hold.
 */
package dev.alrarex.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Server-side /lod controls, with the LOD stack's own status lines. */
final class LodCommands {

    private LodCommands() {}

    /**
     * The supplier is queried on every command run, not at install, so a server started or
     * replaced later is still reached.
     */
    static void install(Supplier<LodServer> current) {
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registries, environment) -> register(dispatcher, current));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 Supplier<LodServer> current) {
        dispatcher.register(Commands.literal("lod")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status")
                        .executes(c -> reply(c, current, LodServer::statusLines)))
                .then(Commands.literal("pause")
                        .executes(c -> reply(c, current, lod -> List.of(lod.hold(true)
                                ? "Alrarex: LOD background work held; players are still answered. "
                                  + "/lod resume releases it."
                                : "Alrarex: LOD serving is off; nothing to pause."))))
                .then(Commands.literal("resume")
                        .executes(c -> reply(c, current, lod -> List.of(lod.hold(false)
                                ? "Alrarex: LOD background work released."
                                : "Alrarex: LOD serving is off; nothing to resume."))))
                .then(Commands.literal("reload")
                        .executes(c -> reply(c, current, LodServer::reload))));
    }

    private static int reply(CommandContext<CommandSourceStack> context,
                             Supplier<LodServer> current, Function<LodServer, List<String>> action) {
        LodServer lod = current.get();
        if (lod == null) {
            context.getSource().sendFailure(
                    Component.literal("The Alrarex LOD server is not running."));
            // Zero tells Brigadier the command failed.
            return 0;
        }
        List<String> lines = action.apply(lod);
        // Output starting with "Alrarex LOD serving " goes only to the issuer. Any other output is
        // also broadcast to other operators. An empty list sends nothing and still counts as
        // success.
        boolean broadcast = !lines.isEmpty()
                && !lines.get(0).startsWith("Alrarex LOD serving ");
        for (String line : lines) {
            context.getSource().sendSuccess(() -> Component.literal(line), broadcast);
        }
        // A count of one reports a single successful execution.
        return 1;
    }
}

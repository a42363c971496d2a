// Stand-in for Minecraft's dedicated server Main: a server with an overworld from the seed on the command line,
// run until stopped, with the lines typed on standard input as its console.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    private Main() {
    }

    /** {@code [--gameDir dir] [--world name] [--seed number]}; the world folder is under the game dir. */
    public static void main(String[] args) {
        MinecraftServer server = new DedicatedServer(Path.of(option(args, "--gameDir", "."))
                .resolve(option(args, "--world", "world")), VanillaRegistries.createLookup());
        server.createLevels(Long.parseLong(option(args, "--seed", "0")));
        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.runServer();
    }

    /** Hands each typed line to the server thread: stop, or a command run as the console, its replies in the log. */
    private static void readConsole(MinecraftServer server) {
        for (String line; (line = IO.readln()) != null; ) {
            String typed = line.strip();
            server.execute(() -> {
                if (typed.equals("stop")) server.halt(false);
                else if (!typed.isEmpty()) {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), typed);
                }
            });
        }
    }

    private static String option(String[] args, String name, String fallback) {
        int at = Arrays.asList(args).indexOf(name);
        return at >= 0 && at + 1 < args.length ? args[at + 1] : fallback;
    }
}

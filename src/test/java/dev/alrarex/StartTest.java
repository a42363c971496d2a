package dev.alrarex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start through the launcher that applies the mixins, each in its own JVM as the README runs it: Mixin
 * is set up once a JVM, for one side, so a launch here would fix the side for every later test.
 */
class StartTest {
    @Test
    void typedLodStatusAnswersAndStopStopsTheServer(@TempDir Path gameDir) throws Exception {
        String printed = java(gameDir, "/lod status\nstop\n",
                Launcher.class.getName(), "server", "--gameDir", gameDir.toString(), "--seed", "7");
        assertTrue(printed.contains("Alrarex LOD serving on"), printed);
        assertTrue(printed.contains("LOD server stopped"), printed);
    }

    @Test
    void theLauncherAppliesTheCommonMixinsToTheGame(@TempDir Path gameDir) throws Exception {
        String printed = java(gameDir, "", StartTest.class.getName(), gameDir.toString());
        assertTrue(printed.contains("bridged: true true"), printed);
    }

    /** Launches a server's mods and prints whether the generators the game loads carry the common mixins' bridges. */
    public static void main(String[] args) throws Exception {
        ClassLoader game = Launcher.launch(EnvType.SERVER, Path.of(args[0])).getClassLoader();
        System.out.println("bridged: "
                + game.loadClass("dev.alrarex.bridge.NoiseGeneratorAccess").isAssignableFrom(
                        game.loadClass("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator"))
                + " " + game.loadClass("dev.alrarex.bridge.ChunkGeneratorAccess").isAssignableFrom(
                        game.loadClass("net.minecraft.world.level.chunk.ChunkGenerator")));
    }

    /** Runs a main class on this class path in a new JVM, types the input and returns what it printed once it ends. */
    private static String java(Path dir, String input, String... command) throws Exception {
        List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        line.addAll(List.of(command));
        Path printed = dir.resolve("printed.txt");
        Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(printed.toFile()).start();
        try (OutputStream typed = process.getOutputStream()) {
            typed.write(input.getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = process.waitFor(1, TimeUnit.MINUTES);
        process.destroyForcibly();
        assertTrue(ended, Files.readString(printed));
        return Files.readString(printed);
    }
}

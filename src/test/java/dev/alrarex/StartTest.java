package dev.alrarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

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

    @Test
    void theModsButtonOpensTheSettingsWhereAChangedRowIsSavedOnCloseAndReachesTheOpenSession(@TempDir Path gameDir)
            throws Exception {
        // Vitrail with a pack on draws the LODs here, so the session stays open.
        String printed = java(gameDir,
                "options\npress LOD settings\npress Tint levels\npress Done\nquit\n",
                "-Dfabric.addMods=" + Path.of("stubs/mods/vitrail").toAbsolutePath(),
                "-Dalrarex.devPackSwitch=0:shader=test.zip", Launcher.class.getName(), "client",
                "--gameDir", gameDir.toString(), "--seed", "7");
        // The options screen is shown before and after the settings, each time with the button once.
        assertEquals(2, printed.split("\\[LOD settings]", -1).length - 1, printed);
        assertTrue(printed.contains("Screen: LOD Settings\n  General\n"), printed);
        assertTrue(printed.contains("LOD settings changed that need a reload; reopening the LOD session"), printed);
        assertTrue(JsonParser.parseString(Files.readString(gameDir.resolve("config/alrarex.json"))).getAsJsonObject()
                .get("tintLevels").getAsBoolean(), printed);
    }

    @Test
    void clearingTheCacheAsksFirstThenEmptiesIt(@TempDir Path gameDir) throws Exception {
        Path cache = gameDir.resolve("alrarex/cache/world");
        Path tiles = Files.createDirectories(cache.resolve("minecraft_overworld")).resolve("tiles.bin");
        Files.write(tiles, new byte[3 << 20]);
        String printed = client(gameDir,
                "options\npress LOD settings\ntick 20\npress Clear cache\npress Clear\ntick 20\nquit\n");
        assertTrue(printed.contains("Screen: Clear the LOD cache?\n  This deletes 3 MiB"), printed);
        assertFalse(Files.exists(tiles.getParent()), printed);
        assertTrue(Files.exists(cache.resolve("looks.dat")), printed);
    }

    @Test
    void theDebugScreenShowsTheLodLinesWhileDebugOverlayIsOn(@TempDir Path gameDir) throws Exception {
        String printed = client(gameDir,
                "debug\noptions\npress LOD settings\npress Debug overlay\ndebug\npress Debug overlay\ndebug\nquit\n");
        String[] screens = printed.split("\nDebug screen\n");
        assertEquals(4, screens.length, printed);
        assertFalse(screens[1].split("\n> ")[0].contains("\n  LOD"), printed);
        assertTrue(screens[2].split("\n> ")[0].contains("\n  LOD: "), printed);
        assertFalse(screens[3].split("\n> ")[0].contains("\n  LOD"), printed);
    }

    /** Starts the client in singleplayer, types the input and returns what it printed. */
    private static String client(Path gameDir, String input) throws Exception {
        return java(gameDir, input, Launcher.class.getName(), "client", "--gameDir", gameDir.toString(), "--seed", "7");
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

    /**
     * Runs a main class (after any JVM options) on this class path in a new JVM, types the input and returns what it
     * printed once it ends.
     */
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

/*
 * Starts the program through the Fabric launcher, each test in its own JVM, types console or game
 * lines into it, and checks what it printed and the files it left in the game folder. A client
 * config written before the launch decides what the debug screen shows. Several assertions split
 * the printed text at an echoed "> " input line to see output from before or after that input.
 * main runs only in the child JVM that the mixin test starts, and it reports through standard
 * output.
 */
package dev.alrarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.render.metal.dev.MetalTestHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start through the launcher that applies the mixins, each in its own JVM as the README runs it. */
class StartTest {
    @Test
    void theConsoleAnswersTheLodCommandsAndStopStopsTheServer(@TempDir Path gameDir) throws Exception {
        String printed;
        try (Launched server = Launched.server(gameDir)) {
            // "stop" ends the server, and end() closes the input and waits for the process to
            // exit, so every check below reads the complete output.
            printed = server.type("/lod status", "/lod pause", "/lod resume", "/lod reload", "stop").end();
        }
        // No player ever connects, so the status shows zero sessions.
        assertTrue(printed.contains("Alrarex LOD serving on, sessions 0"), printed);
        assertTrue(printed.contains("Alrarex: LOD background work held; players are still answered. /lod resume releases it."),
                printed);
        assertTrue(printed.contains("Alrarex: LOD background work released."), printed);
        assertTrue(printed.contains("No live setting changed."), printed);
        assertTrue(printed.contains("LOD server stopped"), printed);
    }

    @Test
    void theLauncherAppliesTheCommonMixinsToTheGame(@TempDir Path gameDir) throws Exception {
        // This class's own main runs in the child JVM, with the temporary game folder as its only
        // argument.
        try (Launched launched = Launched.java(gameDir, StartTest.class.getName(), gameDir.toString())) {
            String printed = launched.end();
            assertTrue(printed.contains("bridged: true true"), printed);
        }
    }

    @Test
    void theModsButtonOpensTheSettingsWhereALiveChangeReachesTheSessionAndAReloadKeyReopensItOnClose(
            @TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // With debugOverlay on, the typed "debug" prints the LOD lines that the radius check below
        // reads.
        Files.writeString(gameDir.resolve("config/alrarex.json"), "{\"debugOverlay\": true}");
        String printed;
        // Vitrail with a pack on draws the LODs here, so the session stays open.
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK)) {
            printed = game.type("options", "press LOD settings", "press Distance", "debug", "press Tint levels",
                    "tick 20", "press Done", "quit").end();
        }
        // The options screen is shown before and after the settings, each time with the button once.
        assertEquals(2, printed.split("\\[LOD settings]", -1).length - 1, printed);
        assertTrue(printed.contains("Screen: LOD Settings\n  General\n"), printed);
        // The radius is read from the Distance button as printed after the press.
        Matcher distance = Pattern.compile("\\[Distance: (\\d+) chunks]").matcher(printed.split("> press Distance")[1]);
        assertTrue(distance.find(), printed);
        int radius = Integer.parseInt(distance.group(1));
        // The debug screen printed before "press Tint levels" already shows that radius, so the
        // distance change reached the open session without a reload.
        assertTrue(printed.split("> press Tint levels")[0].contains("\n  LOD vitrail: " + radius + " chunks"), printed);
        String reopened = "LOD settings changed that need a reload; reopening the LOD session";
        // The reload notice must appear only after Done. This shows that the tint change waits for
        // the settings screen to close.
        assertFalse(printed.split("> press Done")[0].contains(reopened), printed);
        assertTrue(printed.split("> press Done")[1].contains(reopened), printed);
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/alrarex.json"))).getAsJsonObject();
        assertTrue(saved.get("tintLevels").getAsBoolean(), printed);
        assertEquals(radius, saved.get("radiusChunks").getAsInt(), printed);
    }

    @Test
    void clearingTheCacheAsksFirstThenEmptiesIt(@TempDir Path gameDir) throws Exception {
        Path cache = gameDir.resolve("alrarex/cache/world");
        Path tiles = Files.createDirectories(cache.resolve("minecraft_overworld")).resolve("tiles.bin");
        // 3 << 20 is 3,145,728 bytes, exactly 3 MiB, which is the size the confirmation screen
        // must report.
        Files.write(tiles, new byte[3 << 20]);
        String printed;
        try (Launched game = Launched.client(gameDir)) {
            printed = game.type("options", "press LOD settings", "tick 20", "press Clear cache", "press Clear", "tick 20",
                    "quit").end();
        }
        assertTrue(printed.contains("Screen: Clear the LOD cache?\n  This deletes 3 MiB"), printed);
        // The clear removes the dimension folder that held the tiles, but afterwards the world
        // folder still has looks.dat.
        assertFalse(Files.exists(tiles.getParent()), printed);
        assertTrue(Files.exists(cache.resolve("looks.dat")), printed);
    }

    @Test
    void theDebugScreenShowsTheLodLinesWhileDebugOverlayIsOn(@TempDir Path gameDir) throws Exception {
        String printed;
        try (Launched game = Launched.client(gameDir)) {
            printed = game.type("debug", "options", "press LOD settings", "press Debug overlay", "debug",
                    "press Debug overlay", "debug", "quit").end();
        }
        String[] screens = printed.split("\nDebug screen\n");
        // Splitting on the three debug screens gives four pieces. Piece 0 is the text before the
        // first screen, piece 1 is with the overlay off, piece 2 is after the first toggle turns
        // it on, and piece 3 is after the second toggle turns it off.
        assertEquals(4, screens.length, printed);
        // Cutting at the next echoed "> " line keeps each check inside one screen's own lines.
        assertFalse(screens[1].split("\n> ")[0].contains("\n  LOD"), printed);
        assertTrue(screens[2].split("\n> ")[0].contains("\n  LOD: "), printed);
        assertFalse(screens[3].split("\n> ")[0].contains("\n  LOD"), printed);
    }

    @Test
    void theFrameBenchmarkMeasuresEachPoseWritesItsReportsAndStopsTheGame(@TempDir Path gameDir) throws Exception {
        String printed;
        // Two poses separated by ';'. The first is labelled "spawn" at 8,80,8; the second has no
        // label, is at 9,81,9, and has a start yaw of 45. The checks below expect it to be
        // reported as "pose2", and the first pose's yaw as 0.
        try (Launched game = Launched.client(gameDir, Launched.VITRAIL, Launched.PACK, "-Dalrarex.benchSeconds=1",
                "-Dalrarex.benchWarmup=1", "-Dalrarex.benchPoses=spawn=8,80,8;9,81,9,45")) {
            // No quit: the benchmark stops the game once the last pose is measured.
            printed = game.type("load 0 0 2").end();
        }
        assertTrue(printed.contains("Bench: pose 1/2 spawn at 8.0, 80.0, 8.0, warm-up fixed 1 s"), printed);
        List<Path> reports;
        try (Stream<Path> files = Files.list(gameDir.resolve("bench"))) {
            // The loop reads the sorted reports as pose 1 first and pose 2 second.
            reports = files.sorted().toList();
        }
        assertEquals(2, reports.size(), printed);
        for (int pose = 0; pose < 2; pose++) {
            JsonObject report = JsonParser.parseString(Files.readString(reports.get(pose))).getAsJsonObject();
            JsonObject measured = report.getAsJsonObject("run").getAsJsonObject("pose");
            assertEquals(List.of(pose == 0 ? "spawn" : "pose2", pose == 0 ? 0.0 : 45.0),
                    List.of(measured.get("label").getAsString(), measured.get("startYawDeg").getAsDouble()), printed);
            JsonObject frames = report.getAsJsonObject("frames");
            assertTrue(frames.get("count").getAsInt() > 0, frames.toString());
            // With benchSeconds=1, each measured pose must cover at least one second of frames.
            assertTrue(frames.get("seconds").getAsDouble() >= 1.0, frames.toString());
        }
    }

    @Test
    void theMetalTestHarnessNamedInADevIndexRunsItsPosesOnTheMetalStandIn(@TempDir Path gameDir) throws Exception {
        // A folder that loads as a mod through fabric.addMods, whose dev-tools index names the
        // harness class. It is loaded with fabric.development on and the macOS options.
        Path tools = Files.createDirectories(gameDir.resolve("metal-test"));
        Files.writeString(tools.resolve("fabric.mod.json"), "{\"id\": \"metal-test\"}");
        Files.writeString(tools.resolve("alrarex-dev-tools.txt"), MetalTestHarness.class.getName());
        String printed;
        try (Launched game = Launched.client(gameDir, Launched.MACOS, "-Dfabric.development=true",
                "-Dfabric.addMods=" + tools)) {
            game.await("Metal test complete");
            printed = game.type("quit").end();
        }
        assertTrue(printed.contains("Metal test after resize: main target 1280x720"), printed);
        try (Stream<Path> shots = Files.list(gameDir.resolve("screenshots"))) {
            // Only the screenshots with the "metal-test-" prefix are counted, and seven are
            // expected.
            assertEquals(7, shots.filter(shot -> shot.getFileName().toString().startsWith("metal-test-")).count(), printed);
        }
    }

    /** Launches a server's mods and prints whether the generators the game loads carry the common mixins' bridges. */
    public static void main(String[] args) throws Exception {
        // The classes are loaded through the launched game's class loader, so these are the
        // mixed-in classes. isAssignableFrom is true only when the generator class implements the
        // bridge interface.
        ClassLoader game = Launcher.launch(EnvType.SERVER, Path.of(args[0])).getClassLoader();
        System.out.println("bridged: "
                + game.loadClass("dev.alrarex.bridge.NoiseGeneratorAccess").isAssignableFrom(
                        game.loadClass("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator"))
                + " " + game.loadClass("dev.alrarex.bridge.ChunkGeneratorAccess").isAssignableFrom(
                        game.loadClass("net.minecraft.world.level.chunk.ChunkGenerator")));
    }
}

package dev.alrarex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.lod.source.StandInWorld;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * A game started through the launcher, which applies the mixins, in its own JVM as the README runs it, and played by
 * typed lines: Mixin is set up once a JVM, for one side, so a launch in the tests' JVM would fix the side for every
 * later test.
 */
public final class Launched implements AutoCloseable {
    /** The folder that loads the Vitrail stand-in as a mod. */
    public static final String VITRAIL = "-Dfabric.addMods=" + Path.of("stubs/mods/vitrail").toAbsolutePath();
    /** The Sodium stand-in loaded as a mod, and both it and Vitrail's. */
    public static final String SODIUM = "-Dfabric.addMods=" + Path.of("stubs/mods/sodium").toAbsolutePath();
    public static final String VITRAIL_AND_SODIUM = VITRAIL + File.pathSeparator + Path.of("stubs/mods/sodium").toAbsolutePath();
    /**
     * Vitrail's shader pack switched on at the first tick, so the LODs go to Vitrail and the session stays open: the
     * stand-in pack, copied into the game folder as the README has it.
     */
    public static final String PACK = "-Dalrarex.devPackSwitch=0:shader=demo";
    /** The game run as on macOS on Apple Silicon, where the Metal host's stand-in serves the Metal renderer. */
    public static final String MACOS = "-Dos.name=Mac OS X";
    private static final long WAIT_NANOS = TimeUnit.MINUTES.toNanos(2);

    private final Process process;
    private final Path printed;
    private final Writer typed;

    private Launched(Path dir, List<String> command) throws IOException {
        List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        line.addAll(command);
        printed = dir.resolve("printed-" + System.nanoTime() + ".txt");
        process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(printed.toFile()).start();
        typed = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Runs a main class (after any JVM options) on this class path in a new JVM; what it prints goes to a file in dir. */
    public static Launched java(Path dir, String... command) throws IOException {
        return new Launched(dir, List.of(command));
    }

    /** The client through the launcher, after the JVM options, in a world of the game folder from the tests' seed. */
    public static Launched client(Path gameDir, String... options) throws IOException {
        return game("client", gameDir, options);
    }

    /** The dedicated server through the launcher, after the JVM options, with its world from the tests' seed. */
    public static Launched server(Path gameDir, String... options) throws IOException {
        return game("server", gameDir, options);
    }

    private static Launched game(String side, Path gameDir, String... options) throws IOException {
        List<String> command = new ArrayList<>();
        for (String option : options) {
            if (option.equals(PACK)) copyPack(gameDir);
            if (option.startsWith("-D")) command.add(option);
            if (option.equals(MACOS)) command.add("-Dos.arch=aarch64");
            // The JDK takes its native calling convention from os.arch: an x86 machine keeps its own.
            if (option.equals(MACOS) && System.getProperty("os.arch").equals("amd64")) {
                command.add("-Djdk.internal.foreign.CABI=SYS_V");
            }
        }
        command.addAll(List.of(Launcher.class.getName(), side, "--gameDir", gameDir.toString(), "--seed", Long.toString(StandInWorld.SEED)));
        for (String option : options) {
            if (!option.startsWith("-D")) command.add(option);
        }
        return new Launched(gameDir, command);
    }

    /** Copies the stand-in shader pack into the game folder's shaderpacks folder. */
    public static void copyPack(Path gameDir) throws IOException {
        Path pack = Path.of("stubs/shaderpacks/demo");
        Path packs = Files.createDirectories(gameDir.resolve("shaderpacks"));
        try (Stream<Path> files = Files.walk(pack)) {
            for (Path file : files.toList()) {
                Path copy = packs.resolve(pack.getParent().relativize(file).toString());
                if (!Files.exists(copy)) Files.copy(file, copy);
            }
        }
    }

    /** Types the lines. */
    public Launched type(String... lines) throws IOException {
        for (String line : lines) typed.write(line + "\n");
        typed.flush();
        return this;
    }

    /** All the game has printed so far (a character still being written shows as a replacement character). */
    public String printed() throws IOException {
        return new String(Files.readAllBytes(printed), StandardCharsets.UTF_8);
    }

    /**
     * Types the lines, then {@code debug}, again and again until the lines printed in answer to one round hold the
     * condition, and returns them; fails after two minutes.
     */
    public String until(Predicate<String> done, String... lines) throws IOException, InterruptedException {
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (System.nanoTime() < deadline) {
            int from = printed().length();
            type(lines).type("debug", "tick 1");
            String answer;
            while (!(answer = printed().substring(from)).contains("> tick 1")) {
                assertTrue(process.isAlive() && System.nanoTime() < deadline, printed());
                Thread.sleep(50);
            }
            if (done.test(answer)) return answer;
        }
        throw new AssertionError("not reached in 2 minutes: " + printed());
    }

    /** Waits up to two minutes for the game to print the text. */
    public void await(String text) throws IOException, InterruptedException {
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (!printed().contains(text)) {
            assertTrue(process.isAlive() && System.nanoTime() < deadline, printed());
            Thread.sleep(200);
        }
    }

    /** Ends the typed input and waits up to two minutes for the game to stop; returns all it printed. */
    public String end() throws IOException, InterruptedException {
        typed.close();
        boolean ended = process.waitFor(WAIT_NANOS, TimeUnit.NANOSECONDS);
        assertTrue(ended, printed());
        return printed();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}

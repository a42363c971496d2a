package dev.alrarex.dev;

import com.mojang.blaze3d.platform.Window;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/** What the benchmark report records about the machine, the JVM, the game and the other clients running beside it. */
final class BenchEnvironment {

    /** Main classes that mark a process as a Minecraft client: the game's own and Fabric's launcher. */
    private static final List<String> CLIENT_MAIN_CLASSES = List.of(
            "net.minecraft.client.main.Main", "net.fabricmc.loader.impl.launch.knot.KnotClient");

    private static final double MIB = 1024.0 * 1024.0;

    private BenchEnvironment() {
    }

    /** The machine, the JVM and the game settings that bear on frame times. */
    static Map<String, Object> collect(final Minecraft minecraft) {
        final Map<String, Object> environment = new LinkedHashMap<>();
        environment.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch"));
        environment.put("cpuCores", Runtime.getRuntime().availableProcessors());
        environment.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        environment.put("jvm", jvm());
        environment.put("gameVersion", SharedConstants.getCurrentVersion().name());
        environment.put("renderDistance", minecraft.options.getEffectiveRenderDistance());
        environment.put("framerateLimit", minecraft.options.framerateLimit().get());
        environment.put("window", window(minecraft.getWindow()));
        return environment;
    }

    /** The JVM's heap and uptime now. */
    static Map<String, Object> jvm() {
        final Runtime runtime = Runtime.getRuntime();
        final Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("heapUsedMiB", Math.round((runtime.totalMemory() - runtime.freeMemory()) / MIB));
        jvm.put("heapCommittedMiB", Math.round(runtime.totalMemory() / MIB));
        jvm.put("heapMaxMiB", Math.round(runtime.maxMemory() / MIB));
        jvm.put("uptimeSeconds", FrameStats.round(ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0, 1));
        return jvm;
    }

    /** Collections and collection milliseconds over every collector since the JVM started. */
    static long[] gcTotals() {
        final long[] totals = new long[2];
        for (final GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector that does not keep a figure reports -1 for it.
            totals[0] += Math.max(0L, collector.getCollectionCount());
            totals[1] += Math.max(0L, collector.getCollectionTime());
        }
        return totals;
    }

    static Object window(final Window window) {
        final Map<String, Object> size = new LinkedHashMap<>();
        size.put("width", window.getWidth());
        size.put("height", window.getHeight());
        return size;
    }

    /** Other visible processes running a Minecraft client, as "pid main-class": they compete for the machine. */
    static List<String> otherClients() {
        final long self = ProcessHandle.current().pid();
        final List<String> clients = new ArrayList<>();
        ProcessHandle.allProcesses().filter(process -> process.pid() != self).forEach(process -> {
            final String command = process.info().commandLine().orElse("");
            CLIENT_MAIN_CLASSES.stream().filter(command::contains).findFirst()
                    .ifPresent(main -> clients.add(process.pid() + " " + main));
        });
        return clients;
    }
}

package dev.alrarex.server.dev;

import dev.alrarex.VoxelCommon;
import dev.alrarex.server.TickMonitor;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Installs the dedicated-server automation surface: the optional offline LAN guest, the planners
 * ({@link ServerDevFlags}) and their periodic execution — delayed commands, the watchdog, fly
 * mode, the status line and the exit contract.
 */
public final class ServerDevTools {

    /** Exit code for a run that needed its watchdog to stop it before the test client left. */
    static final int EXIT_AUTOMATION_FAILED = 3;

    /** Exit code for a requested shutdown that did not finish within {@link #SHUTDOWN_GRACE}. */
    static final int EXIT_HUNG = 124;

    /** How long a requested stop may take before the process is halted. */
    static final Duration SHUTDOWN_GRACE = Duration.ofSeconds(60);

    /**
     * Converts every seconds setting to ticks; all delays assume 20 ticks per second.
     */
    private static final int TICKS_PER_SECOND = 20;

    /** Pluggable status-line segments: each becomes {@code " | " + part.get()} on the status line. */
    private static final List<Supplier<String>> STATUS = new CopyOnWriteArrayList<>();

    /** The watchdog, the failure path and the last-player check may all request a stop. */
    private static final AtomicBoolean STOP_REQUESTED = new AtomicBoolean();

    private final ServerDevFlags flags;
    private final TickMonitor ticks;
    /**
     * Volatile because the watchdog thread reads it after the server thread sets it on start.
     */
    private volatile MinecraftServer server;
    private boolean everJoined;
    /** Ticks since the first player joined, -1 before that. */
    private long ticksSinceJoin = -1;
    private boolean commandsRun;
    private long ticksSinceStatus;
    private long flyTicks;
    /**
     * Holds indexes rather than texts, so identical commands each run once.
     */
    private final Set<Integer> ran = new HashSet<>();

    private ServerDevTools(ServerDevFlags flags, TickMonitor ticks) {
        this.flags = flags;
        this.ticks = ticks;
    }

    /** Installs the offline LAN guest when requested, and the automation surface when any automation is set. */
    public static void install(TickMonitor ticks) {
        // The LAN guest switch works independently of the automation flags.
        if (LAN_OFFLINE) {
            // Integrated servers only: stop authenticating LAN guests so offline clients can join.
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                if (server.isDedicatedServer()) {
                    return;
                }
                server.setUsesAuthentication(false);
                VoxelCommon.LOGGER.info("Dev: this integrated server admits offline LAN guests (-Dalrarex.lanOffline)");
            });
        }
        ServerDevFlags flags = ServerDevFlags.fromSystemProperties();
        if (!flags.automated()) {
            return;
        }
        ServerDevTools tools = new ServerDevTools(flags, ticks);
        ServerLifecycleEvents.SERVER_STARTED.register(tools::started);
        ServerLifecycleEvents.SERVER_STOPPING.register(tools::stopping);
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> tools.joined(handler.player.getScoreboardName()));
        ServerTickEvents.END_SERVER_TICK.register(tools::tick);
        VoxelCommon.LOGGER.info("Dev server automation: {}", flags);
    }

    /** Registers a pluggable status-line segment (see {@link #STATUS}) to be polled on the periodic status log. */
    public static void addStatus(Supplier<String> part) {
        STATUS.add(part);
    }

    /** Set by {@code -Dalrarex.lanOffline=true}. */
    private static final boolean LAN_OFFLINE = Boolean.getBoolean("alrarex.lanOffline");

    private void started(MinecraftServer started) {
        server = started;
        if (!started.isDedicatedServer()) {
            return;
        }
        int seconds = flags.exitAfterSeconds();
        if (seconds > 0) {
            // Whether a timeout counts as failure is fixed when the watchdog is armed.
            boolean failure = flags.exitWhenEmpty();
            Thread.ofVirtual().name("alrarex dev server watchdog").start(() -> {
                try {
                    Thread.sleep(Duration.ofSeconds(seconds));
                } catch (InterruptedException interrupted) {
                    return;
                }
                if (failure) {
                    fail("watchdog reached " + seconds + " s before the test client left");
                } else {
                    requestStop("serverExitAfterSeconds=" + seconds + " reached");
                }
            });
            VoxelCommon.LOGGER.info("Dev server watchdog armed: normal shutdown after {} s{}", seconds,
                    failure ? " (counts as a failed run, exit code " + EXIT_AUTOMATION_FAILED + ")" : "");
        }
    }

    private void joined(String name) {
        MinecraftServer current = server;
        // Joins on integrated servers, or before start, never begin the join clock.
        if (current == null || !current.isDedicatedServer()) {
            return;
        }
        if (!everJoined) {
            everJoined = true;
            ticksSinceJoin = 0;
            // Start the tick statistics with the first player so startup is outside every reported number.
            ticks.resetTotals();
            VoxelCommon.LOGGER.info("Dev server: first player joined ({}); tick statistics restart now", name);
        }
    }

    private void tick(MinecraftServer current) {
        if (!current.isDedicatedServer()) {
            return;
        }
        // The clock reads 1 on the first tick after the join.
        if (ticksSinceJoin >= 0) {
            ticksSinceJoin++;
        }
        if (!commandsRun && ticksSinceJoin >= 0) {
            boolean pending = false;
            for (int i = 0; i < flags.commands().size(); i++) {
                String command = flags.commands().get(i);
                if (ran.contains(i)) {
                    continue;
                }
                // A delay of N seconds waits N * 20 ticks; "@3" waits 60. A later entry with a
                // shorter delay can run before an earlier one.
                if (ticksSinceJoin < ServerDevFlags.delayOf(command, flags.commandDelaySeconds())
                                * (long) TICKS_PER_SECOND) {
                    pending = true;
                    continue;
                }
                ran.add(i);
                String text = ServerDevFlags.withoutDelay(command);
                current.getCommands().performPrefixedCommand(current.createCommandSourceStack(), text);
                VoxelCommon.LOGGER.info("Dev server command ran: {}", text);
            }
            // Once nothing is pending, the command loop is skipped for good. An empty list settles
            // on the first tick after a join.
            commandsRun = !pending;
        }
        ServerDevFlags.Fly fly = flags.fly();
        // Flight waits for the default command delay, not for any per-command prefix. Before a
        // join the clock is -1, so nobody flies.
        if (fly != null && ticksSinceJoin >= flags.commandDelaySeconds() * (long) TICKS_PER_SECOND) {
            // The counter is incremented before z is computed, so the first position is already
            // one step ahead: at 45 blocks/s, z + 2.25.
            if (flyTicks++ == 0) {
                VoxelCommon.LOGGER.info("Dev server: flying every player towards +Z at {} blocks/s", fly.blocksPerSecond());
            }
            double z = fly.z() + flyTicks * fly.blocksPerSecond() / TICKS_PER_SECOND;
            for (ServerPlayer player : current.getPlayerList().getPlayers()) {
                // Every player is teleported every tick with yaw and pitch reset to 0, which
                // overrides their own movement.
                player.teleportTo(player.level(), fly.x(), fly.y(), z, Set.of(), 0f, 0f, false);
            }
        }
        // The status interval runs from server start, not from the first join.
        if (flags.statusSeconds() > 0 && ++ticksSinceStatus >= flags.statusSeconds() * (long) TICKS_PER_SECOND) {
            ticksSinceStatus = 0;
            logStatus(current);
        }
        // This repeats every tick while empty; STOP_REQUESTED makes only the first request act.
        if (flags.exitWhenEmpty() && everJoined && current.getPlayerCount() == 0) {
            requestStop("the last player left (serverExitWhenEmpty)");
        }
    }

    private void logStatus(MinecraftServer current) {
        // The percentile window equals the log interval, so each line covers the ticks since the
        // previous one. p holds p50, p95, p99 and max.
        int window = flags.statusSeconds() * TICKS_PER_SECOND;
        double[] p = ticks.recentPercentilesMs(window);
        Runtime runtime = Runtime.getRuntime();
        StringBuilder line = new StringBuilder(String.format(
                Locale.ROOT,
                "tick mean %.2f ms, p50 %.2f, p95 %.2f, p99 %.2f, max %.2f ms over %d s; players %d; heap %d of %d MiB",
                ticks.meanMs(window), p[0], p[1], p[2], p[3], flags.statusSeconds(),
                current.getPlayerCount(),
                (runtime.totalMemory() - runtime.freeMemory()) >> 20,
                runtime.totalMemory() >> 20));
        for (Supplier<String> part : STATUS) {
            // A failing segment is written into the line, so it neither drops the log nor throws
            // out of the server tick.
            try {
                line.append(" | ").append(part.get());
            } catch (RuntimeException error) {
                line.append(" | status error: ").append(error);
            }
        }
        VoxelCommon.LOGGER.info("LOD server: {}", line);
    }

    private void stopping(MinecraftServer current) {
        if (!current.isDedicatedServer()) {
            return;
        }
        VoxelCommon.LOGGER.info("LOD server summary (since the first join): {}", ticks.totalsLine());
    }

    private void requestStop(String reason) {
        MinecraftServer current = server;
        // The compare-and-set lets only the first requester halt the server and start the guard.
        // Requests before start are dropped.
        if (current == null || !STOP_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        VoxelCommon.LOGGER.info("Dev server exit: {}", reason);
        // Not waiting here keeps the caller free; the guard covers a shutdown that hangs.
        current.halt(false);
        startShutdownGuard();
    }

    /** Halts the process with {@link #EXIT_HUNG} if the requested shutdown takes longer than {@link #SHUTDOWN_GRACE}. */
    private static void startShutdownGuard() {
        // A daemon thread, so its sleep never delays a shutdown that finishes in time.
        Thread.ofPlatform().daemon(true).name("alrarex dev server shutdown guard").start(() -> {
            try {
                Thread.sleep(SHUTDOWN_GRACE);
            } catch (InterruptedException interrupted) {
                return;
            }
            VoxelCommon.LOGGER.error(
                    "Dev server exit: shutdown did not finish within {} s, halting with exit code {}",
                    SHUTDOWN_GRACE.toSeconds(), EXIT_HUNG);
            // Runtime.halt skips shutdown hooks and ends the process at once.
            Runtime.getRuntime().halt(EXIT_HUNG);
        });
    }

    /**
     * The failed run: stop the server while a non-daemon thread waits for the server thread to
     * finish, then {@link System#exit} with the failure code.
     */
    private void fail(String reason) {
        MinecraftServer current = server;
        // Once a stop is already under way, the run ends with its normal exit code and the failure
        // is not reported.
        if (current == null || !STOP_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        VoxelCommon.LOGGER.error("Dev server exit: FAILED: {}", reason);
        // Captured before the stop is requested.
        Thread serverThread = current.getRunningThread();
        // A non-daemon thread keeps the JVM up until System.exit can set code 3.
        Thread.ofPlatform().daemon(false).name("alrarex dev server failure exit").start(() -> {
            try {
                serverThread.join();
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the failure code is still used.
                Thread.currentThread().interrupt();
            }
            System.exit(EXIT_AUTOMATION_FAILED);
        });
        // The waiting thread exists before the stop is requested. The shutdown guard can still
        // override the exit with 124 if the stop hangs.
        VoxelCommon.LOGGER.info("Dev server exit: failed run: {}", reason);
        current.halt(false);
        startShutdownGuard();
    }
}

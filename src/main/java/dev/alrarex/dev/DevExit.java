package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Dev-only: closes the game by itself, so an automated run leaves no window open.
 *
 * <p>Every exit goes through {@link Minecraft#stop()} so the game closes through its normal
 * shutdown path. Without an exit trigger the game keeps running as usual.
 *
 * <p>A watchdog bounds an automated run: if it fires, the game is asked to stop, and the process
 * is halted after {@link #SHUTDOWN_GRACE} regardless, so a wedged shutdown can never block the
 * exit. A watchdog that fires because the run was merely observed ({@code exitAfterSeconds})
 * stops normally; one that fires during a benchmark or before a promised capture counts as a
 * failed run and exits with code 3.
 */
final class DevExit {
    /** Nonzero exit code for a failed automated run. */
    static final int EXIT_AUTOMATION_FAILED = 3;
    /** Exit code used when the shutdown itself hangs. */
    static final int EXIT_HUNG = 124;
    static final Duration SHUTDOWN_GRACE = Duration.ofSeconds(60);

    private static final AtomicBoolean STOP_REQUESTED = new AtomicBoolean();
    /** The thread that installed the watchdog; a failed run exits once it has finished. */
    private static volatile Thread mainThread;

    private DevExit() {
    }

    /** Arms the watchdog from the flags; no-op values leave the game running as usual. */
    static void install(final DevFlags flags) {
        // Recorded before the early return so fail() can still join this thread when no watchdog
        // is armed.
        mainThread = Thread.currentThread();
        final int seconds = flags.watchdogSeconds();
        // 0 means no watchdog.
        if (seconds <= 0) {
            return;
        }
        final boolean failure = flags.watchdogMeansFailure();
        // A virtual thread is always a daemon, so a sleeping watchdog never keeps the JVM alive
        // after a normal exit.
        Thread.ofVirtual().name("alrarex dev watchdog").start(() -> {
            try {
                Thread.sleep(Duration.ofSeconds(seconds));
            } catch (final InterruptedException interrupted) {
                return;
            }
            if (STOP_REQUESTED.get()) {
                return; // the run already finished on its own
            }
            if (failure) {
                fail("watchdog reached " + seconds + " s before the automated run finished");
            } else {
                requestStop("exitAfterSeconds=" + seconds + " reached");
            }
        });
        VoxelClient.LOGGER.info("Dev watchdog armed: normal shutdown after {} s{}",
                seconds, failure ? " (counts as a failed run, exit code 3)" : "");
    }

    /** Asks for a normal shutdown; idempotent, so racing triggers exit once. */
    static void requestStop(final String reason) {
        // Only the first caller gets past the compare-and-set; later triggers return silently.
        if (!STOP_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        stop(reason);
    }

    /** Stops the game, with a guard that halts the process if the shutdown hangs. */
    private static void stop(final String reason) {
        VoxelClient.LOGGER.info("Dev exit: {}", reason);
        Minecraft.getInstance().stop();
        // As a daemon it dies with a normal exit; if it wakes, halt ends the process without
        // running shutdown hooks.
        Thread.ofVirtual().name("alrarex dev shutdown guard").start(() -> {
            try {
                Thread.sleep(SHUTDOWN_GRACE);
            } catch (final InterruptedException interrupted) {
                return;
            }
            VoxelClient.LOGGER.error("Dev exit: shutdown did not finish within {} s, halting with exit code {}",
                    SHUTDOWN_GRACE.toSeconds(), EXIT_HUNG);
            Runtime.getRuntime().halt(EXIT_HUNG);
        });
    }

    /**
     * A run failed: start a non-daemon thread that waits for the main thread to finish and then
     * exits with code 3, and ask the game to stop. Does nothing once a stop was requested.
     */
    static void fail(final String reason) {
        if (!STOP_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        VoxelClient.LOGGER.error("Dev exit: FAILED: {}", reason);
        final Thread main = mainThread;
        // Non-daemon, so the JVM cannot end before this thread calls System.exit with code 3.
        Thread.ofPlatform().daemon(false).name("alrarex dev failure exit").start(() -> {
            try {
                if (main != null) {
                    main.join();
                }
            } catch (final InterruptedException interrupted) {
                // Restores the interrupt flag and still exits with code 3.
                Thread.currentThread().interrupt();
            }
            System.exit(EXIT_AUTOMATION_FAILED);
        });
        // Requested after the exit thread started, so the stop cannot finish before that thread
        // waits on the main thread.
        stop("failed run: " + reason);
    }
}

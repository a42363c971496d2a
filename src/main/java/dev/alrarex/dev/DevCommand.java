package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;

/**
 * Dev-only, single-player only: run server commands a fixed number of seconds after joining,
 * configured by a JVM property. Everything is gated behind {@code -Dalrarex.devCommand}; the
 * delay comes from {@code -Dalrarex.devCommandDelay} (seconds, default 20).
 *
 * <p>{@code -Dalrarex.devCommand="render_distance 9; wait 5; tp @s 120 64 -48"} runs the steps
 * in order. {@code wait N} stalls the remaining steps for {@code N} ticks; a leading {@code /} is
 * optional. The delay counts from joining, not from process start, so startup and world loading
 * never eat into it.
 *
 * <p>Commands run through the integrated server's command dispatcher on the server thread, with
 * the server's own command source, so no networking channel is needed.
 */
public final class DevCommand {
    private final List<String> steps;
    private final int delayTicks;
    private int ticksInWorld;
    /** Index of the next step to run; equals {@code steps.size()} once everything executed. */
    private int next;
    /** Ticks-in-world before the next step runs; set by a {@code wait} step. */
    private int resumeAt;

    private DevCommand(final List<String> steps, final int delayTicks) {
        this.steps = steps;
        this.delayTicks = delayTicks;
    }

    public static void install() {
        final List<String> steps = parse(System.getProperty("alrarex.devCommand", ""));
        // An empty or separator-only property registers no tick handler at all.
        if (steps.isEmpty()) {
            return;
        }
        // Integer.getInteger falls back to 20 when the property is missing or not a number; 20 s
        // becomes 400 ticks.
        final int delaySeconds = Integer.getInteger("alrarex.devCommandDelay", 20);
        final DevCommand command = new DevCommand(steps, delaySeconds * 20);
        ClientTickEvents.END_CLIENT_TICK.register(command::tick);
        VoxelClient.LOGGER.info("Dev commands scheduled {} s after joining: {}",
                delaySeconds, String.join("; ", steps));
    }

    /** Split on {@code ;}, trim, strip one leading {@code /}, drop empties; validates waits. */
    static List<String> parse(final String text) {
        final List<String> steps = new ArrayList<>();
        for (final String part : text.split(";")) {
            String step = part.trim();
            if (step.startsWith("/")) {
                // Trimmed again so "/ tp ..." still yields "tp ...".
                step = step.substring(1).trim();
            }
            if (!step.isEmpty()) {
                // Waits are checked here so a malformed or negative wait fails at install, not
                // mid-run. A bare "wait" without a number is not a wait step and is sent as a
                // command.
                if (step.startsWith("wait ")) {
                    waitTicks(step);
                }
                steps.add(step);
            }
        }
        return steps;
    }

    /** Ticks a {@code wait N} step pauses; negative values are rejected. */
    static int waitTicks(final String step) {
        final int ticks = Integer.parseInt(step.substring("wait ".length()).trim());
        if (ticks < 0) {
            throw new IllegalArgumentException("Negative wait in dev command: " + step);
        }
        return ticks;
    }

    private void tick(final Minecraft minecraft) {
        // Without a player the counter pauses rather than resets; once all steps ran the handler
        // stays registered but returns here.
        if (next >= steps.size() || minecraft.player == null) {
            return;
        }
        ticksInWorld++;
        // resumeAt starts at 0, so only the join delay applies until a wait sets it.
        if (ticksInWorld < delayTicks || ticksInWorld < resumeAt) {
            return;
        }
        final IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            VoxelClient.LOGGER.warn("Dev commands need singleplayer; skipped");
            // Marking everything done makes the warning log only once.
            next = steps.size();
            return;
        }
        // One execute call per contiguous run of normal steps; a wait just pushes resumeAt.
        final List<String> batch = new ArrayList<>();
        while (next < steps.size()) {
            final String step = steps.get(next++);
            if (step.startsWith("wait ")) {
                // At tick 400, "wait 5" sets resumeAt to 405; "wait 0" only splits the batch,
                // resuming on the next tick.
                resumeAt = ticksInWorld + waitTicks(step);
                break;
            }
            batch.add(step);
        }
        // Empty when the first due step was a wait.
        if (batch.isEmpty()) {
            return;
        }
        server.execute(() -> {
            // Created on the server thread, inside the task.
            final CommandSourceStack source = server.createCommandSourceStack();
            for (final String command : batch) {
                server.getCommands().performPrefixedCommand(source, command);
                VoxelClient.LOGGER.info("Dev command ran: {}", command);
            }
        });
    }
}

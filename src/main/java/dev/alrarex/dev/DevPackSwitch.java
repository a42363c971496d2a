package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Dev-only: swap resource packs and shader packs at scheduled seconds during play, so one run
 * documents a before/after comparison. Configured by {@code -Dalrarex.devPackSwitch=
 * "180:respack+x.zip,300:respack-y.zip,420:shader=capture_12.zip"} (actions: respack+/-ID, shader=FILE|none);
 * the whole apparatus is gated behind that same property.
 *
 * <p>Shader packs go through Vitrail's own settings file, by plain reflection:
 * {@code dev.vitrail.settings.PackFile} with {@code read(Path)}/{@code write(Path, PackFile)}/
 * {@code withChoice(name, enabled)}/{@code name()}, and {@code dev.vitrail.render.PackChoice}
 * with {@code packFile(Path)} and {@code reload(Path)}. Resource packs go through Minecraft's
 * own resource pack repository.
 */
public final class DevPackSwitch {
    private static final int TICKS_PER_SECOND = 20;

    private final List<Step> steps;
    private int next;
    /**
     * Counts only ticks with a world and player, and is not reset on leaving, so times add up
     * across worlds.
     */
    private long worldTicks;

    record Step(long tick, String action) {
    }

    private DevPackSwitch(final List<Step> steps) {
        this.steps = steps;
    }

    static void install() {
        final String text = System.getProperty("alrarex.devPackSwitch", "");
        // Blank leaves the feature off with no tick handler registered.
        if (text.isBlank()) {
            return;
        }
        final List<Step> steps = parse(text);
        VoxelClient.LOGGER.info("Dev pack switch: {}", steps);
        final DevPackSwitch switcher = new DevPackSwitch(steps);
        ClientTickEvents.END_CLIENT_TICK.register(switcher::tick);
    }

    /** Split on {@code ,}, parse {@code seconds:action}, order by time; malformed steps fail the run loudly. */
    static List<Step> parse(final String text) {
        final List<Step> steps = new ArrayList<>();
        // Commas always separate steps, so no ID or file name may contain one.
        for (final String part : text.split(",")) {
            final String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            final int colon = trimmed.indexOf(':');
            // Rejects both a missing colon and an empty seconds part; only the first colon splits,
            // so later colons stay in the action.
            if (colon <= 0) {
                throw new IllegalArgumentException("devPackSwitch step without 'seconds:': " + trimmed);
            }
            // "180:respack+x.zip" becomes tick 3600. A non-number throws; a negative time is
            // allowed and fires on the first in-world tick.
            final long seconds = Long.parseLong(trimmed.substring(0, colon).trim());
            final String action = trimmed.substring(colon + 1).trim();
            if (!action.startsWith("respack+") && !action.startsWith("respack-")
                    && !action.startsWith("shader=")) {
                throw new IllegalArgumentException(
                        "devPackSwitch action must be respack+ID, respack-ID or shader=FILE|none: " + action);
            }
            steps.add(new Step(seconds * TICKS_PER_SECOND, action));
        }
        // List.sort is stable, so steps with equal times keep their written order.
        steps.sort(Comparator.comparingLong(Step::tick));
        return List.copyOf(steps);
    }

    private void tick(final Minecraft client) {
        if (client.level == null || client.player == null || next >= steps.size()) {
            return;
        }
        worldTicks++;
        // Every step already due runs in this tick, in order.
        while (next < steps.size() && worldTicks >= steps.get(next).tick()) {
            final Step step = steps.get(next++);
            // Failures, including LinkageError when Vitrail classes are absent, are logged and the
            // remaining steps still run.
            try {
                run(client, step.action());
            } catch (Exception | LinkageError error) {
                // Log and keep playing.
                VoxelClient.LOGGER.warn("Dev pack switch: '{}' failed", step.action(), error);
            }
        }
    }

    private static void run(final Minecraft client, final String action) throws Exception {
        if (action.startsWith("respack")) {
            // "respack+" and "respack-" have the same length, so one substring serves both.
            final String id = action.substring("respack+".length());
            final PackRepository repository = client.getResourcePackRepository();
            // Rescan the pack sources before selecting.
            repository.reload();
            final boolean changed = action.charAt("respack".length()) == '+'
                    ? repository.addPack(id)
                    : repository.removePack(id);
            VoxelClient.LOGGER.info("Dev pack switch: resource pack {} {} ({}); selected now {}",
                    id, action.charAt("respack".length()) == '+' ? "enabled" : "disabled",
                    changed ? "changed" : "unchanged", repository.getSelectedIds());
            // Hands the new selection to the options so it takes effect.
            client.options.updateResourcePacks(repository);
            return;
        }
        final String name = action.substring("shader=".length());
        // "none" matches in any letter case.
        final boolean off = name.equalsIgnoreCase("none");
        final ClassLoader loader = DevPackSwitch.class.getClassLoader();
        final Class<?> packFile = Class.forName("dev.vitrail.settings.PackFile", true, loader);
        final Class<?> packChoice = Class.forName("dev.vitrail.render.PackChoice", true, loader);
        final Path gameDirectory = FabricLoader.getInstance().getGameDir();
        final Path file = (Path) packChoice.getMethod("packFile", Path.class).invoke(null, gameDirectory);
        final Object current = packFile.getMethod("read", Path.class).invoke(null, file);
        final Method withChoice =
                packFile.getMethod("withChoice", String.class, boolean.class);
        final String keep = (String) packFile.getMethod("name").invoke(current);
        // "none" keeps the stored pack name and only disables it.
        final Object chosen = withChoice.invoke(current, off ? keep : name, !off);
        packFile.getMethod("write", Path.class, packFile).invoke(null, file, chosen);
        // The file is written first, so the reload reads the new choice.
        packChoice.getMethod("reload", Path.class).invoke(null, gameDirectory);
        VoxelClient.LOGGER.info("Dev pack switch: Vitrail {}; pack.txt now {}",
                off ? "pack off" : "pack " + name, chosen);
    }
}

package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Dev-only, Vitrail only: logs the shader settings this run actually read, so a bad value can be traced to the run that used it.
 * Reflectively asks Vitrail's current session, so the logged values are what Vitrail parsed, not what a settings file now says.
 */
final class DevShaderSettingsLog {
    /** Ticks between session checks. */
    private static final int TICKS_BETWEEN_CHECKS = 20;

    /** The last session logged; a different session instance is logged again. */
    private Object lastSession;
    private int ticks;
    private boolean failed;

    private DevShaderSettingsLog() {
    }

    static void install() {
        // Boolean.getBoolean is true only for "true", ignoring case; without Vitrail loaded
        // nothing is registered.
        if (!Boolean.getBoolean("alrarex.devShaders")
                || !FabricLoader.getInstance().isModLoaded("vitrail")) {
            return;
        }
        final DevShaderSettingsLog log = new DevShaderSettingsLog();
        ClientTickEvents.END_CLIENT_TICK.register(log::tick);
    }

    private void tick(final Minecraft client) {
        // Ticks count even outside a world; at 20 ticks per second this checks about once a
        // second.
        if (failed || ++ticks % TICKS_BETWEEN_CHECKS != 0) {
            return;
        }
        try {
            // The one-argument forName uses this class's loader.
            final Class<?> choice = Class.forName("dev.vitrail.render.PackChoice");
            @SuppressWarnings("unchecked")
            final Optional<Object> session = (Optional<Object>) choice.getMethod("session").invoke(null);
            // Identity, not equality: a new session with identical values is logged again.
            if (session.isEmpty() || session.get() == lastSession) {
                return;
            }
            final Object value = session.get();
            // Stored before the values are read, so a session whose reading throws is not retried.
            lastSession = value;
            final Class<?> type = value.getClass();
            final Object saved = type.getMethod("saved").invoke(value);
            final Map<?, ?> values = (Map<?, ?>) saved.getClass().getMethod("values").invoke(saved);
            final Map<?, ?> forced = (Map<?, ?>) type.getMethod("forced").invoke(value);
            VoxelClient.LOGGER.info("Dev shader settings: Vitrail read {} settings for {} from {}{}: {}",
                    values.size(),
                    type.getMethod("packFileName").invoke(value),
                    type.getMethod("settingsFile").invoke(value),
                    // Settings forced by vitrail/options.txt, if any, are named separately.
                    forced.isEmpty() ? "" : " (vitrail/options.txt forces " + forced.keySet() + ")",
                    values);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
            // The first failure disables further checks, so the warning appears once per run.
            failed = true;
            VoxelClient.LOGGER.warn("Dev shader settings: could not ask Vitrail which settings it read ({})",
                    error.toString());
        }
    }
}

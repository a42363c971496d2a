package dev.alrarex.hooks;

import dev.alrarex.dev.DevIndex;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The mixin configs registered at launch: the Sodium refinement config when
 * Sodium is loaded on the client and the refinement mixins are on the
 * classpath, and in a development environment the configs listed in the dev
 * index.
 */
public final class LaunchMixinConfigs {

    private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    static final String SODIUM_CONFIG = "alrarex.sodium.mixins.json";

    /**
     * A class of the Sodium refinement mixins; its presence on the classpath
     * decides whether {@link #SODIUM_CONFIG} is registered.
     */
    public static final String SODIUM_PROBE =
            "dev/alrarex/mixin/SodiumRefinementMixin.class";

    static final String DEV_INDEX = "alrarex-dev-mixins.txt";

    private LaunchMixinConfigs() {
    }

    /** Hands the configs above to Mixin. */
    public static void register() {
        FabricLoader loader = FabricLoader.getInstance();
        ClassLoader classes = LaunchMixinConfigs.class.getClassLoader();

        // Both conditions must hold. Otherwise the config is never registered, and the feature
        // reports its mixins as not registered.
        if (loader.getEnvironmentType() == EnvType.CLIENT
                && loader.isModLoaded("sodium")) {
            // Without the probe class the config is skipped silently, and no refusal is recorded.
            if (classes.getResource(SODIUM_PROBE) != null) {
                add(SODIUM_CONFIG,
                        MixinHooks.Feature.SODIUM_REFINEMENT.mixins(),
                        Mixins::addConfiguration);
            }
        }

        if (loader.isDevelopmentEnvironment()) {
            for (String config : devConfigs(classes)) {
                // Dev configs pass no mixins, so a failed registration is only logged.
                add(config, Set.of(), Mixins::addConfiguration);
            }
        }
    }

    /**
     * Registers one config. If that fails, the given mixins are recorded as
     * refused and the failure is logged instead of thrown, so other configs
     * still register.
     */
    static boolean add(String config, Set<String> mixins, Consumer<String> registrar) {
        try {
            registrar.accept(config);
            LOGGER.info("Registered mixin config {}", config);
            return true;
        } catch (RuntimeException | LinkageError error) {
            String reason = "its mixin config " + config + " could not be "
                    + "registered (" + error + ")";
            for (String mixin : mixins) {
                MixinHooks.refused(mixin, reason);
            }
            // SLF4J takes the trailing argument beyond the one placeholder as the throwable and
            // logs its stack trace.
            LOGGER.warn("Mixin config {} could not be registered; what it hooks stays off",
                    config, error);
            return false;
        }
    }

    /** The config names listed in the dev index. */
    static List<String> devConfigs(ClassLoader classes) {
        return DevIndex.lines(classes, DEV_INDEX);
    }
}

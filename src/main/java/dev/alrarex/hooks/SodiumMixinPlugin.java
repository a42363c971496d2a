package dev.alrarex.hooks;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin of the Sodium refinement mixins. It is enabled only when Sodium
 * is loaded, and it is atomic: if any prerequisite in
 * {@link SodiumRefinementSpecs#SPECS} is unmet, none of the refinement
 * mixins apply (see {@link HookPlugin}).
 */
public final class SodiumMixinPlugin extends HookPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    /**
     * This aliases the shared list, which HookPlugin reads through specs().
     */
    static final List<HookSpec> SPECS = SodiumRefinementSpecs.SPECS;

    @Override
    protected boolean enabled() {
        // Sodium is optional, so its absence simply turns the plugin off
        return FabricLoader.getInstance().isModLoaded("sodium");
    }

    @Override
    protected List<HookSpec> specs() {
        return SPECS;
    }

    @Override
    protected boolean atomic() {
        // Being atomic, the whole plugin is evaluated once, on the first mixin Mixin asks about.
        return true;
    }

    @Override
    protected void loaded(boolean enabled) {
        if (enabled) {
            // This is logged only when enabled. A disabled plugin refuses every mixin without a
            // log line.
            LOGGER.info("Sodium refinement mixins: checking Sodium's classes before they are applied");
        }
    }
}

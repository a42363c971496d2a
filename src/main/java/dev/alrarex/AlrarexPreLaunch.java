package dev.alrarex;

import dev.alrarex.hooks.LaunchMixinConfigs;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/** The pre-launch hook that registers the launch-time mixin configs (see {@link LaunchMixinConfigs}). */
public final class AlrarexPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Runs at Fabric's pre-launch stage, ahead of every mod initializer.
        LaunchMixinConfigs.register();
    }
}

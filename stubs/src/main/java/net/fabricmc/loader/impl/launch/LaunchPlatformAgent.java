// Stand-in for Fabric Loader's mixin platform agent: tells sponge-mixin which side the game runs on.
package net.fabricmc.loader.impl.launch;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class LaunchPlatformAgent extends MixinPlatformAgentDefault implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    /** CLIENT or SERVER, as the loader was set up. */
    @Override
    public String getSideName() {
        return FabricLoader.getInstance().getEnvironmentType().name();
    }

    /** The mods' configs are registered by the launcher by name, not found in containers. */
    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}

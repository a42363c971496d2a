// Stand-in for Fabric Loader's mixin service bootstrap: names the launcher's mixin service to sponge-mixin before it is made.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class LaunchMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Launcher";
    }

    @Override
    public String getServiceClassName() {
        return LaunchMixinService.class.getName();
    }

    /** Nothing to prepare: the launcher makes its class loader itself. */
    @Override
    public void bootstrap() {
    }
}

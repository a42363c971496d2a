// Stand-in for Fabric Loader's PreLaunchEntrypoint: the "preLaunch" entrypoint, run before the game's classes load.
package net.fabricmc.loader.api.entrypoint;

@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}

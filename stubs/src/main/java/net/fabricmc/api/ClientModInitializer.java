// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint, run after the main ones on a client.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

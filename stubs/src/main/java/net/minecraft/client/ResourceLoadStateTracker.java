// Stand-in for Minecraft's ResourceLoadStateTracker: told when a resource reload has finished.
package net.minecraft.client;

public class ResourceLoadStateTracker {
    public void finishReload() {
    }
}

// Stand-in for Minecraft's ResourceLoadStateTracker: whether a resource reload is under way.
package net.minecraft.client;

public class ResourceLoadStateTracker {
    private boolean reloading;

    public void startReload() {
        reloading = true;
    }

    public void finishReload() {
        reloading = false;
    }

    public boolean isReloading() {
        return reloading;
    }
}

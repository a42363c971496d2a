// Stand-in for Minecraft's client (Minecraft): the running client's resources, models, options and level.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public ClientLevel level;
    private final ResourceManager resourceManager;
    private final ModelManager modelManager;

    public Minecraft(ResourceManager resourceManager, ModelManager modelManager) {
        this.resourceManager = resourceManager;
        this.modelManager = modelManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** Runs a task for the client thread; here on the calling thread. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.completedFuture(task.get());
    }
}

// Stand-in for Minecraft's ResourceKey: a registry name plus an entry name, interned so keys compare by identity.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /**
     * Every key made stays here for the life of the program; the game holds its interned keys
     * weakly, so unused ones can be freed.
     */
    private static final ConcurrentMap<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry.identifier + " / " + identifier,
                name -> new ResourceKey<>(registry.identifier, identifier));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return (ResourceKey<Registry<T>>) INTERNED.computeIfAbsent(ROOT + " / " + identifier,
                name -> new ResourceKey<>(ROOT, identifier));
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}

// Stand-in for Minecraft's RegistryAccess: the registries of a world, found by registry key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

/**
 * Keys the given registries by their key, so a repeated key keeps the last one; looking up an
 * absent key throws IllegalStateException.
 */
public interface RegistryAccess {
    <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

    /** Access over the given registries. */
    static RegistryAccess of(Registry<?>... registries) {
        Map<ResourceKey<?>, Registry<?>> byKey = new HashMap<>();
        for (Registry<?> registry : registries) {
            byKey.put(registry.key(), registry);
        }
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                Registry<?> registry = byKey.get(key);
                if (registry == null) {
                    throw new IllegalStateException("Missing registry " + key);
                }
                return (Registry<T>) registry;
            }
        };
    }
}

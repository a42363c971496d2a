// Stand-in for Minecraft's Registry: keyed, numbered entries with tags, looked up both ways.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing registry entry " + key));
    }

    /** The registered holder of a value, with its key and tags. */
    Holder.Reference<T> wrapAsHolder(T value);
}

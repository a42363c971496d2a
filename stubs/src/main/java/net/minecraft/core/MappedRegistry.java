// Stand-in for Minecraft's MappedRegistry: the plain Registry implementation, filled by register.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final IdMapper<T> ids = new IdMapper<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Minecraft's register throws on a duplicate key or value and once the registry is frozen, and
     * binds tags apart from registration; this stub checks neither, so a repeated key quietly
     * replaces the lookup by identifier.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value, Set<TagKey<T>> tags) {
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value, tags);
        ids.add(value);
        byValue.put(value, holder);
        byLocation.put(entry.identifier(), holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return Optional.ofNullable(byLocation.get(entry.identifier()));
    }

    @Override
    public Holder.Reference<T> wrapAsHolder(T value) {
        return byValue.get(value);
    }

    @Override
    public int getId(T value) {
        return ids.getId(value);
    }

    @Override
    public T byId(int id) {
        return ids.byId(id);
    }

    @Override
    public int size() {
        return ids.size();
    }

    @Override
    public Iterator<T> iterator() {
        return ids.iterator();
    }
}

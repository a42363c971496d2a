// Stand-in for Minecraft's IdMap: values numbered from zero in registration order.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}

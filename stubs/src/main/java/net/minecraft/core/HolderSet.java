// Stand-in for Minecraft's HolderSet: an ordered list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public record HolderSet<T>(List<Holder<T>> contents) implements Iterable<Holder<T>> {
    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}

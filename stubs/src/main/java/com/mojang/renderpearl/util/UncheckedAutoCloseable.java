// Stand-in for RenderPearl's UncheckedAutoCloseable: an AutoCloseable whose close throws no checked exception.
package com.mojang.renderpearl.util;

@FunctionalInterface
public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override
    void close();
}

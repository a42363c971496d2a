// Stand-in for Minecraft's ContextMap: typed values by ContextKey, built once; nothing here reads them back, so they
// are not kept.
package net.minecraft.util.context;

public final class ContextMap {
    private ContextMap() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public <T> Builder set(ContextKey<T> key, T value) {
            return this;
        }

        public ContextMap build() {
            return new ContextMap();
        }
    }
}

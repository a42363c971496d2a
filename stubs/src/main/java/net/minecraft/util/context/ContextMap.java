// Stand-in for Minecraft's ContextMap: typed values by ContextKey, built once; null values allowed.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public ContextMap build() {
            return new ContextMap(new HashMap<>(values));
        }
    }
}

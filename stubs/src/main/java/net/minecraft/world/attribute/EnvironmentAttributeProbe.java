// Stand-in for Minecraft's EnvironmentAttributeProbe: the environment attribute values where a camera is.
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnvironmentAttributeProbe {
    private final Map<EnvironmentAttribute<?>, Object> values = new ConcurrentHashMap<>();

    /** The attribute's value as last sampled, or its default; the stand-in samples once per tick, so partial ticks change nothing. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTicks) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }

    /** Records a sampled value. */
    public <T> void setValue(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
    }
}

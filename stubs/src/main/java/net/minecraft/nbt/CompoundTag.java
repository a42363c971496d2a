// Stand-in for Minecraft's CompoundTag: named values (ints, longs, strings, arrays, nested tags and lists of them).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * This stub copies the array when it is stored and again when it is read, whereas Minecraft's
     * array tag keeps and hands back the caller's own array.
     */
    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag value) {
        values.put(key, value);
    }

    /** A list of nested tags or of strings. */
    public void putList(String key, List<?> value) {
        values.put(key, List.copyOf(value));
    }

    /**
     * Only an Integer counts here; Minecraft's getIntOr also converts any other numeric tag, such
     * as a byte or a long, to an int.
     */
    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer value ? value : fallback;
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return values.get(key) instanceof long[] value ? Optional.of(value.clone()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return values.get(key) instanceof byte[] value ? Optional.of(value.clone()) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListOrEmpty(String key, Class<T> type) {
        if (values.get(key) instanceof List<?> list && list.stream().allMatch(type::isInstance)) {
            return (List<T>) list;
        }
        return List.of();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    Object raw(String key) {
        return values.get(key);
    }

    void putRaw(String key, Object value) {
        values.put(key, value);
    }

    /** A deep copy: nested tags and arrays are copied too. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        return switch (value) {
            case CompoundTag tag -> tag.copy();
            case long[] longs -> longs.clone();
            case byte[] bytes -> bytes.clone();
            case List<?> list -> {
                List<Object> copy = new ArrayList<>();
                list.forEach(item -> copy.add(copyOf(item)));
                yield List.copyOf(copy);
            }
            default -> value;
        };
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

// Stand-in for Minecraft's NbtIo: writes and reads a CompoundTag as typed binary entries.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NbtIo {
    /**
     * These type numbers are this stub's own, not the NBT ids Minecraft writes. Each list item
     * here also carries its own type byte, while an NBT list stores one element type. Streams from
     * this stub and from the game cannot be read by each other.
     */
    private static final int END = 0, INT = 1, STRING = 3, LONGS = 4, BYTES = 5, COMPOUND = 6, LIST = 7;

    private NbtIo() {
    }

    /**
     * Minecraft's write puts a root header, a type byte and an empty name, before the entries;
     * here the entries start at once.
     */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        for (String key : tag.keySet()) {
            Object value = tag.raw(key);
            out.writeByte(typeOf(value));
            out.writeUTF(key);
            writeValue(value, out);
        }
        out.writeByte(END);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            tag.putRaw(key, readValue(type, in));
        }
        return tag;
    }

    private static int typeOf(Object value) {
        return switch (value) {
            case Integer i -> INT;
            case String s -> STRING;
            case long[] longs -> LONGS;
            case byte[] bytes -> BYTES;
            case CompoundTag tag -> COMPOUND;
            case List<?> list -> LIST;
            default -> throw new IllegalArgumentException("Unsupported tag value " + value);
        };
    }

    private static void writeValue(Object value, DataOutput out) throws IOException {
        switch (value) {
            case Integer i -> out.writeInt(i);
            case String s -> out.writeUTF(s);
            case long[] longs -> {
                out.writeInt(longs.length);
                for (long l : longs) out.writeLong(l);
            }
            case byte[] bytes -> {
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case CompoundTag tag -> write(tag, out);
            case List<?> list -> {
                out.writeInt(list.size());
                for (Object item : list) {
                    out.writeByte(typeOf(item));
                    writeValue(item, out);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported tag value " + value);
        }
    }

    private static Object readValue(int type, DataInput in) throws IOException {
        return switch (type) {
            case INT -> in.readInt();
            case STRING -> in.readUTF();
            case LONGS -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield longs;
            }
            case BYTES -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield bytes;
            }
            case COMPOUND -> read(in);
            case LIST -> {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(in.readByte(), in));
                yield List.copyOf(list);
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}

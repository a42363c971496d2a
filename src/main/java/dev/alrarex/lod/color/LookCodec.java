/*
 * Serialises look definitions from a LookSource into bytes and replays such bytes into a Sink.
 * Each record is a varint delta from the previous handle, then a kind byte, then a payload for
 * that kind. Every child reference in a payload must name a strictly earlier handle, so one
 * forward pass can rebuild each look. writeClosure emits only what KnownHandles lacks and updates
 * it across calls, while writeRange emits a contiguous block. read checks each bound, count and
 * reference before calling the sink.
 */
package dev.alrarex.lod.color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/** Self-contained look wire format: varint handles ascend, children before parents. */
public final class LookCodec {
    /** Consumes definitions as they are read; a look may reference only earlier ones. */
    public interface Sink {
        void base(int handle, int state, int biome, int face);

        void composite(int handle, int kind, int first, int second, int third);

        void mix(int handle, int[] looks, int[] weights, int count);

        void vine(int handle, int base, int openMask, int[] vines, float[] coverages, int count);
    }

    /**
     * Handles a receiver already holds. writeClosure neither writes nor expands them, and it adds
     * each handle it writes, so reusing one instance across calls sends each definition once.
     */
    public static final class KnownHandles {
        private final IntSet set = new IntSet(256);

        public boolean contains(int handle) {
            return this.set.contains(handle);
        }

        public void add(int handle) {
            this.set.add(handle);
        }

        public int size() {
            return this.set.size();
        }
    }

    private LookCodec() {}

    /** Writes the closure of {@code roots} not already in {@code known}; returns how many were written. */
    public static int writeClosure(LookSource source, int[] roots, int rootCount, KnownHandles known, ByteArrayOutputStream out) {
        // Handles collected in this call. add returning false serves as the visited check, so
        // duplicate roots and shared children are walked once.
        IntSet closure = new IntSet(Math.max(16, rootCount * 2));
        ArrayDeque<Integer> stack = new ArrayDeque<>();

        for (int r = 0; r < rootCount; r++) {
            int root = roots[r];
            // Handle 0 means no look. A known handle is not expanded, so its descendants are
            // written only if they are reached another way.
            if (root == 0 || known.contains(root) || !closure.add(root)) {
                continue;
            }

            // An explicit stack walks the reference graph depth-first without recursion.
            stack.push(root);

            while (!stack.isEmpty()) {
                int handle = stack.pop();

                for (int child : children(source, handle)) {
                    if (child != 0 && !known.contains(child) && closure.add(child)) {
                        stack.push(child);
                    }
                }
            }
        }

        int[] handles = closure.toArray();
        // Sorting ascending puts each child before its parents, because back() accepts only
        // references below the referring handle. Distinct ascending handles also make each later
        // delta positive, as read requires: handles 9, 4, 5 are written as deltas 4, 1, 4.
        Arrays.sort(handles);

        int previous = 0;
        for (int handle : handles) {
            varint(out, handle - previous);
            previous = handle;
            write(source, handle, out);
            // A handle is marked known only after its definition is written, so the next call
            // treats it as already sent.
            known.add(handle);
        }

        return handles.length;
    }

    /** Writes definitions for the contiguous range {@code from..to-1}; every child inside precedes its parent. */
    public static void writeRange(LookSource source, int from, int to, ByteArrayOutputStream out) {
        // A start below 1 would make the first delta zero, which read rejects, or negative, which
        // varint refuses to write.
        if (from < 1) {
            throw new IllegalArgumentException("range starts at " + from);
        }

        int previous = 0;
        // The first delta is from, and each later delta is 1. Unlike writeClosure, this neither
        // consults nor updates KnownHandles.
        for (int handle = from; handle < to; handle++) {
            varint(out, handle - previous);
            previous = handle;
            write(source, handle, out);
        }
    }

    private static final int[] NONE = new int[0];

    /**
     * Lists the handles a definition references, using the kind numbering on LookSource. Entries
     * may be 0, which the caller skips.
     */
    private static int[] children(LookSource source, int handle) {
        return switch (source.kind(handle)) {
            case 1 -> NONE;
            case 2, 3 -> new int[] { source.a(handle), source.b(handle) };
            case 5 -> new int[] { source.a(handle) };
            case 6 -> {
                int n = source.mixCount(handle);
                int[] out = new int[n];
                for (int i = 0; i < n; i++) {
                    out[i] = source.mixHandle(handle, i);
                }
                yield out;
            }
            case 4 -> {
                int n = source.vineCount(handle);
                // Slot 0 holds the base look and the remaining slots hold the vine looks, so the
                // base is traversed too.
                int[] out = new int[n + 1];
                out[0] = source.vineBase(handle);
                for (int i = 0; i < n; i++) {
                    out[i + 1] = source.vineHandle(handle, i);
                }
                yield out;
            }
            default -> throw new IllegalArgumentException("unknown look " + handle);
        };
    }

    private static void write(LookSource source, int handle, ByteArrayOutputStream out) {
        int kind = source.kind(handle);
        out.write(kind);

        switch (kind) {
            case 1 -> {
                varint(out, source.a(handle));
                varint(out, source.b(handle));
                // Only the low 8 bits of c are written, matching the reader's single face byte,
                // which must be at most 3.
                out.write(source.c(handle));
            }

            case 2 -> {
                back(out, handle, source.a(handle));
                back(out, handle, source.b(handle));
            }

            case 5 -> {
                back(out, handle, source.a(handle));
                // c travels as raw 32-bit big-endian bits, and the resolver reads them back as a
                // float factor.
                int32(out, source.c(handle));
            }

            case 3 -> {
                back(out, handle, source.a(handle));
                back(out, handle, source.b(handle));
                int32(out, source.c(handle));
            }

            case 6 -> {
                int n = source.mixCount(handle);
                // The count and each weight take one byte. A weight is stored minus one, so 1..256
                // fits in 0..255; read adds the one back and requires the weights to sum to 256.
                out.write(n);
                for (int i = 0; i < n; i++) {
                    back(out, handle, source.mixHandle(handle, i));
                    out.write(source.mixWeight(handle, i) - 1);
                }
            }

            case 4 -> {
                int n = source.vineCount(handle);
                back(out, handle, source.vineBase(handle));
                varint(out, source.vineOpen(handle));
                out.write(n);
                for (int i = 0; i < n; i++) {
                    back(out, handle, source.vineHandle(handle, i));
                    // Coverage is sent as its raw float bits, and read accepts only values in (0,
                    // 1].
                    int32(out, Float.floatToRawIntBits(source.vineCoverage(handle, i)));
                }
            }

            default -> throw new IllegalArgumentException("unknown look " + handle);
        }
    }

    private static void back(ByteArrayOutputStream out, int handle, int reference) {
        // Zero (no look) is always allowed. Any other reference must be positive and below the
        // referring handle, which rules out self and forward references and therefore cycles.
        if (reference != 0 && (reference >= handle || reference < 0)) {
            throw new IllegalArgumentException("look " + handle + " refers to look " + reference);
        }
        varint(out, reference);
    }

    /** Replays a range into {@code sink}; returns the count of definitions read. */
    public static int read(byte[] data, int offset, int length, Sink sink) {
        // A one-element array serves as a cursor shared by all the read helpers, and each helper
        // advances it as it consumes bytes.
        int[] pos = { offset };
        int end = offset + length;
        if (offset < 0 || length < 0 || end > data.length) {
            throw new IllegalArgumentException("bad range");
        }

        int count = 0;
        // Handles are rebuilt by summing deltas, so deltas 5, 1, 3 give handles 5, 6, 9. A zero
        // delta, or a sum past Integer.MAX_VALUE, is rejected.
        int handle = 0;
        // Scratch buffers sized for the largest allowed mix are reused across records. They are
        // copied to exact length before reaching the sink, so a sink may keep the arrays.
        int[] handles = new int[8];
        int[] weights = new int[8];
        while (pos[0] < end) {
            int delta = readVarint(data, pos, end);
            if (delta <= 0 || handle > Integer.MAX_VALUE - delta) {
                throw new IllegalArgumentException("look handles must ascend");
            }
            handle += delta;

            int kind = readByte(data, pos, end);
            switch (kind) {
                case 1 -> {
                    int state = readVarint(data, pos, end);
                    int biome = readVarint(data, pos, end);
                    int face = readByte(data, pos, end);
                    if (face > 3) {
                        throw new IllegalArgumentException("look face " + face);
                    }
                    sink.base(handle, state, biome, face);
                }

                // Java evaluates the arguments left to right, which matches the wire order. Kinds
                // without a second reference or a scalar pass 0 in that slot.
                case 2 ->
                    sink.composite(handle, kind, readBack(data, pos, end, handle), readBack(data, pos, end, handle), 0);

                case 5 ->
                    sink.composite(handle, kind, readBack(data, pos, end, handle), 0, readInt32(data, pos, end));

                case 3 ->
                    sink.composite(
                        handle,
                        kind,
                        readBack(data, pos, end, handle),
                        readBack(data, pos, end, handle),
                        readInt32(data, pos, end)
                    );

                case 6 -> {
                    int n = readByte(data, pos, end);
                    if (n < 2 || n > 8) {
                        throw new IllegalArgumentException("mix of " + n);
                    }
                    int sum = 0;
                    for (int i = 0; i < n; i++) {
                        handles[i] = readBack(data, pos, end, handle);
                        weights[i] = readByte(data, pos, end) + 1;
                        sum += weights[i];
                    }
                    // For example, two equal halves are stored as bytes 127 and 127 and read back
                    // as 128 + 128 = 256.
                    if (sum != 256) {
                        throw new IllegalArgumentException("mix weights sum to " + sum);
                    }
                    sink.mix(handle, Arrays.copyOf(handles, n), Arrays.copyOf(weights, n), n);
                }

                case 4 -> {
                    int base = readBack(data, pos, end, handle);
                    int open = readVarint(data, pos, end);
                    int n = readByte(data, pos, end);
                    if (n < 1 || n > 4) {
                        throw new IllegalArgumentException("vine tint of " + n);
                    }
                    int[] vines = new int[n];
                    float[] coverages = new float[n];
                    for (int i = 0; i < n; i++) {
                        vines[i] = readBack(data, pos, end, handle);
                        coverages[i] = Float.intBitsToFloat(readInt32(data, pos, end));
                        // The test is negated so that NaN, which fails every comparison, is
                        // rejected along with zero, negatives and values above 1.
                        if (!(coverages[i] > 0) || !(coverages[i] <= 1)) {
                            throw new IllegalArgumentException("vine coverage");
                        }
                    }
                    sink.vine(handle, base, open, vines, coverages, n);
                }

                default -> throw new IllegalArgumentException("look kind " + kind);
            }
            count++;
        }
        return count;
    }

    private static int readBack(byte[] data, int[] pos, int end, int handle) {
        int reference = readVarint(data, pos, end);
        // Varints are never negative, so this check alone confines references to 0..handle-1.
        if (reference >= handle) {
            throw new IllegalArgumentException("look " + handle + " refers to look " + reference);
        }
        return reference;
    }

    private static int readByte(byte[] data, int[] pos, int end) {
        // Bounds are checked against end, not the array length, so a record cannot run past the
        // requested range.
        if (pos[0] >= end) {
            throw new IllegalArgumentException("truncated look definition");
        }
        return data[pos[0]++] & 0xFF;
    }

    private static int readInt32(byte[] data, int[] pos, int end) {
        if (end - pos[0] < 4) {
            throw new IllegalArgumentException("truncated look definition");
        }
        int p = pos[0];
        pos[0] = p + 4;
        return ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
    }

    static int readVarint(byte[] data, int[] pos, int end) {
        int value = 0;
        // Values are stored as little-endian 7-bit groups, with the high bit as a continuation
        // flag, in at most five bytes. For example, bytes 0xAC 0x02 decode to 44 + 2 * 128 = 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readByte(data, pos, end);
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                // A fifth byte can set the sign bit, so a negative result is refused.
                if (value < 0) {
                    throw new IllegalArgumentException("varint out of range");
                }
                return value;
            }
        }
        throw new IllegalArgumentException("varint too long");
    }

    static void varint(ByteArrayOutputStream out, int value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative varint " + value);
        }
        // Emits seven bits per byte, lowest group first, and sets 0x80 on every byte but the last.
        // The value 0 becomes the single byte 0.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift selects one byte,
        // most significant first.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}

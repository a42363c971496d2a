package dev.alrarex.render.vitrail.spirv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SPIR-V module as a plain instruction list: a 5-word header followed by
 * self-delimiting instructions.
 *
 * <p>Operands are words; string operands are their UTF-8 bytes packed
 * little-endian, nul-terminated and padded to a word &mdash; {@link #string}
 * reads them.
 */
final class SpirvModule {

    /**
     * Word 0 of every module. Bytes are always read little-endian, so a byte-swapped module fails
     * this check in parse.
     */
    static final int MAGIC = 0x07230203;
    static final int VERSION_1_4 = 0x00010400;

    /** Opcodes, named by mnemonic. */
    static final int OP_NOP = 0;
    static final int OP_UNDEF = 1;
    static final int OP_NAME = 5;
    static final int OP_MEMBER_NAME = 6;
    static final int OP_STRING = 7;
    static final int OP_LINE = 8;
    static final int OP_EXT_INST_IMPORT = 11;
    static final int OP_EXT_INST = 12;
    static final int OP_ENTRY_POINT = 15;
    static final int OP_TERMINATE_INVOCATION = 4416;

    static final int DEC_BUILT_IN = 11;
    static final int OP_DECORATE = 71;
    static final int OP_MEMBER_DECORATE = 72;
    static final int OP_TYPE_VOID = 19;
    static final int OP_TYPE_BOOL = 20;
    static final int OP_TYPE_INT = 21;
    static final int OP_TYPE_FLOAT = 22;
    static final int OP_TYPE_VECTOR = 23;
    static final int OP_TYPE_MATRIX = 24;
    static final int OP_VECTOR_SHUFFLE = 79;
    static final int OP_COMPOSITE_CONSTRUCT = 80;
    static final int OP_COMPOSITE_EXTRACT = 81;
    static final int OP_COMPOSITE_INSERT = 82;
    static final int OP_COPY_OBJECT = 83;
    static final int OP_TRANSPOSE = 84;
    static final int OP_TYPE_ARRAY = 28;
    static final int OP_TYPE_STRUCT = 30;
    static final int OP_TYPE_POINTER = 32;
    static final int OP_TYPE_FUNCTION = 33;
    static final int OP_CONSTANT_TRUE = 41;
    static final int OP_CONSTANT_FALSE = 42;
    static final int OP_CONSTANT = 43;
    static final int OP_CONSTANT_COMPOSITE = 44;
    static final int OP_CONSTANT_NULL = 46;
    static final int OP_FUNCTION = 54;
    static final int OP_FUNCTION_PARAMETER = 55;
    static final int OP_FUNCTION_END = 56;
    static final int OP_FUNCTION_CALL = 57;
    static final int OP_VARIABLE = 59;
    static final int OP_LOAD = 61;
    static final int OP_STORE = 62;
    static final int OP_ACCESS_CHAIN = 65;
    static final int OP_IN_BOUNDS_ACCESS_CHAIN = 66;
    static final int OP_SELECT = 169;

    static final int OP_PHI = 245;
    static final int OP_LOOP_MERGE = 246;
    static final int OP_SELECTION_MERGE = 247;
    static final int OP_LABEL = 248;
    static final int OP_BRANCH = 249;
    static final int OP_BRANCH_CONDITIONAL = 250;
    static final int OP_SWITCH = 251;
    static final int OP_KILL = 252;
    static final int OP_RETURN = 253;
    static final int OP_RETURN_VALUE = 254;
    static final int OP_UNREACHABLE = 255;

    static final int OP_NO_LINE = 317;

    /** Decorations. */
    static final int DEC_RELAXED_PRECISION = 0;
    static final int DEC_BLOCK = 2;
    static final int DEC_ROW_MAJOR = 4;
    static final int DEC_COL_MAJOR = 5;
    static final int DEC_ARRAY_STRIDE = 6;
    static final int DEC_MATRIX_STRIDE = 7;
    static final int DEC_NO_PERSPECTIVE = 13;
    static final int DEC_FLAT = 14;
    static final int DEC_CENTROID = 16;
    static final int DEC_SAMPLE = 17;
    static final int DEC_LOCATION = 30;
    static final int DEC_COMPONENT = 31;
    static final int DEC_BINDING = 33;
    static final int DEC_DESCRIPTOR_SET = 34;
    static final int DEC_OFFSET = 35;
    static final int DEC_NO_CONTRACTION = 42;

    /** Storage classes. */
    static final int SC_INPUT = 1;
    static final int SC_UNIFORM = 2;
    static final int SC_OUTPUT = 3;
    static final int SC_PRIVATE = 6;
    static final int SC_FUNCTION = 7;

    static final int EXEC_VERTEX = 0;
    static final int EXEC_FRAGMENT = 4;

    final int version;
    final int generator;
    final int schema;
    /** One past the highest id; fresh ids are allocated past it. */
    int bound;
    final List<int[]> insns;

    private SpirvModule(int version, int generator, int bound, int schema, List<int[]> insns) {
        this.version = version;
        this.generator = generator;
        this.bound = bound;
        this.schema = schema;
        this.insns = insns;
    }

    /** Parses a SPIR-V word stream given as bytes. Rejects anything that is not
     * a SPIR-V module rather than mis-parsing it. */
    static SpirvModule parse(ByteBuffer bytes) {
        // Works on a duplicate so the caller's buffer keeps its position and byte order.
        ByteBuffer b = bytes.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int byteCount = b.remaining();
        // The stream must be whole words and at least the 20-byte header.
        if (byteCount % 4 != 0 || byteCount < 20) {
            throw new IllegalArgumentException("Not a SPIR-V module: " + byteCount + " bytes");
        }
        int[] w = new int[byteCount / 4];
        for (int i = 0; i < w.length; i++) {
            // Reads at absolute offsets from the start position, so the duplicate's position never
            // moves.
            w[i] = b.getInt(b.position() + i * 4);
        }
        return parse(w);
    }

    static SpirvModule parse(int[] w) {
        if (w.length < 5 || w[0] != MAGIC) {
            throw new IllegalArgumentException("Not a SPIR-V module");
        }
        List<int[]> insns = new ArrayList<>();
        for (int at = 5; at < w.length; ) {
            // The high half-word is the instruction's word count, opcode word included. A count of
            // 0 would never advance {@code at}, and a count past the end would read beyond the
            // stream.
            int length = w[at] >>> 16;
            if (length == 0 || at + length > w.length) {
                throw new IllegalArgumentException("Bad instruction at word " + at);
            }
            int[] insn = new int[length];
            // Each instruction gets its own array, so later edits to {@code insns} do not alias
            // the input words.
            System.arraycopy(w, at, insn, 0, length);
            insns.add(insn);
            at += length;
        }
        // Header words are magic, version, generator, bound and schema, in that order; words()
        // writes them back the same way.
        return new SpirvModule(w[1], w[2], w[3], w[4], insns);
    }

    /** Serialises back to words. Unchanged instructions round-trip bit-exact. */
    int[] words() {
        int total = 5;
        for (int[] insn : insns) {
            total += insn.length;
        }
        int[] w = new int[total];
        // The header is rebuilt from the fields, so a bound raised by newId is written out.
        w[0] = MAGIC;
        w[1] = version;
        w[2] = generator;
        w[3] = bound;
        w[4] = schema;
        int at = 5;
        for (int[] insn : insns) {
            System.arraycopy(insn, 0, w, at, insn.length);
            at += insn.length;
        }
        return w;
    }

    /** Serialises to little-endian bytes. */
    byte[] bytes() {
        int[] words = words();
        ByteBuffer b = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int w : words) {
            b.putInt(w);
        }
        return b.array();
    }

    // --- Instruction helpers -------------------------------------------------

    /** Opcode word of an instruction. */
    static int opcode(int[] insn) {
        return insn[0] & 0xffff;
    }

    /** Builds an instruction from operand words. */
    static int[] make(int opcode, int... operands) {
        int[] insn = new int[1 + operands.length];
        // The word count covers the opcode word. make(OP_STORE, p, v) has length 3, so word 0 is
        // (3 << 16) | 62 = 0x0003003E.
        insn[0] = (insn.length << 16) | opcode;
        System.arraycopy(operands, 0, insn, 1, operands.length);
        return insn;
    }

    /** Allocates a fresh id. */
    int newId() {
        // Returns the current bound and then raises it, so bound stays one past every id handed
        // out.
        return bound++;
    }

    /** A nul-terminated UTF-8 string spanning words, at the given operand offset. */
    static String string(int[] insn, int start) {
        // The buffer is sized for every remaining byte, so an unterminated string decodes to all
        // of them.
        byte[] bytes = new byte[(insn.length - start) * 4];
        int n = 0;
        for (int w = start; w < insn.length; w++) {
            for (int k = 0; k < 4; k++) {
                // Characters fill each word from the low byte up.
                int c = (insn[w] >>> (8 * k)) & 0xff;
                if (c == 0) {
                    return new String(bytes, 0, n, StandardCharsets.UTF_8);
                }
                bytes[n++] = (byte) c;
            }
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /** Word count of a padded UTF-8 string starting at an operand offset. */
    static int stringWords(int[] insn, int start) {
        for (int w = start; w < insn.length; w++) {
            for (int k = 0; k < 4; k++) {
                if (((insn[w] >>> (8 * k)) & 0xff) == 0) {
                    // Counts the word that holds the nul. "main" is 4 bytes plus the nul, so 2
                    // words; "abc" fits in 1.
                    return w - start + 1;
                }
            }
        }
        // Without a nul, the string runs to the end of the instruction.
        return insn.length - start;
    }

    /** The result id of an instruction, or -1. */
    static int resultId(int[] insn) {
        int at = resultWord(opcode(insn));
        // A word index of 0 means no result. The length check covers truncated instructions.
        return at > 0 && at < insn.length ? insn[at] : -1;
    }

    /** The result-type id of an instruction, or -1. */
    static int resultType(int[] insn) {
        int at = typeWord(opcode(insn));
        return at > 0 && at < insn.length ? insn[at] : -1;
    }

    /**
     * The word index of the result id for an opcode, or 0 when it produces none
     * or is not listed here.
     */
    static int resultWord(int op) {
        // 1 is for instructions whose result id directly follows the opcode; 2 is where a result
        // type comes first. Unlisted opcodes give 0, so their results are invisible to resultId
        // and definitions().
        return switch (op) {
            case OP_NOP, OP_NAME, OP_MEMBER_NAME, OP_LINE, OP_ENTRY_POINT, OP_DECORATE, OP_MEMBER_DECORATE,
                    OP_FUNCTION_END, OP_STORE, OP_SELECTION_MERGE,
                    OP_LOOP_MERGE, OP_BRANCH, OP_BRANCH_CONDITIONAL, OP_RETURN, OP_RETURN_VALUE, OP_NO_LINE -> 0;
            case OP_STRING, OP_EXT_INST_IMPORT, OP_TYPE_VOID, OP_TYPE_BOOL, OP_TYPE_INT, OP_TYPE_FLOAT, OP_TYPE_VECTOR,
                    OP_TYPE_MATRIX, OP_TYPE_ARRAY, OP_TYPE_STRUCT, OP_TYPE_POINTER, OP_TYPE_FUNCTION, OP_LABEL -> 1;
            default -> TYPED.contains(op) || PURE_OPS.contains(op) ? 2 : 0;
        };
    }

    /** The word index of the result-type id, or 0 when the opcode yields no value. */
    static int typeWord(int op) {
        // A result type exists exactly for the opcodes whose result id sits at word 2.
        return resultWord(op) == 2 ? 1 : 0;
    }

    private static final Set<Integer> TYPED = Set.of(
            OP_UNDEF, OP_EXT_INST, OP_CONSTANT_TRUE, OP_CONSTANT_FALSE, OP_CONSTANT, OP_CONSTANT_COMPOSITE,
            OP_CONSTANT_NULL, OP_FUNCTION, OP_FUNCTION_PARAMETER, OP_FUNCTION_CALL, OP_VARIABLE, OP_LOAD,
            OP_ACCESS_CHAIN, OP_IN_BOUNDS_ACCESS_CHAIN, OP_VECTOR_SHUFFLE, OP_COMPOSITE_CONSTRUCT,
            OP_COMPOSITE_EXTRACT, OP_COMPOSITE_INSERT, OP_COPY_OBJECT, OP_TRANSPOSE, OP_SELECT, OP_PHI);

    /**
     * Side-effect-free value operations whose operands are all ids.
     * {@code OpSelect} is excluded from this set.
     */
    static final Set<Integer> PURE_OPS;
    static {
        Set<Integer> pure = new HashSet<>();
        for (int op = 109; op <= 115; op++) {
            pure.add(op);
        } // conversions
        pure.add(124);    // OpBitcast
        for (int op = 126; op <= 148; op++) {
            pure.add(op);
        } // arithmetic
        for (int op = 154; op <= 157; op++) {
            pure.add(op);
        } // any/all/isnan/isinf
        for (int op = 164; op <= 191; op++) {
            pure.add(op);
        } // logical and comparison
        for (int op = 194; op <= 200; op++) {
            pure.add(op);
        } // shifts and bitwise
        // OpSelect (169) falls inside the 164..191 range above and is removed here. It still gets
        // result word 2 through TYPED.
        pure.remove(OP_SELECT);
        PURE_OPS = Set.copyOf(pure);
    }

    /**
     * The word indices of the ids an instruction refers to, other than its
     * result id, or {@code null} for an opcode not enumerated here or when an
     * index falls outside the instruction.
     */
    static int[] idWords(int[] insn) {
        int[] words = idWordsOf(insn);
        if (words == null) {
            return null;
        }
        // Rejects index lists that would read past a short instruction, so callers may use insn[w]
        // directly.
        for (int w : words) {
            if (w < 1 || w >= insn.length) {
                return null;
            }
        }
        return words;
    }

    private static int[] idWordsOf(int[] insn) {
        int op = opcode(insn);
        int n = insn.length;
        // Every word from 1 on except the result id at word 2.
        if (PURE_OPS.contains(op) || op == OP_COMPOSITE_CONSTRUCT || op == OP_COPY_OBJECT || op == OP_TRANSPOSE
                || op == OP_SELECT || op == OP_PHI || op == OP_FUNCTION_CALL || op == OP_ACCESS_CHAIN
                || op == OP_IN_BOUNDS_ACCESS_CHAIN || op == OP_CONSTANT_COMPOSITE) {
            // Word 1 is the result type and every word from 3 on is an operand id. For an OpIAdd
            // of length 5 this gives {1, 3, 4}.
            return range(1, n, 2);
        }
        return switch (op) {
            case OP_UNDEF, OP_CONSTANT_TRUE, OP_CONSTANT_FALSE, OP_CONSTANT, OP_CONSTANT_NULL,
                    OP_FUNCTION_PARAMETER -> new int[] { 1 };
            case OP_EXT_INST_IMPORT, OP_TYPE_VOID, OP_TYPE_BOOL, OP_TYPE_INT, OP_TYPE_FLOAT, OP_FUNCTION_END,
                    OP_LABEL, OP_RETURN -> new int[0];
            // Word 4 is the literal instruction number within the extended set, so operand ids
            // start at 5.
            case OP_EXT_INST -> join(new int[] { 1, 3 }, range(5, n, -1));
            case OP_TYPE_VECTOR, OP_TYPE_MATRIX -> new int[] { 2 };
            case OP_TYPE_ARRAY -> new int[] { 2, 3 };
            case OP_TYPE_STRUCT, OP_TYPE_FUNCTION -> range(2, n, -1);
            // Word 2 is the storage-class literal; only the pointee type is an id.
            case OP_TYPE_POINTER -> new int[] { 3 };
            // Word 3 is the function-control literal and word 4 is the function type.
            case OP_FUNCTION -> new int[] { 1, 4 };
            // Word 3 is the storage class; an initializer id at word 4 is optional.
            case OP_VARIABLE -> n > 4 ? new int[] { 1, 4 } : new int[] { 1 };
            // Pointer at word 1, object at word 2. Memory operands that add ids would go unlisted,
            // so such stores give null.
            case OP_STORE -> memoryOperandsPlain(insn, 3) ? new int[] { 1, 2 } : null;
            // Pointer at word 3; word 4 is the optional memory-operands mask.
            case OP_LOAD -> memoryOperandsPlain(insn, 4) ? new int[] { 1, 3 } : null;
            case OP_RETURN_VALUE, OP_BRANCH, OP_SELECTION_MERGE -> new int[] { 1 };
            // Condition and both target labels. Branch weights after word 3 are literals.
            case OP_BRANCH_CONDITIONAL -> new int[] { 1, 2, 3 };
            // Words from 4 on are literal indices.
            case OP_COMPOSITE_EXTRACT -> new int[] { 1, 3 };
            case OP_COMPOSITE_INSERT -> new int[] { 1, 3, 4 };
            // Component selectors from word 5 on are literals.
            case OP_VECTOR_SHUFFLE -> new int[] { 1, 3, 4 };
            // Merge block and continue target; the loop-control words that follow are literals.
            case OP_LOOP_MERGE -> new int[] { 1, 2 };
            // Anything else gives null, including OpSwitch and OpKill.
            default -> null;
        };
    }

    /** Whether the memory-operands mask of an OpLoad or OpStore, if present, has
     * none of the bits (0x8, 0x10) that add further id operands. */
    private static boolean memoryOperandsPlain(int[] insn, int maskWord) {
        return insn.length <= maskWord || (insn[maskWord] & 0x18) == 0;
    }

    /** Word indices {@code from..end-1}, minus {@code skip}. */
    private static int[] range(int from, int end, int skip) {
        // The length is reduced by one only when skip lies in [from, end), so range(1, 5, 2) gives
        // {1, 3, 4}. Math.max turns an end before from, as in range(5, 4, -1), into an empty
        // array.
        int[] out = new int[Math.max(0, end - from - (skip >= from && skip < end ? 1 : 0))];
        int k = 0;
        for (int w = from; w < end; w++) {
            if (w != skip) {
                out[k++] = w;
            }
        }
        return out;
    }

    private static int[] join(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Result id to defining instruction, for ids that have one. */
    Map<Integer, int[]> definitions() {
        Map<Integer, int[]> defs = new HashMap<>();
        for (int[] insn : insns) {
            int id = resultId(insn);
            if (id >= 0) {
                // A repeated result id keeps its last definition.
                defs.put(id, insn);
            }
        }
        return defs;
    }

    /** Id to source name, from OpName. */
    Map<Integer, String> names() {
        Map<Integer, String> names = new HashMap<>();
        for (int[] insn : insns) {
            if (opcode(insn) == OP_NAME) {
                // A repeated OpName for the same id keeps the last name.
                names.put(insn[1], string(insn, 2));
            }
        }
        return names;
    }
}

package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cheap structural checker for a SPIR-V module. It reports the first problem it finds as a
 * message, or {@code null} when the module passes.
 */
final class RewriteCheck {

    /**
     * OpTypeForwardPointer is listed in NO_RESULT, yet its word 1 names a pointer type that later
     * code may use, so orderProblem records that word itself.
     */
    private static final int OP_TYPE_FORWARD_POINTER = 39;

    /** Opcodes that produce no result id. Unknown opcodes stay at {@code -1}. */
    private static final Set<Integer> NO_RESULT = Set.of(0, 2, 3, 4, 5, 6, 8, 10, 14, 15, 16, 17, 39, 56, 62, 63, 64, 71,
            72, 74, 75, 99, 218, 219, 220, 221, 224, 225, 228, 246, 247, 249, 250, 251, 252, 253, 254, 255, 256, 257,
            317);

    /** Opcodes that produce an ID and start with a type ID that SpirvModule does not list. */
    private static final Set<Integer> EXTRA_TYPED = new HashSet<>();

    static {
        // Each opcode here and in the ranges below has its result type in word 1 and its result id
        // in word 2.
        for (int op : new int[] {45, 48, 49, 50, 51, 52, 60, 67, 68, 69, 70, 77, 78, 98, 100, 101, 102, 103, 104, 105,
                106, 107, 227, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242}) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 86; op <= 97; op++) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 116; op <= 123; op++) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 149; op <= 152; op++) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 158; op <= 163; op++) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 201; op <= 205; op++) {
            EXTRA_TYPED.add(op);
        }

        for (int op = 207; op <= 215; op++) {
            EXTRA_TYPED.add(op);
        }
    }

    /** Opcodes whose result id is word 1 that SpirvModule does not list. */
    private static final Set<Integer> EXTRA_WORD_1 = Set.of(25, 26, 27, 29, 31, 34, 35, 36, 37, 38, 73);

    private RewriteCheck() {}

    /**
     * Returns the word holding the result id: 0 for no result, -1 for an unknown opcode. A
     * SpirvModule answer of 0 or less is not final, and the local sets below decide instead.
     */
    private static int resultWord(int op) {
        int known = SpirvModule.resultWord(op);
        if (known > 0) return known; // SpirvModule's table wins when it knows the opcode.
        if (NO_RESULT.contains(op)) return 0;
        if (EXTRA_WORD_1.contains(op)) return 1;
        if (EXTRA_TYPED.contains(op)) return 2;
        return -1; // Not in one of these sets, so it is unknown.
    }

    /**
     * Finds a structural problem in a fragment shader, or returns {@code null}. The checks run in
     * this order:
     *
     * <ol>
     *   <li>Each result ID is defined exactly once and lies inside the module's bound.
     *   <li>Each use appears after the definition. Instructions where it is valid for a use to come
     *       first are allowed.
     *   <li>Variables of the entry function come before any other code of the entry function.
     *   <li>From SPIR-V 1.4 on, the entry point lists every global that the entry call graph uses
     *       and every id in {@code mustList}.
     * </ol>
     */
    static String problem(SpirvModule module, int entryFunction, Set<Integer> mustList) {
        // The first failing check decides the message, and later checks run only on modules that
        // passed the earlier ones.
        String ids = idProblem(module);
        if (ids != null) return ids;
        String order = orderProblem(module);
        if (order != null) return order;
        SpirvIndex index = SpirvIndex.of(module);
        String variables = entryVariablesProblem(module, entryFunction);
        if (variables != null) return variables;
        return interfaceProblem(index, entryFunction, mustList);
    }

    private static String idProblem(SpirvModule module) {
        Set<Integer> defined = new HashSet<>();
        for (var insn : module.insns) {
            int word = resultWord(SpirvModule.opcode(insn));
            // Opcodes with no result (0) or an unknown one (-1) are skipped here, as are
            // instructions too short to hold the result word.
            if (word <= 0 || word >= insn.length) continue;
            int id = insn[word];
            // Id 0 is never valid in SPIR-V and the bound is exclusive: with bound 10, ids 1 to 9
            // pass.
            if (id == 0 || id >= module.bound) {
                return "result id " + id + " is outside the module's bound " + module.bound;
            }
            if (!defined.add(id)) return "result id " + id + " is defined twice";
        }

        return null;
    }

    /** Each use is after the definition, except for the instructions where that is valid. */
    private static String orderProblem(SpirvModule module) {
        Set<Integer> defined = new HashSet<>();
        for (var insn : module.insns) {
            int op = SpirvModule.opcode(insn);
            var used = SpirvModule.idWords(insn);
            if (used != null) {
                for (int w : used) {
                    // Uses are checked before this instruction's own result is recorded, so an
                    // instruction naming its own result fails unless forwardAllowed accepts that
                    // word.
                    if (!forwardAllowed(op, w) && !defined.contains(insn[w])) {
                        return "instruction " + op
                                + " uses id " + insn[w] + " (word " + w + ") "
                                + (isDefinedAnywhere(module, insn[w]) ? "before it is defined" :
                                "that the module never defines");
                    }
                }
            }

            if (op == OP_TYPE_FORWARD_POINTER && insn.length > 1) defined.add(insn[1]);
            int word = resultWord(op);
            if (word > 0 && word < insn.length) defined.add(insn[word]);
            // Unknown opcode: words 1 and 2 may hold the result, so both count as defined.
            else if (word < 0) for (int w = 1; w <= 2 && w < insn.length; w++) defined.add(insn[w]);
            // word == 0: the instruction has no result, so there is nothing to record.
        }

        return null;
    }

    /** Whether this use is allowed to come before the definition of the ID. */
    private static boolean forwardAllowed(int op, int w) {
        // w is a word index into the instruction, as returned by idWords, not an operand position.
        return switch (op) {
            case 57 -> w == 3;   // OpFunctionCall: the callee
            case 32 -> true;     // OpTypePointer: may point at a forward-declared type
            case 245 -> w > 1;   // OpPhi: everything but the result type
            case 246, 247, 249 -> true; // OpLoopMerge/OpSelectionMerge/OpBranch
            case 250 -> w > 1;   // OpBranchConditional: the targets
            default -> false;
        };
    }

    /** Whether any instruction defines the ID, so the error can name the actual mistake. */
    private static boolean isDefinedAnywhere(SpirvModule module, int id) {
        for (var insn : module.insns) {
            int word = resultWord(SpirvModule.opcode(insn));
            if (word > 0 && word < insn.length && insn[word] == id) return true;
        }

        return false;
    }

    /** Variables of the entry function come before everything else in its body. */
    private static String entryVariablesProblem(SpirvModule module, int entryFunction) {
        boolean inEntry = false;
        boolean afterLabel = false;
        boolean otherSeen = false;
        for (var insn : module.insns) {
            int op = SpirvModule.opcode(insn);
            if (op == 54) { // OpFunction
                // State resets at every OpFunction, and only the function whose result id (word 2)
                // equals entryFunction is checked.
                inEntry = insn[2] == entryFunction;
                afterLabel = false;
                otherSeen = false;
            }

            if (!inEntry) continue;
            if (op == 248) { // OpLabel
                afterLabel = true;
                continue;
            }

            // OpFunctionParameter comes before the first OpLabel and is skipped here. Once set,
            // afterLabel stays true for later blocks, so a variable in any later block that
            // follows other code is reported.
            if (!afterLabel) continue;
            // These do not count as other code, so variables may still follow them.
            if (op == 8 || op == 317 || op == 56) continue; // OpLine, OpNoLine, OpFunctionEnd
            if (op == 59) { // OpVariable
                if (otherSeen) return "a variable of the entry function follows other code";
            } else {
                otherSeen = true;
            }
        }

        return null;
    }

    /** The entry point lists every global the entry call graph uses and every id in mustList. */
    private static String interfaceProblem(SpirvIndex index, int entryFunction, Set<Integer> mustList) {
        // The version word keeps major and minor in separate bytes: 1.4 is 0x10400, and 1.3 is
        // 0x10300, which returns here.
        if (index.module.version < SpirvModule.VERSION_1_4) return null; // pre-1.4 lists only Input/Output
        Set<Integer> required = new HashSet<>(mustList);
        required.addAll(touchedGlobals(index, entryFunction));
        // With nothing required, a module without a matching entry point also passes.
        if (required.isEmpty()) return null;
        int[] entryPoint = null;
        for (var ep : index.entryPoints) {
            // OpEntryPoint holds the function id in word 2, and the first matching entry point is
            // the one used.
            if (ep.length > 2 && ep[2] == entryFunction) {
                entryPoint = ep;
                break;
            }
        }

        if (entryPoint == null) return "no entry point for function " + entryFunction;
        Set<Integer> listed = new HashSet<>();
        // Interface ids follow the literal name that starts at word 3. A 4-character name plus its
        // terminating nul fills 2 words, so the ids start at word 5.
        for (int w = 3 + SpirvModule.stringWords(entryPoint, 3); w < entryPoint.length; w++) {
            listed.add(entryPoint[w]);
        }

        // HashSet order decides which global is named when several are missing.
        for (int global : required) {
            if (!listed.contains(global)) {
                return "the entry point does not list global " + global;
            }
        }

        return null;
    }

    /** The globals the entry call graph uses, including through OpFunctionCall. */
    private static Set<Integer> touchedGlobals(SpirvIndex index, int entryFunction) {
        Set<Integer> globals = new HashSet<>();
        Map<Integer, Set<Integer>> uses = new HashMap<>();
        Map<Integer, List<Integer>> calls = new HashMap<>();
        for (var insn : index.insns) {
            // Module-level OpVariables outside the Function storage class.
            if (index.owner(insn) == null
                    && SpirvModule.opcode(insn) == 59 && insn.length > 3 && insn[3] != 7) {
                globals.add(insn[2]);
            }
        }

        for (var fn : index.functionList) {
            var used = uses.computeIfAbsent(fn.id, k -> new HashSet<>());
            var called = calls.computeIfAbsent(fn.id, k -> new ArrayList<>());
            for (var insn : fn.body) {
                int op = SpirvModule.opcode(insn);
                if (op == 54 || op == 56) continue; // OpFunction/OpFunctionEnd
                if (op == 57 && insn.length > 3) called.add(insn[3]);
                var words = SpirvModule.idWords(insn);
                if (words == null) continue;
                // Every id operand is recorded here, and the walk below keeps only those that are
                // globals.
                for (int w : words) used.add(insn[w]);
            }
        }

        Set<Integer> touched = new HashSet<>();
        Set<Integer> seen = new HashSet<>();
        var pending = new ArrayDeque<Integer>();
        pending.add(entryFunction);
        while (!pending.isEmpty()) {
            int next = pending.poll();
            // Each function is visited once, so recursion or a function called from several places
            // cannot loop or repeat work.
            if (!seen.add(next)) continue;
            for (int id : uses.getOrDefault(next, Set.of())) {
                if (globals.contains(id)) touched.add(id);
            }

            // A callee with no recorded function contributes nothing, since both maps default to
            // empty.
            pending.addAll(calls.getOrDefault(next, List.of()));
        }

        return touched;
    }
}

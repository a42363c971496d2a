/*
 * Walks the instruction list once, recording each instruction's position, owning function and
 * block, plus names, decorations, locations, built-ins, GLSL.std.450 import ids, entry points and
 * stores. A function opens at OpFunction and closes at OpFunctionEnd, and each OpLabel in it
 * starts a new block. The per-instruction maps are keyed by the int[] itself, so lookups only
 * succeed for the very arrays held in module.insns. Everything except operand uses is filled in
 * the constructor, and operand uses are built on their first request.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Indices over a module that let each transform look things up instead of rescanning the module. */
final class SpirvIndex {
    private static final String GLSL_STD = "GLSL.std.450";

    final SpirvModule module;
    final List<int[]> insns;
    final Map<Integer, int[]> defs;
    final Map<Integer, String> names = new HashMap<>();
    final Map<Integer, List<int[]>> decorations = new HashMap<>();
    private final Map<Integer, List<int[]>> decorationsByKind = new HashMap<>();
    final Map<Integer, List<int[]>> memberDecorations = new HashMap<>();
    final Map<Integer, Map<Integer, String>> memberNames = new HashMap<>();
    final Map<Integer, Integer> locations = new HashMap<>();
    final Map<Integer, Integer> builtIns = new HashMap<>();
    final List<Integer> glslImports = new ArrayList<>();
    final List<int[]> entryPoints = new ArrayList<>();
    final Map<Integer, SpirvFunction> functions = new LinkedHashMap<>();
    final List<SpirvFunction> functionList = new ArrayList<>();
    final Map<Integer, int[]> labels = new HashMap<>();
    final Map<Integer, SpirvFunction> blockFunction = new HashMap<>();
    final List<int[]> stores = new ArrayList<>();
    private final Map<Integer, List<int[]>> storesTo = new HashMap<>();
    /**
     * Identity keys tell apart two instructions whose words are equal.
     */
    private final Map<int[], Integer> position = new IdentityHashMap<>();
    private final Map<int[], SpirvFunction> owner = new IdentityHashMap<>();
    private final Map<int[], Integer> blockOf = new IdentityHashMap<>();
    /**
     * Null until the first operandUses call builds it.
     */
    private Map<Integer, List<int[]>> operandUses;

    private SpirvIndex(SpirvModule module) {
        this.module = module;
        insns = module.insns;
        defs = module.definitions();
        SpirvFunction current = null;
        SpirvFunction.Block currentBlock = null;
        int block = -1;
        for (int at = 0; at < insns.size(); at++) {
            int[] insn = insns.get(at);
            position.put(insn, at);
            int op = SpirvModule.opcode(insn);
            int length = insn.length;
            switch (op) {
                case 5 -> {
                    // OpName: a later name for the same id replaces the earlier one.
                    if (length >= 2) names.put(insn[1], SpirvModule.string(insn, 2));
                }
                case 6 -> {
                    if (length >= 4) {
                        memberNames.computeIfAbsent(insn[1], ignored -> new HashMap<>())
                                .put(insn[2], SpirvModule.string(insn, 3));
                    }
                }
                case 11 -> {
                    if (length >= 3 && GLSL_STD.equals(SpirvModule.string(insn, 2)))
                        glslImports.add(insn[1]);
                }
                // Entry points are kept whole; the function id is word 2 and the name string
                // starts at word 3.
                case 15 -> entryPoints.add(insn);
                case 62 -> {
                    // Every OpStore with pointer and object goes into stores, but storesTo only
                    // indexes stores inside a function.
                    if (length >= 3) stores.add(insn);
                    if (length >= 2 && current != null) {
                        storesTo.computeIfAbsent(insn[1], ignored -> new ArrayList<>()).add(insn);
                    }
                }
                case 71 -> {
                    if (length >= 2) {
                        decorations.computeIfAbsent(insn[1], ignored -> new ArrayList<>())
                                .add(insn);
                    }
                    if (length >= 3) {
                        decorationsByKind.computeIfAbsent(insn[2], ignored -> new ArrayList<>())
                                .add(insn);
                    }
                    // Decoration kind 30 is Location and 11 is BuiltIn; the literal at word 3 is
                    // kept, and a repeated decoration on the same id overwrites it.
                    if (length >= 4 && insn[2] == 30) locations.put(insn[1], insn[3]);
                    if (length >= 4 && insn[2] == 11) builtIns.put(insn[1], insn[3]);
                }
                case 72 -> {
                    if (length >= 2) {
                        memberDecorations.computeIfAbsent(insn[1], ignored -> new ArrayList<>())
                                .add(insn);
                    }
                }
            }

            if (op == 54 && length >= 3) {
                current = new SpirvFunction(insn[2], at);
                functions.put(insn[2], current);
                functionList.add(current);
                // The block resets at each OpFunction, so instructions before the first OpLabel
                // get block -1.
                block = -1;
                currentBlock = null;
            }

            if (op == 248 && length >= 2) {
                block = insn[1];
                labels.put(block, insn);
            }

            // OpFunction, OpFunctionParameter and OpFunctionEnd belong to the function but to no
            // block, so blockOf maps them to -1 and they stay out of Block.insns and instructions.
            boolean header = op == 54 || op == 55 || op == 56;
            blockOf.put(insn, header ? -1 : block);
            if (current != null) {
                owner.put(insn, current);
                current.body.add(insn);
                // The OpLabel becomes the block's labelInsn and is not added to its insns.
                if (op == 248 && length >= 2) {
                    blockFunction.put(block, current);
                    currentBlock = current.addBlock(block, insn);
                } else if (!header && currentBlock != null) {
                    currentBlock.insns.add(insn);
                }

                if (op == 55 && length >= 3) current.parameters.add(insn[2]);
                if (!header) current.instructions.add(insn);
                // An OpLoopMerge anywhere in the body marks the function as having a loop.
                if (op == 246) current.hasLoop = true;
            }

            // Cleared after OpFunctionEnd so instructions between functions get no owner and block
            // -1.
            if (op == 56) {
                current = null;
                block = -1;
                currentBlock = null;
            }
        }
    }

    static SpirvIndex of(SpirvModule module) {
        return new SpirvIndex(module);
    }

    /**
     * Gives the fallback for any array that is not one of the module's own instructions, such as
     * an equal copy.
     */
    int positionOr(int[] insn, int fallback) {
        var at = position.get(insn);
        return at == null ? fallback : at;
    }

    int position(int[] insn) {
        var at = position.get(insn);
        // Unlike positionOr, an unknown instruction is an error here.
        if (at == null) throw new IllegalStateException("instruction is not in the module");
        return at;
    }

    int indexOf(int[] insn) {
        // A null instruction gives -1 without a lookup.
        return insn == null ? -1 : positionOr(insn, -1);
    }

    SpirvFunction owner(int[] insn) {
        return owner.get(insn);
    }

    int blockOf(int[] insn) {
        var label = blockOf.get(insn);
        // -1 both for header instructions and for arrays that were never indexed.
        return label == null ? -1 : label;
    }

    List<int[]> storesTo(int pointer) {
        return storesTo.getOrDefault(pointer, List.of());
    }

    List<int[]> decorations(int kind) {
        return decorationsByKind.getOrDefault(kind, List.of());
    }

    List<int[]> decorationsOf(int id) {
        return decorations.getOrDefault(id, List.of());
    }

    List<int[]> operandUses(int id) {
        if (operandUses == null) buildOperandUses();
        return operandUses.getOrDefault(id, List.of());
    }

    /** The instructions that use the id as an operand, leaving out names and decorations. */
    List<int[]> uses(int id) {
        // An instruction using the id in several operands is only returned once. OpName,
        // OpMemberName, OpDecorate and OpMemberDecorate are not returned.
        List<int[]> out = new ArrayList<>();
        // operandUses lists an instruction once per operand word naming the id, in word order, so
        // repeats sit next to each other; for example an instruction using id 7 in two operands
        // appears twice in a row there and once here.
        for (var insn : operandUses(id)) {
            int op = SpirvModule.opcode(insn);
            if (op == 5 || op == 6 || op == 71 || op == 72) continue;
            if (out.isEmpty() || out.getLast() != insn) out.add(insn);
        }
        return out;
    }

    private void buildOperandUses() {
        Map<Integer, List<int[]>> uses = new HashMap<>();
        for (var insn : insns) {
            var words = SpirvModule.idWords(insn);
            // For opcodes without an operand table, every word except the result word counts as a
            // use, including literals and the result type; when resultWord is not positive, no
            // word is skipped.
            if (words == null) {
                int result = SpirvModule.resultWord(SpirvModule.opcode(insn));
                for (int w = 1; w < insn.length; w++) {
                    if (w == result) continue;
                    uses.computeIfAbsent(insn[w], ignored -> new ArrayList<>()).add(insn);
                }
                continue;
            }
            // Known opcodes add only their id operand words, one entry per word.
            for (int w : words)
                uses.computeIfAbsent(insn[w], ignored -> new ArrayList<>()).add(insn);
        }

        operandUses = uses;
    }
}

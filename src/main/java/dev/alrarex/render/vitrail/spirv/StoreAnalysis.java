/*
 * Finds, where it can be proven, the value id that a load reads, taken from the one store that
 * reaches it. The constructor groups every store by the root variable its pointer derives from. It
 * also records, per function, whether it stores through a parameter and which Private-storage
 * variables it stores to directly. reachingStoreValue turns the load pointer into a root plus
 * index path and picks the latest overlapping store before the load's position. It then requires
 * proof from paths, blocks, dominance and calls, and returns null whenever any check fails.
 */
package dev.alrarex.render.vitrail.spirv;

import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_ACCESS_CHAIN;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_BRANCH;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_BRANCH_CONDITIONAL;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_CONSTANT;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_FUNCTION_CALL;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_IN_BOUNDS_ACCESS_CHAIN;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_KILL;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_LINE;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_NOP;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_NO_LINE;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_STORE;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.OP_VARIABLE;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.SC_PRIVATE;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.opcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Finds the value a load reads from the store that reaches it, where that can be proven. */
final class StoreAnalysis {

    /** A pointer's root variable and its flattened access-chain indices. */
    record PointerPath(int root, List<Integer> indices) {
    }

    private final SpirvIndex ix;
    /**
     * Result id to defining instruction; every walk below (access chains, constants, variables)
     * resolves ids through this map.
     */
    private final Map<Integer, int[]> defs;

    /** Every store, keyed by the root variable it writes. */
    private final Map<Integer, List<int[]>> storesByRoot = new HashMap<>();
    /** Functions that store through one of their parameters. */
    private final Set<SpirvFunction> writesParameter = new HashSet<>();
    /**
     * Per function, the Private variables it stores to itself; stores made by its callees are
     * found later by mayWriteGlobal.
     */
    private final Map<SpirvFunction, Set<Integer>> writtenGlobals = new HashMap<>();

    StoreAnalysis(SpirvIndex ix, Map<Integer, int[]> defs) {
        this.ix = ix;
        this.defs = defs;
        for (int[] store : ix.stores) {
            // Word 1 of OpStore is the pointer, so stores through different access chains of one
            // variable land in one list; reachingStoreValue filters them by path.
            storesByRoot.computeIfAbsent(pointerRoot(store[1]), x -> new ArrayList<>()).add(store);
        }
        for (SpirvFunction function : ix.functions.values()) {
            Set<Integer> parameters = Set.copyOf(function.parameters);
            for (int[] instruction : function.instructions) {
                // A store rooted at a parameter means pointer arguments passed to this function
                // may be written; hasAliasingCallBetween checks this.
                if (opcode(instruction) == OP_STORE && parameters.contains(pointerRoot(instruction[1]))) {
                    writesParameter.add(function);
                }
                if (opcode(instruction) == OP_STORE) {
                    int root = pointerRoot(instruction[1]);
                    int[] variable = defs.get(root);
                    // Word 3 of OpVariable is its storage class (result type at 1, result id at
                    // 2).
                    if (variable != null && opcode(variable) == OP_VARIABLE && variable[3] == SC_PRIVATE) {
                        writtenGlobals.computeIfAbsent(function, ignored -> new HashSet<>()).add(root);
                    }
                }
            }
        }
    }

    List<int[]> storesOf(int root) {
        // A root with no stores yields an empty list rather than null.
        return storesByRoot.getOrDefault(root, List.of());
    }

    boolean writesParameter(SpirvFunction function) {
        return writesParameter.contains(function);
    }

    /** Private variables the function stores to directly. */
    private Set<Integer> writtenGlobals(SpirvFunction function) {
        return writtenGlobals.getOrDefault(function, Set.of());
    }

    /** The variable a pointer derives from, walking through access chains. */
    int pointerRoot(int id) {
        Set<Integer> seen = new HashSet<>();
        int current = id;
        // The seen set stops the walk if definitions form a cycle; an id with no definition, or
        // defined by anything other than an access chain, is itself the root.
        while (seen.add(current)) {
            int[] instruction = defs.get(current);
            if (instruction == null) {
                return current;
            }
            int op = opcode(instruction);
            // The length check guarantees the base operand at word 3 exists before following it.
            if ((op == OP_ACCESS_CHAIN || op == OP_IN_BOUNDS_ACCESS_CHAIN) && instruction.length >= 4) {
                current = instruction[3];
            } else {
                return current;
            }
        }
        return current;
    }

    Integer constantInt(int id) {
        int[] instruction = defs.get(id);
        // Only OpConstant qualifies; for a wider constant this returns just word 3, its low-order
        // word.
        if (instruction == null || opcode(instruction) != OP_CONSTANT || instruction.length < 4) {
            return null;
        }
        return instruction[3];
    }

    /** A pointer that is an access chain over an access chain walks all the way to the variable. */
    PointerPath pointerPath(int id) {
        // Each chain's indices are pushed last to first, outer chain first, so one final reversal
        // gives base-to-tip order; e.g. %a = chain %v [%i], %b = chain %a [%j, %k] yields root %v
        // with [%i, %j, %k].
        List<Integer> reversed = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        int current = id;
        while (seen.add(current)) {
            int[] instruction = defs.get(current);
            if (instruction == null) {
                break;
            }
            int op = opcode(instruction);
            if ((op != OP_ACCESS_CHAIN && op != OP_IN_BOUNDS_ACCESS_CHAIN) || instruction.length < 4) {
                break;
            }
            for (int word = instruction.length - 1; word >= 4; word--) {
                reversed.add(instruction[word]);
            }
            current = instruction[3];
        }
        List<Integer> indices = new ArrayList<>(reversed.size());
        for (int i = reversed.size() - 1; i >= 0; i--) {
            indices.add(reversed.get(i));
        }
        // If a cycle ends the walk, current is the repeated id and the indices collected so far
        // are kept.
        return new PointerPath(current, List.copyOf(indices));
    }

    /** The value stored to {@code pointer} that reaches a load at position {@code before}, or null. */
    Integer reachingStoreValue(int pointer, int before, int useBlock) {
        PointerPath path = pointerPath(pointer);
        return reachingStoreValue(path.root, path.indices, before, useBlock);
    }

    /** The value of the latest overlapping store to {@code root} before the load, or null when
     * the store cannot be shown to reach the load unambiguously. */
    Integer reachingStoreValue(int root, List<Integer> loadPath, int before, int useBlock) {
        List<int[]> stores = storesByRoot.get(root);
        // A variable never stored to, or a negative useBlock, gives no answer.
        if (stores == null || stores.isEmpty() || useBlock < 0) {
            return null;
        }
        int[] latest = null;
        int latestAt = -1;
        for (int[] store : stores) {
            PointerPath storePath = pointerPath(store[1]);
            if (!pathsMayOverlap(storePath.indices, loadPath, defs)) {
                continue;
            }
            // The MAX_VALUE fallback is never below before, so a store without a position is never
            // chosen.
            int at = ix.positionOr(store, Integer.MAX_VALUE);
            // Strictly greater keeps the first of two stores at an equal position.
            if (at < before && at > latestAt) {
                latest = store;
                latestAt = at;
            }
        }
        if (latest == null) {
            return null;
        }
        List<Integer> latestPath = pointerPath(latest[1]).indices;
        // A store to the whole variable is accepted for any load path; a non-empty store path must
        // equal the load path exactly, so a store to [%i] does not resolve a load of [%i, %j].
        if (!latestPath.isEmpty() && !latestPath.equals(loadPath)) {
            return null;
        }
        int storeBlock = ix.blockOf(latest);
        SpirvFunction storeFunction = ix.blockFunction.get(storeBlock);
        SpirvFunction useFunction = ix.blockFunction.get(useBlock);
        // The store and the load sit in different functions, e.g. a helper writes the variable and
        // the entry function reads it.
        if (storeFunction != useFunction) {
            // Across functions, only a private variable with a single store whose writer is
            // called before the user.
            int[] variable = defs.get(root);
            if (variable != null && opcode(variable) == OP_VARIABLE && variable[3] == SC_PRIVATE
                    && stores.size() == 1 && storeFunction != null && useFunction != null
                    && (calledBeforeSibling(storeFunction, useFunction)
                    || calledTransitivelyAfterStore(storeFunction, latest, useFunction))) {
                // Word 2 of OpStore is the stored object id.
                return latest[2];
            }
            return null;
        }
        // Within one block, position order alone shows the store comes first.
        if (storeBlock != useBlock) {
            // The store block must dominate the load block, or be entered only from a conditional
            // branch whose other arm kills the invocation.
            if (storeFunction == null
                    || !(storeFunction.flow().dominates(storeBlock, useBlock)
                    || isPostKillSurvivor(storeFunction, storeBlock))) {
                return null;
            }
            // Another overlapping store before the load in a different block makes the value ambiguous.
            for (int[] store : stores) {
                PointerPath storePath = pointerPath(store[1]);
                if (!pathsMayOverlap(storePath.indices, loadPath, defs)) {
                    continue;
                }
                int at = ix.positionOr(store, Integer.MAX_VALUE);
                // Any earlier overlapping store in another block gives null, even one in a
                // dominating block, since the latest choice alone cannot rule it out.
                if (at < before && ix.blockOf(store) != storeBlock) {
                    return null;
                }
            }
        }
        // Applied even within one block: a call between store and load may overwrite the variable.
        if (hasAliasingCallBetween(root, latest, before, useFunction)) {
            return null;
        }
        return latest[2];
    }

    /** Whether the block has a single predecessor, a conditional branch whose other target
     * begins with OpKill. */
    private boolean isPostKillSurvivor(SpirvFunction function, int candidate) {
        int[] predecessor = null;
        int predecessors = 0;
        // Only OpBranch and OpBranchConditional targets are counted, so a block that is also an
        // OpSwitch target still shows one predecessor.
        for (int[] instruction : function.instructions) {
            if (opcode(instruction) == OP_BRANCH_CONDITIONAL
                    && (instruction[2] == candidate || instruction[3] == candidate)) {
                predecessor = instruction;
                predecessors++;
            } else if (opcode(instruction) == OP_BRANCH && instruction[1] == candidate) {
                predecessors++;
            }
        }
        if (predecessors != 1 || predecessor == null) {
            return false;
        }
        // The arm of the conditional branch that does not lead to the candidate.
        int other = predecessor[2] == candidate ? predecessor[3] : predecessor[2];
        int[] otherLabel = ix.labels.get(other);
        // If indexOf yields -1 for a missing label, at becomes 0 and the loop condition rejects
        // it, giving false.
        int at = ix.indexOf(otherLabel) + 1;
        while (at > 0 && at < ix.insns.size()) {
            int op = opcode(ix.insns.get(at));
            // Debug-line and no-op instructions are skipped so the first real instruction of the
            // other arm decides.
            if (op == OP_LINE || op == OP_NO_LINE || op == OP_NOP) {
                at++;
                continue;
            }
            return op == OP_KILL;
        }
        return false;
    }

    /** Whether a call between the store and the load may write the root variable, either as a
     * private global or through a pointer argument. Unknown callees count as writers. */
    private boolean hasAliasingCallBetween(int root, int[] store, int before, SpirvFunction function) {
        int start = ix.position(store);
        for (int[] instruction : function.instructions) {
            int at = ix.position(instruction);
            // Only calls strictly between the store's position and the load's position in this
            // function are examined.
            if (at <= start || at >= before || opcode(instruction) != OP_FUNCTION_CALL) {
                continue;
            }
            // Word 3 of OpFunctionCall is the callee; its arguments start at word 4.
            SpirvFunction called = ix.functions.get(instruction[3]);
            if (called == null) {
                return true;
            }
            if (mayWriteGlobal(called, root, new HashSet<>())) {
                return true;
            }
            for (int word = 4; word < instruction.length; word++) {
                // An argument rooted at the variable, passed to a function that stores through any
                // of its parameters, counts as a write whichever parameter it binds.
                if (pointerRoot(instruction[word]) == root && writesParameter(called)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean mayWriteGlobal(SpirvFunction function, int root, Set<Integer> visiting) {
        // Re-entering a function already on the recursion path answers true; the finally block
        // removes it so other call paths can visit it again.
        if (!visiting.add(function.id)) {
            return true;
        }
        try {
            if (writtenGlobals(function).contains(root)) {
                return true;
            }
            for (int[] instruction : function.instructions) {
                if (opcode(instruction) == OP_FUNCTION_CALL) {
                    SpirvFunction called = ix.functions.get(instruction[3]);
                    if (called == null || mayWriteGlobal(called, root, visiting)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            visiting.remove(function.id);
        }
    }

    /** Whether some caller calls the writer exactly once and the user exactly once, the writer
     * first and both in the same block. */
    private boolean calledBeforeSibling(SpirvFunction writer, SpirvFunction user) {
        // Any one caller suffices: it must call the writer and the user once each, in the same
        // block, with the writer's call at the earlier position.
        for (SpirvFunction caller : ix.functions.values()) {
            int[] writerCall = null;
            int[] userCall = null;
            int writers = 0;
            int users = 0;
            for (int[] instruction : caller.instructions) {
                if (opcode(instruction) != OP_FUNCTION_CALL) {
                    continue;
                }
                if (instruction[3] == writer.id) {
                    writers++;
                    writerCall = instruction;
                }
                if (instruction[3] == user.id) {
                    users++;
                    userCall = instruction;
                }
            }
            if (writers == 1 && users == 1 && ix.position(writerCall) < ix.position(userCall)
                    && ix.blockOf(writerCall) == ix.blockOf(userCall)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the writer reaches the user through exactly one call, placed after the store
     * and dominated by it. */
    private boolean calledTransitivelyAfterStore(SpirvFunction writer, int[] store, SpirvFunction user) {
        int storeAt = ix.position(store);
        int storeBlock = ix.blockOf(store);
        // after counts calls that reach the user and are placed after the store in its block or in
        // blocks it dominates; before counts every other call that reaches the user.
        int after = 0;
        int before = 0;
        for (int[] instruction : writer.instructions) {
            if (opcode(instruction) != OP_FUNCTION_CALL) {
                continue;
            }
            SpirvFunction called = ix.functions.get(instruction[3]);
            // A direct call to the user counts too, since callsTransitively matches a function to
            // itself.
            if (called == null || !callsTransitively(called, user, new HashSet<>())) {
                continue;
            }
            if (ix.position(instruction) > storeAt
                    && (ix.blockOf(instruction) == storeBlock
                    || writer.flow().dominates(storeBlock, ix.blockOf(instruction)))) {
                after++;
            } else {
                before++;
            }
        }
        return after == 1 && before == 0;
    }

    private boolean callsTransitively(SpirvFunction from, SpirvFunction target, Set<Integer> visiting) {
        if (from == target) {
            return true;
        }
        // A function with a loop is not walked through, and revisiting a function on the current
        // path ends that branch, so both give false.
        if (!visiting.add(from.id) || from.hasLoop) {
            return false;
        }
        try {
            for (int[] instruction : from.instructions) {
                if (opcode(instruction) != OP_FUNCTION_CALL) {
                    continue;
                }
                SpirvFunction called = ix.functions.get(instruction[3]);
                if (called != null && callsTransitively(called, target, visiting)) {
                    return true;
                }
            }
            return false;
        } finally {
            visiting.remove(from.id);
        }
    }

    /** Two index paths may overlap unless some common leading position holds two different
     * integer constants. */
    static boolean pathsMayOverlap(List<Integer> left, List<Integer> right, Map<Integer, int[]> defs) {
        // Only the common prefix is compared, so [%i] and [%i, %j] may overlap; two different ids
        // that are not both 32-bit OpConstants, such as dynamic indices, also count as
        // overlapping.
        for (int i = 0; i < Math.min(left.size(), right.size()); i++) {
            if (!left.get(i).equals(right.get(i))) {
                int[] a = defs.get(left.get(i));
                int[] b = defs.get(right.get(i));
                if (a != null && b != null && opcode(a) == OP_CONSTANT && opcode(b) == OP_CONSTANT
                        && a.length == 4 && b.length == 4 && a[3] != b[3]) {
                    return false;
                }
            }
        }
        return true;
    }

}

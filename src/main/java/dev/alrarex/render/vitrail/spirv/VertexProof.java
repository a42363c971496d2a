/*
 * Decides which located outputs of a SPIR-V module with exactly one vertex entry point are
 * computed from the location-0 position attribute only through operations the analysis accepts.
 * The constructor indexes the module once: it groups stores by the root variable of their pointer,
 * records functions that store through their own parameters, and refuses modules without exactly
 * one vertex entry point. trustedPositionLocations then takes each located output with a single
 * store and asks value for the provenance of the stored value. value recurses through operands,
 * load follows reaching stores, and call evaluates helper returns under parameter bindings. A
 * shared visiting set and a depth cap of 96 turn cycles and deep chains into UNKNOWN.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A narrow, fail-closed proof over a single-entry vertex module that an output variable is derived from the
 * location-0 position attribute only through permitted operations.
 *
 * <p>Each value is classified by provenance: position-derived, metadata (location 1 in LOD mode, or
 * component 3 of location 3 in terrain mode), the standard matrix uniforms, another input ({@code BAD}),
 * or {@code UNKNOWN}. Position-derived values may only pass through a fixed set of operations; anything the
 * proof cannot follow yields {@code UNKNOWN}. Helper calls are followed through per-call parameter bindings,
 * and loads of written variables through their reaching stores.
 */
final class VertexProof {
    /**
     * Attribute locations and the component index that load uses to classify Input reads; the
     * terrain component is matched only as a single constant access index.
     */
    private static final int POSITION_ATTRIBUTE_LOCATION = 0;
    private static final int TERRAIN_SECTION_ATTRIBUTE_LOCATION = 3;
    private static final int TERRAIN_SECTION_COMPONENT = 3;
    private static final int LOD_META_ATTRIBUTE_LOCATION = 1;
    /**
     * Inclusive opcode range; in value, any instruction in it yields UNKNOWN whatever its operands
     * are.
     */
    private static final int OP_IMAGE_FIRST = 86;
    private static final int OP_IMAGE_LAST = 100;
    private static final int OP_F_REM = 140;
    private static final int OP_F_MOD = 141;
    private static final int OP_DOT = 148;
    private static final int OP_F_DIV = 136;

    private static final int SC_PUSH_CONSTANT = 9;

    private final SpirvModule module;
    private final ScreenCoverage.Mode mode;
    private final SpirvIndex ix;
    /**
     * Maps each result id to its defining instruction and is shared with the index; every
     * definition lookup in this class goes through it.
     */
    private final Map<Integer, int[]> defs;
    /**
     * Stores keyed by the root variable of their target pointer, so a store into an element of v
     * is listed under v; each list keeps the order of ix.stores, and load treats the last reaching
     * entry as the latest write.
     */
    private final Map<Integer, List<int[]>> stores = new HashMap<>();
    /**
     * Functions that store through a pointer rooted at one of their own parameters; calls to them
     * are never evaluated, and between a write and a read they count as possible aliasing.
     */
    private final Set<SpirvFunction> writesParameter = new HashSet<>();

    VertexProof(final SpirvModule module, final ScreenCoverage.Mode mode) throws ScreenCoverage.Refused {
        this.module = module;
        this.mode = mode;
        ix = SpirvIndex.of(module);
        defs = ix.defs;
        // Word 1 of a store is its pointer operand; pointer() strips access chains from it to find
        // the root.
        for (final int[] store : ix.stores) {
            stores.computeIfAbsent(pointer(store[1]).root, ignored -> new ArrayList<>()).add(store);
        }
        for (final var function : ix.functions.values()) {
            // Set.copyOf gives fast membership tests for the parameter ids during the scan below.
            final Set<Integer> parameters = Set.copyOf(function.parameters);
            for (final int[] instruction : function.instructions) {
                // OpStore through a pointer rooted at one of the function's parameters
                if (SpirvModule.opcode(instruction) == 62
                        && parameters.contains(pointer(instruction[1]).root)) {
                    writesParameter.add(function);
                }
            }
        }
        // Every entry point must use the vertex model and there must be exactly one; a module with
        // a vertex and a fragment entry is refused at the fragment one, and a module with none
        // fails the count check.
        int entries = 0;
        // OpEntryPoint; execution model 0 is Vertex
        for (final int[] instruction : module.insns) if (SpirvModule.opcode(instruction) == 15) {
            entries++;
            if (instruction[1] != 0) throw new ScreenCoverage.Refused("not a vertex module");
        }
        if (entries != 1) throw new ScreenCoverage.Refused("expected one vertex entry point, found " + entries);
    }

    /**
     * Locations of output variables whose single store is proven to be position-derived.
     */
    Set<Integer> trustedPositionLocations() {
        final Set<Integer> result = new HashSet<>();
        for (final int[] instruction : module.insns) {
            // OpVariable in the Output storage class
            if (SpirvModule.opcode(instruction) != 59
                    || instruction[3] != 3) {
                continue;
            }
            // Word 2 of OpVariable is its result id; outputs with no entry in ix.locations are
            // skipped.
            final Integer location = ix.locations.get(instruction[2]);
            if (location == null) continue;
            // Only a variable with exactly one store is considered, so the result does not depend on
            // instruction order among several writes.
            final List<int[]> writes = stores.get(instruction[2]);
            if (writes == null || writes.size() != 1) continue;
            final int[] write = writes.getFirst();
            // Each proof starts with no bindings and a fresh visiting set, so the results for
            // different outputs do not affect each other; word 2 of the store is the stored
            // object.
            final var proof = value(write[2], VEnv.EMPTY, new HashSet<>(), 0);
            // Metadata and standard-matrix flags do not block trust: POSITION.or(METADATA) passes,
            // while POSITION.or(BAD) or any UNKNOWN fails.
            if (proof.position && !proof.badInput && !proof.unknown) result.add(location);
        }
        return Set.copyOf(result);
    }

    /**
     * Root variable or parameter id plus the access-chain index ids, ordered from the root
     * outward, as built by pointer().
     */
    private record VPointer(int root, List<Integer> indices) {}

    /**
     * Key of the cycle guard; the same id reached under a different binding scope counts as a
     * separate visit.
     */
    private record VVisit(int id, VEnv env) {}

    /**
     * Argument id bound to a callee parameter, the caller scope it is evaluated in, and the call
     * instruction, which serves as the read point when loading through the parameter.
     */
    private record VBinding(int id, VEnv env, int[] use) {}

    /** The parameter bindings of one helper-call scope. */
    private static final class VEnv {
        /**
         * Scope of the entry point and of values read from stores in other functions: no parameter
         * is bound.
         */
        static final VEnv EMPTY = new VEnv(Map.of());

        final Map<Integer, VBinding> bindings;

        VEnv(final Map<Integer, VBinding> bindings) {
            this.bindings = bindings;
        }

        VBinding get(final int id) {
            return bindings.get(id);
        }
    }

    /**
     * Flags combine by or, so a value built from several sources carries every source's flag.
     */
    private record VProvenance(boolean position, boolean metadata, boolean standardMatrix, boolean badInput, boolean unknown) {
        static final VProvenance NONE = new VProvenance(false, false, false, false, false);
        static final VProvenance POSITION = new VProvenance(true, false, false, false, false);
        static final VProvenance METADATA = new VProvenance(false, true, false, false, false);
        static final VProvenance STANDARD_MATRIX = new VProvenance(false, false, true, false, false);
        static final VProvenance BAD = new VProvenance(false, false, false, true, false);
        static final VProvenance UNKNOWN = new VProvenance(false, false, false, false, true);

        VProvenance or(final VProvenance other) {
            return new VProvenance(
                    position || other.position,
                    metadata || other.metadata,
                    standardMatrix || other.standardMatrix,
                    badInput || other.badInput,
                    unknown || other.unknown);
        }

        /** Keeps the other flags but no longer claims to be the exact standard matrix. */
        VProvenance withoutStandardMatrix() {
            return new VProvenance(position, metadata, false, badInput, unknown);
        }
    }

    /**
     * Computes the provenance of id by merging the provenance of its operands, then applying
     * per-opcode rules that turn position-derived values into UNKNOWN where the analysis cannot
     * follow them.
     */
    private VProvenance value(final int id, final VEnv env, final Set<VVisit> visiting, final int depth) {
        // Depth grows on every step, including bindings and loads; past 96 the answer is UNKNOWN,
        // which bounds recursion on long chains.
        if (depth > 96) return VProvenance.UNKNOWN;
        final var binding = env.get(id);
        // A bound parameter resolves to its argument, evaluated in the caller's scope.
        if (binding != null) return value(binding.id, binding.env, visiting, depth + 1);

        final VVisit visit = new VVisit(id, env);
        // Re-entering the same id in the same scope is a cycle and gives UNKNOWN; the finally
        // block removes the visit, so sibling operands that share a subexpression can still
        // evaluate it.
        if (!visiting.add(visit)) return VProvenance.UNKNOWN;
        try {
        final int[] instruction = defs.get(id);
        if (instruction == null) return VProvenance.UNKNOWN;
        final int op = SpirvModule.opcode(instruction);
        // OpConstant, OpConstantTrue, OpConstantFalse and OpConstantNull carry no vertex state.
        if (op == 43 || op == 41 || op == 42 || op == 46) return VProvenance.NONE;
        // OpLoad
        if (op == 61 && instruction.length >= 4) {
            return load(instruction[3], env, visiting, depth + 1, instruction);
        }
        // OpFunctionCall
        if (op == 57) return call(instruction, env, visiting, depth + 1);
        // OpFunctionParameter without a binding, OpUndef and image instructions
        if (op == 55 || op == 1
                || (op >= OP_IMAGE_FIRST && op <= OP_IMAGE_LAST)) return VProvenance.UNKNOWN;
        // idWords gives the word indices of the id operands; a null result means the index does
        // not know this instruction's shape, so it is UNKNOWN.
        final int[] words = SpirvModule.idWords(instruction);
        if (words == null) return VProvenance.UNKNOWN;
        VProvenance result = VProvenance.NONE;
        for (final int word : words) {
            // Words 1 and 2 are the result type and result id, not inputs of the computation.
            if (word == 1 || word == 2 || word >= instruction.length) continue;
            result = result.or(value(instruction[word], env, visiting, depth + 1));
        }
        // Position or metadata may flow only through opcodes accepted by allowedVertexOperation;
        // any other opcode consuming them makes the value UNKNOWN.
        if ((result.position || result.metadata) && !allowedVertexOperation(op)) return VProvenance.UNKNOWN;
        // OpConvertFToU, OpConvertFToS and OpBitcast
        if ((op == 109
                || op == 110
                || op == 124)
                && (result.position || result.metadata)) return VProvenance.UNKNOWN;
        // OpSelect: the condition must not depend on position
        if (op == 169 && instruction.length == 6) {
            // The merge above already includes the condition's flags; this check also rejects a
            // choice that depends on position.
            final var condition = value(instruction[3], env, visiting, depth + 1);
            if (condition.position) return VProvenance.UNKNOWN;
        }
        // Comparisons
        if (op >= 170 && op <= 191
                && result.position) return VProvenance.UNKNOWN;
        // OpExtInst, OpFRem, OpFMod and OpDot are barriers for position-derived values.
        if (op == 12 || op == OP_F_REM || op == OP_F_MOD || op == OP_DOT) {
            // Operands without position, such as metadata or constants, pass through with their
            // merged flags.
            return result.position ? VProvenance.UNKNOWN : result;
        }
        // OpIMul and OpFMul: a product of two position-derived values is not affine.
        if ((op == 132 || op == 133) && instruction.length == 5) {
            // One position factor is accepted, so position * 2.0 stays POSITION, while position *
            // position is UNKNOWN.
            final var left = value(instruction[3], env, visiting, depth + 1);
            final var right = value(instruction[4], env, visiting, depth + 1);
            if (left.position && right.position) return VProvenance.UNKNOWN;
        }
        // OpUDiv, OpSDiv and OpFDiv: the denominator must not depend on position.
        if ((op == 134 || op == 135 || op == OP_F_DIV)
                && instruction.length == 5) {
            // position / 2.0 stays POSITION, while 1.0 / position is UNKNOWN.
            final var denominator = value(instruction[4], env, visiting, depth + 1);
            if (denominator.position) return VProvenance.UNKNOWN;
        }
        // OpVectorTimesMatrix, OpMatrixTimesVector and OpMatrixTimesMatrix: a position may only be
        // transformed by a standard matrix.
        if (op >= 144
                && op <= 146
                && instruction.length == 5) {
            // Word 3 is the first factor and word 4 the second, so the matrix is on the left for
            // OpMatrixTimesVector and on the right for OpVectorTimesMatrix.
            final var left = value(instruction[3], env, visiting, depth + 1);
            final var right = value(instruction[4], env, visiting, depth + 1);
            // A matrix product may combine matrices but never position; it keeps the standard flag
            // only when both factors are standard, so model-view times a push-constant matrix
            // loses it.
            if (op == 146) {
                if (left.position || right.position) return VProvenance.UNKNOWN;
                return left.standardMatrix && right.standardMatrix
                        ? result : result.withoutStandardMatrix();
            }
            // A position vector must meet a standard matrix: model-view times position keeps
            // POSITION, while a push-constant matrix times position is UNKNOWN.
            if (op == 145 && right.position && !left.standardMatrix)
                return VProvenance.UNKNOWN;
            if (op == 144 && left.position && !right.standardMatrix)
                return VProvenance.UNKNOWN;
            // Returns the merged flags unless both factors are position-derived.
            if (!result.position || (left.position != right.position)) return result;
            // Position times position is not an affine transform of the position.
            return VProvenance.UNKNOWN;
        }
        return result;
        } finally {
            visiting.remove(visit);
        }
    }

    /**
     * Opcode ranges through which position or metadata may flow; OpFRem, OpFMod and OpDot are
     * excluded from the arithmetic range here as well as being barriers in value.
     */
    private boolean allowedVertexOperation(final int op) {
        return (op >= 79 && op <= 83)
                || (op >= 109 && op <= 115)
                || ((op >= 126 && op <= 146) && op != OP_F_REM && op != OP_F_MOD && op != OP_DOT)
                || op == 169
                || (op >= 170 && op <= 191)
                || (op >= 194 && op <= 200);
    }

    private VProvenance load(final int pointer, final VEnv env, final Set<VVisit> visiting, final int depth,
                             final int[] use) {
        // Entry for an OpLoad: the pointer is resolved with no extra indices yet.
        return load(pointer, env, visiting, depth, use, List.of());
    }

    /**
     * Resolves the variable a pointer reaches through access chains and parameter bindings,
     * collecting indices along the way, then classifies it by storage class or by the stores that
     * reach the read point use.
     */
    private VProvenance load(final int pointer, final VEnv env, final Set<VVisit> visiting, final int depth,
                             final int[] use, final List<Integer> suffix) {
        final var binding = env.get(pointer);
        if (binding != null) {
            // A pointer passed as an argument continues in the caller's scope with the call as the
            // read point, so reaching stores are checked up to the call.
            return load(binding.id, binding.env, visiting, depth + 1, binding.use, suffix);
        }
        final VPointer chain = pointer(pointer);
        // This chain's indices come first and the callee-side suffix follows; a parameter p read
        // as p[2], with argument v[1], yields the path v[1][2].
        final List<Integer> indices = new ArrayList<>(chain.indices);
        indices.addAll(suffix);
        final VPointer path = new VPointer(chain.root, indices);
        final int[] variable = defs.get(path.root);
        if (variable == null) return VProvenance.UNKNOWN;
        // OpFunctionParameter: follow the pointer bound at the call site.
        if (SpirvModule.opcode(variable) == 55) {
            final var parameter = env.get(path.root);
            return parameter == null
                    ? VProvenance.UNKNOWN
                    : load(parameter.id, parameter.env, visiting, depth + 1, parameter.use, path.indices);
        }
        // OpVariable
        if (SpirvModule.opcode(variable) != 59) return VProvenance.UNKNOWN;
        // Word 3 of OpVariable is its storage class.
        final int storage = variable[3];
        // Uniform
        if (storage == 2) {
            // Uniform reads are NONE, except for the two named matrix members, which are
            // STANDARD_MATRIX.
            return vertexUniform(path.root, path.indices);
        }
        if (storage == SC_PUSH_CONSTANT) return VProvenance.NONE;
        // Input
        if (storage == 1) {
            final Integer location = ix.locations.get(path.root);
            // Inputs with no entry in ix.locations, and inputs at locations not accepted below,
            // are BAD.
            if (location == null) return VProvenance.BAD;
            if (location == POSITION_ATTRIBUTE_LOCATION) return VProvenance.POSITION;
            if (mode == ScreenCoverage.Mode.LOD && location == LOD_META_ATTRIBUTE_LOCATION) return VProvenance.METADATA;
            if (mode == ScreenCoverage.Mode.TERRAIN
                    && location == TERRAIN_SECTION_ATTRIBUTE_LOCATION
                    && path.indices.size() == 1) {
                // Terrain metadata needs exactly one constant index equal to 3; a whole-vector
                // read or a non-constant index is BAD.
                final Integer component = constant(path.indices.getFirst());
                if (component != null && component == TERRAIN_SECTION_COMPONENT) return VProvenance.METADATA;
            }
            return VProvenance.BAD;
        }
        // Other storage classes, such as Private or Function variables, are followed through their
        // stores.
        final List<int[]> writes = stores.get(path.root);
        if (writes == null || writes.isEmpty()) return VProvenance.UNKNOWN;
        // Missing positions default to Integer.MAX_VALUE: a read with no position sees every
        // positioned write, and a write with no position never reaches.
        final int useAt = ix.positionOr(use, Integer.MAX_VALUE);
        final List<int[]> reaching = new ArrayList<>();
        for (final int[] write : writes) {
            // Writes whose path StoreAnalysis reports as disjoint from the read path are ignored,
            // as are writes at or after the read position.
            final boolean overlapping = StoreAnalysis.pathsMayOverlap(pointer(write[1]).indices, path.indices, defs);
            if (!overlapping || ix.positionOr(write, Integer.MAX_VALUE) >= useAt) continue;
            reaching.add(write);
        }
        if (reaching.isEmpty()) return VProvenance.UNKNOWN;
        // The latest write is picked by instruction position order, not by control flow.
        final int[] latest = reaching.getLast();
        final var writeOwner = ix.owner(latest);
        final var useOwner = ix.owner(use);
        if (writeOwner == null || useOwner == null) return VProvenance.UNKNOWN;
        if (writeOwner != useOwner) {
            // A Private variable written once in another function is accepted when that function is
            // called exactly once before the read.
            if (storage == 6
                    && writes.size() == 1
                    && (calledOnceBefore(useOwner, writeOwner, use)
                            || calledBeforeSibling(writeOwner, useOwner))) {
                // The stored value is evaluated with no bindings, since the writer's parameters
                // are not bound in this scope.
                return value(latest[2], VEnv.EMPTY, visiting, depth + 1);
            }
            return VProvenance.UNKNOWN;
        }
        // Start from the latest whole or exact-path write in the reading block, if there is one.
        List<int[]> relevant = reaching;
        for (int i = reaching.size() - 1; i >= 0; i--) {
            final var write = reaching.get(i);
            final List<Integer> writtenPath = pointer(write[1]).indices;
            if ((writtenPath.isEmpty() || writtenPath.equals(path.indices))
                    && ix.blockOf(write) == ix.blockOf(use)) {
                relevant = reaching.subList(i, reaching.size());
                break;
            }
        }
        // A call between the first relevant write and the read that may store to the root makes
        // the result UNKNOWN.
        if (mayAliasBetween(path.root, relevant.getFirst(), use, useOwner)) return VProvenance.UNKNOWN;

        VProvenance result = VProvenance.NONE;
        for (final int[] write : relevant) {
            // Every relevant write must lie in the reading function; a write elsewhere gives
            // UNKNOWN.
            if (ix.owner(write) != useOwner) return VProvenance.UNKNOWN;
            result = result.or(value(write[2], env, visiting, depth + 1));
        }
        // With several reaching writes, or an initializer not shadowed by a write in the reading
        // block, every conditional branch in the reading function is checked, not only those
        // between the writes. Any flags of a condition also taint the result.
        if (reaching.size() > 1 || (variable.length > 4 && relevant == reaching)) {
            // OpBranchConditional: a branch choosing between writes must not depend on position.
            for (final int[] instruction : useOwner.instructions) {
                if (SpirvModule.opcode(instruction) != 250) continue;
                // Conditions are evaluated in the reading scope; a metadata condition is allowed
                // but adds its flag to the result.
                final VProvenance control = value(instruction[1], env, visiting, depth + 1);
                if (control.position) return VProvenance.UNKNOWN;
                result = result.or(control);
            }
        }
        return result;
    }

    /**
     * Looks up the name of the block member chosen by the first access index; a whole-block read,
     * a non-constant index or an unnamed member is NONE.
     */
    private VProvenance vertexUniform(final int variableId, final List<Integer> path) {
        if (path.isEmpty()) return VProvenance.NONE;
        final int[] variable = defs.get(variableId);
        // Word 1 of OpVariable is its pointer type, whose word 3 is the pointee block type used to
        // look up member names.
        final int[] pointerType = variable == null ? null : defs.get(variable[1]);
        // OpTypePointer
        if (pointerType == null || SpirvModule.opcode(pointerType) != 32
                || pointerType.length < 4) {
            return VProvenance.NONE;
        }
        final Integer member = constant(path.getFirst());
        final String name = member == null
                ? null
                : ix.memberNames.getOrDefault(pointerType[3], Map.of()).get(member);
        // Only these two named members count as the standard matrix.
        return "of_ModelViewMatrix".equals(name) || "gbufferModelViewInverse".equals(name)
                ? VProvenance.STANDARD_MATRIX
                : VProvenance.NONE;
    }

    /**
     * Scans calls strictly between from and to; a call may alias root when its callee is unknown,
     * stores through a parameter, itself stores to root, or receives a pointer into root as an
     * argument in word 4 or later.
     */
    private boolean mayAliasBetween(final int root, final int[] from, final int[] to, final SpirvFunction function) {
        final int start = ix.position(from);
        final int end = ix.position(to);
        for (final int[] instruction : function.instructions) {
            final int at = ix.position(instruction);
            // OpFunctionCall between the write and the read
            if (at <= start || at >= end || SpirvModule.opcode(instruction) != 57) continue;
            final var called = ix.functions.get(instruction[3]);
            if (called == null || writesParameter.contains(called)) return true;
            for (final int[] write : stores.getOrDefault(root, List.of())) {
                if (ix.owner(write) == called) return true;
            }
            for (int word = 4; word < instruction.length; word++) {
                if (pointer(instruction[word]).root == root) return true;
            }
        }
        return false;
    }

    /**
     * True when caller calls callee exactly once before use.
     */
    private boolean calledOnceBefore(final SpirvFunction caller, final SpirvFunction callee, final int[] use) {
        // Counts the calls to callee placed before use in caller; two such calls give false even
        // when both write the same value.
        final int before = ix.position(use);
        int calls = 0;
        for (final int[] instruction : caller.instructions) {
            if (SpirvModule.opcode(instruction) == 57
                    && instruction[3] == callee.id
                    && ix.position(instruction) < before) {
                calls++;
            }
        }
        return calls == 1;
    }

    /**
     * True when some function calls writer and user exactly once each, in the same block, with the
     * writer's call first; for example, main calling init() and then draw() in one block lets draw
     * read what init wrote.
     */
    private boolean calledBeforeSibling(final SpirvFunction writer, final SpirvFunction user) {
        for (final var caller : ix.functions.values()) {
            int[] writeCall = null;
            int[] useCall = null;
            int writerCalls = 0;
            int userCalls = 0;
            for (final int[] instruction : caller.instructions) {
                if (SpirvModule.opcode(instruction) != 57) continue;
                if (instruction[3] == writer.id) {
                    writerCalls++;
                    writeCall = instruction;
                }
                if (instruction[3] == user.id) {
                    userCalls++;
                    useCall = instruction;
                }
            }
            if (writerCalls == 1 && userCalls == 1
                    && ix.position(writeCall) < ix.position(useCall)
                    && ix.blockOf(writeCall) == ix.blockOf(useCall)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates a call as the or of every OpReturnValue operand, each in a scope that binds the
     * parameters to the call's arguments from word 4 on; a callee that is unknown, stores through
     * a parameter, has a different argument count, or returns no value gives UNKNOWN.
     */
    private VProvenance call(final int[] call, final VEnv caller, final Set<VVisit> visiting, final int depth) {
        final var function = ix.functions.get(call[3]);
        if (function == null || writesParameter.contains(function)
                || call.length - 4 != function.parameters.size()) return VProvenance.UNKNOWN;
        final Map<Integer, VBinding> bindings = new HashMap<>();
        for (int i = 0; i < function.parameters.size(); i++) {
            bindings.put(function.parameters.get(i), new VBinding(call[i + 4], caller, call));
        }
        final VEnv callee = new VEnv(bindings);
        VProvenance result = VProvenance.NONE;
        int returns = 0;
        // OpReturnValue
        for (final int[] instruction : function.instructions) {
            if (SpirvModule.opcode(instruction) != 254) continue;
            result = result.or(value(instruction[1], callee, visiting, depth + 1));
            returns++;
        }
        // OpBranchConditional: position-derived conditions may not select the returned value.
        for (final int[] instruction : function.instructions) {
            // Every conditional branch in the callee is checked, not only those guarding a return,
            // and the condition's flags join the result.
            if (SpirvModule.opcode(instruction) != 250) continue;
            final VProvenance control = value(instruction[1], callee, visiting, depth + 1);
            if (control.position) return VProvenance.UNKNOWN;
            result = result.or(control);
        }
        return returns == 0 ? VProvenance.UNKNOWN : result;
    }

    /**
     * Walks access chains back to their base, collecting index ids; the outer chain's indices are
     * gathered first and reversed at the end, so chain(chain(v, 1), 2, 0) gives root v with
     * indices [1, 2, 0]. The seen set stops on a cyclic definition.
     */
    private VPointer pointer(final int id) {
        final List<Integer> reversed = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        int current = id;
        while (seen.add(current)) {
            final int[] instruction = defs.get(current);
            // OpAccessChain and OpInBoundsAccessChain
            if (instruction == null || (SpirvModule.opcode(instruction) != 65
                    && SpirvModule.opcode(instruction) != 66)) break;
            for (int word = instruction.length - 1; word >= 4; word--) reversed.add(instruction[word]);
            current = instruction[3];
        }
        final List<Integer> indices = new ArrayList<>();
        for (int i = reversed.size() - 1; i >= 0; i--) indices.add(reversed.get(i));
        return new VPointer(current, List.copyOf(indices));
    }

    private Integer constant(final int id) {
        // Only OpConstant counts, and only its first value word, word 3, is returned; any other
        // definition gives null.
        final int[] instruction = defs.get(id);
        // OpConstant
        return instruction != null && SpirvModule.opcode(instruction) == 43 && instruction.length >= 4
                ? instruction[3] : null;
    }
}

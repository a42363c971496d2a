/*
 * Traces where a SPIR-V value comes from and returns a Provenance: flags such as constant,
 * sampled, uniform, position, metric, matrix, non-monotone and unsafe arithmetic, plus a mask of
 * fragment-coordinate components. provenance(id) starts at the value's defining instruction in
 * defs and walks back through its operands, loads, reaching stores from StoreAnalysis and called
 * functions. Each callee parameter is bound to its caller argument in an Env. Results are memoized
 * per id and environment in memo for the tracer's lifetime, and a visiting set breaks cycles. A
 * second walk, componentView, describes a value as a base identity plus component indices, so the
 * tracer can recognise an .xyz / .w divide and a combination of two identical scalars.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ProvenanceTracer {
    /**
     * Inclusive opcode range; every instruction in it is classed as SAMPLED without looking at its
     * operands.
     */
    private static final int OP_IMAGE_FIRST = 86;
    private static final int OP_IMAGE_LAST = 100;
    private static final int OP_F_REM = 140;
    private static final int OP_F_MOD = 141;
    private static final int OP_F_DIV = 136;
    private static final int SC_UNIFORM_CONSTANT = 0;
    private static final int SC_PUSH_CONSTANT = 9;
    private static final int BUILTIN_FRAG_COORD = 15;
    private static final int GLSL_FRACT = 10;
    private static final int GLSL_SIN = 13;
    private static final int GLSL_COS = 14;
    private static final int GLSL_TAN = 15;
    private static final int GLSL_ASIN = 16;
    private static final int GLSL_ACOS = 17;
    private static final int GLSL_ATAN = 18;
    private static final int GLSL_LENGTH = 66;
    private static final int GLSL_DISTANCE = 67;

    private final SpirvIndex ix;
    /**
     * Maps result ids to their defining instruction words. Word 1 is read as the result type and
     * word 2 as the result id, which is why the operand loop skips both.
     */
    private final Map<Integer, int[]> defs;
    private final StoreAnalysis stores;
    private final Set<Integer> trustedPositionLocations;
    /**
     * Never cleared, so one tracer keeps returning the answers it computed first for each id and
     * environment pair.
     */
    private final Map<Provenance.Visit, Provenance> memo = new HashMap<>();

    ProvenanceTracer(SpirvIndex ix, StoreAnalysis stores, Map<Integer, int[]> defs,
                     Set<Integer> trustedPositionLocations) {
        this.ix = ix;
        this.defs = defs;
        this.stores = stores;
        this.trustedPositionLocations = trustedPositionLocations;
    }

    /**
     * Starts with no parameter bindings, an empty cycle set and depth zero.
     */
    Provenance provenance(int id) {
        return provenance(id, Provenance.Env.EMPTY, new HashSet<>(), 0);
    }

    private Provenance provenance(int id, Provenance.Env env, Set<Provenance.Visit> visiting, int depth) {
        // Caps recursion through long chains and nested calls; past 96 levels the answer is
        // UNKNOWN.
        if (depth > 96) return Provenance.UNKNOWN;
        // An id bound in env is a callee parameter, so it is traced as the bound argument in the
        // caller's environment.
        Provenance.Binding binding = env.get(id);
        if (binding != null) {
            return provenance(binding.id(), binding.env(), visiting, depth + 1);
        }
        // Results are memoized per value id and caller binding environment; a
        // value revisited while it is still being traced counts as unknown.
        Provenance.Visit visit = new Provenance.Visit(id, env);
        Provenance remembered = memo.get(visit);
        if (remembered != null) return remembered;
        if (!visiting.add(visit)) return Provenance.UNKNOWN;
        // The finally removes the visit on every exit, so only the current recursion path counts
        // as in progress.
        try {
        int[] instruction = defs.get(id);
        if (instruction == null) return Provenance.UNKNOWN;
        int op = SpirvModule.opcode(instruction);
        // Early returns like this one are not stored in memo; only results passed through remember
        // are.
        if (op == 43 || op == 41 || op == 42 || op == 46) return Provenance.CONSTANT;
        if (op == 1) return Provenance.UNKNOWN;
        // Word 3 is passed as the storage class. This instruction's position, or MAX_VALUE when it
        // has none, bounds which stores can reach it.
        if (op == 59) {
            return variable(instruction[2], instruction[3], env, visiting, depth + 1,
                    ix.positionOr(instruction, Integer.MAX_VALUE), ix.blockOf(instruction), List.of());
        }
        // A load resolves through its pointer operand in word 3, using the load's position and
        // block to pick reaching stores.
        if (op == 61 && instruction.length >= 4) {
            return remember(visit, loadPointer(instruction[3], env, visiting, depth + 1,
                    ix.positionOr(instruction, Integer.MAX_VALUE), ix.blockOf(instruction)));
        }
        if (op == 55) return Provenance.UNKNOWN;
        if (op == 57) return call(instruction, env, visiting, depth + 1);
        if (op >= OP_IMAGE_FIRST && op <= OP_IMAGE_LAST) return Provenance.SAMPLED;
        // Only handled when words 3 and 4 name the same vector. A selected component keeps its
        // fragment bit only if the source had it; for example, source mask 0b0111 with selectors 2
        // and 3 gives 0b0100.
        if (op == 79 && instruction.length >= 6 && instruction[3] == instruction[4]) {
            Provenance source = provenance(instruction[3], env, visiting, depth + 1);
            int mask = 0;
            for (int word = 5; word < instruction.length; word++) {
                int component = instruction[word];
                if (component >= 0 && component < 4 && (source.fragMask() & (1 << component)) != 0) {
                    mask |= 1 << component;
                }
            }
            return remember(visit, source.withFragMask(mask));
        }
        // Keeps only the extracted component's fragment bit: mask 0b0011 with index 1 gives
        // 0b0010. An index outside 0..3 gives 0.
        if (op == 81 && instruction.length == 5) {
            Provenance source = provenance(instruction[3], env, visiting, depth + 1);
            int component = instruction[4];
            int mask = component >= 0 && component < 4 ? source.fragMask() & (1 << component) : 0;
            return remember(visit, source.withFragMask(mask));
        }

        // Default path: ORs the provenance of every id operand listed by SpirvModule.idWords,
        // starting from NONE. Words 1 and 2 and any index past the end are skipped.
        int[] words = SpirvModule.idWords(instruction);
        if (words == null) return Provenance.UNKNOWN;
        Provenance result = Provenance.NONE;
        for (int word : words) {
            if (word == 1 || word == 2 || word >= instruction.length) continue;
            result = result.or(provenance(instruction[word], env, visiting, depth + 1));
        }
        // Word 3 must name an imported GLSL instruction set, otherwise the result is UNKNOWN; word
        // 4 is the GLSL instruction number.
        if (op == 12 && instruction.length >= 5) {
            if (!ix.glslImports.contains(instruction[3])) return Provenance.UNKNOWN;
            int ext = instruction[4];
            if (isNonMonotone(ext)) result = result.withNonMonotone();
            if (ext == GLSL_LENGTH || ext == GLSL_DISTANCE) result = result.withMetric();
            // Apart from length, distance and the allowed set, a GLSL op applied to
            // position, metric or fragment values is unsafe arithmetic.
            if ((result.position() || result.metric() || result.fragMask() != 0)
                    && ext != GLSL_LENGTH && ext != GLSL_DISTANCE
                    && !ALLOWED_DISTANCE_EXT.contains(ext)) {
                result = result.withUnsafeArithmetic();
            }
        }
        // Floating remainder and modulo always add both the non-monotone and the unsafe-arithmetic
        // flags, whatever their operands.
        if (op == OP_F_REM || op == OP_F_MOD) result = result.withNonMonotone().withUnsafeArithmetic();
        // Opcodes 144 to 146 add the matrix flag. With fragment or position input the result is
        // unsafe unless a semantics bit in mask 6 (values 2 or 4) is already set.
        if (op >= 144 && op <= 146) {
            result = result.withMatrix();
            if ((result.fragMask() != 0 || result.position())
                    && (result.semantics() & 6) == 0) {
                result = result.withUnsafeArithmetic();
            }
        }
        // Combining two position-or-metric operands is unsafe unless componentView proves both are
        // the same single component of one base value.
        if (op == 133 && instruction.length == 5) {
            Provenance left = provenance(instruction[3], env, visiting, depth + 1);
            Provenance right = provenance(instruction[4], env, visiting, depth + 1);
            boolean bothDistanceValues = (left.position() || left.metric())
                    && (right.position() || right.metric());
            if (bothDistanceValues
                    && !sameScalarValue(instruction[3], instruction[4], env, 0)) {
                result = result.withUnsafeArithmetic();
            }
        }
        // Word 3 is the numerator and word 4 the denominator. The value 7 below covers fragment x,
        // y and z, and the operands' masks together must include all three.
        if (op == OP_F_DIV && instruction.length == 5) {
            Provenance numerator = provenance(instruction[3], env, visiting, depth + 1);
            Provenance denominator = provenance(instruction[4], env, visiting, depth + 1);
            // Dividing by a position or metric value is unsafe arithmetic.
            if (denominator.position() || denominator.metric()) {
                result = result.withUnsafeArithmetic();
            }
            // A value's .xyz divided by its own .w, with fragment x, y and z
            // involved, is a perspective divide.
            if (exactHomogeneousDivide(instruction[3], instruction[4], env)
                    && ((numerator.fragMask() | denominator.fragMask()) & 7) == 7) {
                result = result.withPerspectiveDivide();
            }
        }
        return remember(visit, result);
        } finally {
            visiting.remove(visit);
        }
    }

    private boolean exactHomogeneousDivide(int numerator, int denominator, Provenance.Env env) {
        ComponentView top = componentView(numerator, env, 0);
        ComponentView bottom = componentView(denominator, env, 0);
        return top != null
                && bottom != null
                && top.base.equals(bottom.base)
                && top.components.equals(List.of(0, 1, 2))
                && bottom.components.equals(List.of(3, 3, 3));
    }

    /**
     * Returns null whenever sharing cannot be proven. Depth is capped separately at 32, and env
     * bindings are followed to caller arguments as in provenance.
     */
    private ComponentView componentView(int id, Provenance.Env env, int depth) {
        if (depth > 32) return null;
        Provenance.Binding binding = env.get(id);
        if (binding != null) return componentView(binding.id(), binding.env(), depth + 1);
        int[] instruction = defs.get(id);
        if (instruction == null) return null;
        int op = SpirvModule.opcode(instruction);
        // Kind 83 passes through to the view of its word 3 operand.
        if (op == 83 && instruction.length >= 4) {
            return componentView(instruction[3], env, depth + 1);
        }
        if (op == 61 && instruction.length >= 4) {
            return loadedView(instruction[3], env,
                    ix.positionOr(instruction, Integer.MAX_VALUE),
                    ix.blockOf(instruction), List.of(), depth + 1);
        }
        // Selector words index the source view's list, so chained selections compose: source
        // [0,1,2,3] with selectors 2,2,2 gives [2,2,2]. A selector past that list gives null.
        if (op == 79 && instruction.length >= 6 && instruction[3] == instruction[4]) {
            ComponentView source = componentView(instruction[3], env, depth + 1);
            if (source == null) return null;
            List<Integer> components = new ArrayList<>();
            for (int word = 5; word < instruction.length; word++) {
                int selected = instruction[word];
                if (selected < 0 || selected >= source.components.size()) return null;
                components.add(source.components.get(selected));
            }
            return new ComponentView(source.base, List.copyOf(components));
        }
        if (op == 81 && instruction.length == 5) {
            ComponentView source = componentView(instruction[3], env, depth + 1);
            int selected = instruction[4];
            return source == null || selected < 0 || selected >= source.components.size()
                    ? null : new ComponentView(source.base, List.of(source.components.get(selected)));
        }
        // All parts must share one base, and their component lists are concatenated: parts v.x,
        // v.y and v.z give v with [0,1,2]. Parts with differing bases give null.
        if (op == 80 && instruction.length >= 4) {
            ComponentView first = null;
            List<Integer> components = new ArrayList<>();
            for (int word = 3; word < instruction.length; word++) {
                ComponentView part = componentView(instruction[word], env, depth + 1);
                if (part == null || (first != null && !first.base.equals(part.base))) return null;
                if (first == null) first = part;
                components.addAll(part.components);
            }
            return first == null ? null : new ComponentView(first.base, List.copyOf(components));
        }
        // Any other value becomes its own base, with its env and an empty path, covering every
        // component of its result type in word 1.
        return typedView(new ValueIdentity(id, env, List.of()), instruction[1]);
    }

    /**
     * Record equality compares base id, env, path and component list. Two loads of the same
     * uniform member match, while two distinct ids do not. Only single-component views qualify.
     */
    private boolean sameScalarValue(int left, int right, Provenance.Env env, int depth) {
        ComponentView a = componentView(left, env, depth + 1);
        ComponentView b = componentView(right, env, depth + 1);
        return a != null && a.components.size() == 1 && a.equals(b);
    }

    /**
     * Builds the view of a load from pointer, with suffix indices appended to the pointer's own
     * path. before and useBlock bound which stores count.
     */
    private ComponentView loadedView(int pointer, Provenance.Env env, int before, int useBlock,
                                     List<Integer> suffix, int depth) {
        if (depth > 32) return null;
        StoreAnalysis.PointerPath pointerPath = stores.pointerPath(pointer);
        List<Integer> path = new ArrayList<>(pointerPath.indices());
        path.addAll(suffix);
        int root = pointerPath.root();
        int[] variable = defs.get(root);
        if (variable == null) return null;
        if (SpirvModule.opcode(variable) == 55) {
            SpirvFunction function = ix.blockFunction.get(useBlock);
            Provenance.Binding binding = env.get(root);
            // A pointer parameter is followed to its argument only when the
            // function neither writes its parameters nor calls other functions.
            if (binding == null || function == null || stores.writesParameter(function)) return null;
            for (int[] instruction : function.instructions) {
                if (SpirvModule.opcode(instruction) == 57) return null;
            }
            return loadedView(binding.id(), binding.env(), binding.before(), binding.useBlock(), path, depth + 1);
        }
        if (SpirvModule.opcode(variable) != 59) return null;
        int storage = variable[3];
        // For these storage classes the identity is the root with an empty environment and the
        // constant member path. Loads of the same member therefore match across functions and
        // calls.
        if (storage == 1 || storage == 2 || storage == SC_PUSH_CONSTANT) {
            int[] pointerType = defs.get(variable[1]);
            if (pointerType == null || SpirvModule.opcode(pointerType) != 32) return null;
            int type = pointerType[3];
            List<Integer> aggregatePath = new ArrayList<>();
            // Walks the pointee type along the path. Each index must be a non-negative constant.
            // Kind 30 picks a member type, kinds 28 and 24 step to their element type, and kind 23
            // ends the walk. Kind 23 is allowed only at the last index and yields that one
            // component, e.g. path [1,2] into member 1 of vector type gives base root/[1],
            // component [2].
            for (int indexId : path) {
                Integer index = stores.constantInt(indexId);
                int[] aggregate = defs.get(type);
                if (index == null || index < 0 || aggregate == null) return null;
                if (SpirvModule.opcode(aggregate) == 23) {
                    if (index >= aggregate[3] || aggregatePath.size() != path.size() - 1) return null;
                    return new ComponentView(
                            new ValueIdentity(root, Provenance.Env.EMPTY, List.copyOf(aggregatePath)),
                            List.of(index));
                } else if (SpirvModule.opcode(aggregate) == 30) {
                    // Member types start at word 2, so index i reads word i + 2.
                    if (index + 2 >= aggregate.length) return null;
                    type = aggregate[index + 2];
                } else if (SpirvModule.opcode(aggregate) == 28 || SpirvModule.opcode(aggregate) == 24) {
                    type = aggregate[2];
                } else return null;
                aggregatePath.add(index);
            }
            // A path ending on a whole type views all of its components. It gives null unless that
            // type is kind 22 or 23.
            return typedView(new ValueIdentity(root, Provenance.Env.EMPTY, List.copyOf(aggregatePath)), type);
        }
        // Other storage: follow the reaching store, but only outside loop cycles
        // and when no possibly overlapping store lies between it and the load.
        SpirvFunction function = ix.blockFunction.get(useBlock);
        if (function == null) return null;
        // Inside a loop cycle the reaching store can differ between iterations, so no view is
        // given.
        if (function.hasLoop && function.flow().onCycle(useBlock)) return null;
        Integer stored = stores.reachingStoreValue(root, path, before, useBlock);
        if (stored == null) return null;
        int[] definitionStore = null;
        for (int[] store : stores.storesOf(root)) {
            List<Integer> storedPath = stores.pointerPath(store[1]).indices();
            // The latest earlier store to the whole variable or to exactly this
            // path; it must also be the reaching store to vouch for the value.
            if (ix.position(store) < before && (storedPath.isEmpty() || storedPath.equals(path))
                    && (definitionStore == null
                    || ix.position(store) > ix.position(definitionStore))) {
                definitionStore = store;
            }
        }
        // The chosen store must write exactly the reaching value and lie in the same function as
        // the load.
        if (definitionStore == null || definitionStore[2] != stored
                || ix.blockFunction.get(ix.blockOf(definitionStore)) != function) return null;
        // Any later store before the load whose path may overlap this one could change the value.
        for (int[] store : stores.storesOf(root)) {
            int at = ix.position(store);
            if (at > ix.position(definitionStore) && at < before
                    && StoreAnalysis.pathsMayOverlap(stores.pointerPath(store[1]).indices(), path, defs)) {
                return null;
            }
        }
        ComponentView view = componentView(stored, env, depth + 1);
        if (view == null) return null;
        // A store to exactly this path gives the stored view. After a whole-variable store, each
        // constant index picks a component instead: storing v and loading index 2 gives v with
        // [2].
        if (stores.pointerPath(definitionStore[1]).indices().equals(path)) return view;
        for (int indexId : path) {
            Integer component = stores.constantInt(indexId);
            if (component == null || component < 0 || component >= view.components.size()) return null;
            view = new ComponentView(view.base, List.of(view.components.get(component)));
        }
        return view;
    }

    /**
     * Kind 22 gives [0]. Kind 23 gives 0 to n-1, with n from word 3, so a 3-wide type gives
     * [0,1,2]. Any other type gives null.
     */
    private ComponentView typedView(ValueIdentity identity, int typeId) {
        int[] type = defs.get(typeId);
        if (type == null) return null;
        if (SpirvModule.opcode(type) == 22) return new ComponentView(identity, List.of(0));
        if (SpirvModule.opcode(type) != 23) return null;
        List<Integer> components = new ArrayList<>();
        for (int i = 0; i < type[3]; i++) components.add(i);
        return new ComponentView(identity, List.copyOf(components));
    }

    private Provenance remember(Provenance.Visit visit, Provenance provenance) {
        memo.put(visit, provenance);
        return provenance;
    }

    /**
     * loadPath holds the access indices applied to the variable; it is empty for a load of the
     * whole variable.
     */
    private Provenance variable(int id, int storageClass, Provenance.Env env, Set<Provenance.Visit> visiting,
                                int depth, int before, int useBlock, List<Integer> loadPath) {
        if (storageClass == 1) {
            // The FragCoord built-in sets all four fragment bits. When a constant last index in
            // 0..3 is present it sets just that bit; a non-constant last index keeps all four.
            if (ix.builtIns.getOrDefault(id, -1) == BUILTIN_FRAG_COORD) {
                int mask = 0xF;
                if (!loadPath.isEmpty()) {
                    Integer component = stores.constantInt(loadPath.getLast());
                    mask = component != null && component >= 0 && component < 4
                            ? 1 << component : 0xF;
                }
                return Provenance.FRAG.withFragMask(mask);
            }
            // Other class 1 variables are POSITION only when their location is in
            // trustedPositionLocations; all others are OTHER_INPUT.
            Integer location = ix.locations.get(id);
            return location != null && trustedPositionLocations.contains(location)
                    ? Provenance.POSITION : Provenance.OTHER_INPUT;
        }
        if (storageClass == 2) return uniformProvenance(id, loadPath);
        if (storageClass == SC_PUSH_CONSTANT) return Provenance.UNIFORM;
        if (storageClass == SC_UNIFORM_CONSTANT) return Provenance.UNKNOWN;
        // Other storage takes the provenance of the store reaching this load.
        Integer stored = stores.reachingStoreValue(id, loadPath, before, useBlock);
        return stored == null ? Provenance.UNKNOWN : provenance(stored, env, visiting, depth + 1);
    }

    /**
     * Only the first path index is read, as a member of the pointee type. Member names from
     * ix.memberNames add withFar or one of the inverse-matrix flags. Non-constant or unnamed
     * members stay plain UNIFORM.
     */
    private Provenance uniformProvenance(int variableId, List<Integer> path) {
        Provenance result = Provenance.UNIFORM;
        if (path.isEmpty()) return result;
        int[] variable = defs.get(variableId);
        int[] pointerType = variable == null ? null : defs.get(variable[1]);
        if (pointerType == null || SpirvModule.opcode(pointerType) != 32 || pointerType.length < 4) return result;
        Integer member = stores.constantInt(path.getFirst());
        String name = member == null ? null : ix.memberNames.getOrDefault(pointerType[3], Map.of()).get(member);
        if ("far".equals(name)) return result.withFar();
        if ("dhProjectionInverse".equals(name) || "gbufferProjectionInverse".equals(name)) {
            return result.withInverseProjection();
        }
        if ("gbufferModelViewInverse".equals(name)) {
            return result.withInverseView();
        }
        return result;
    }

    private Provenance loadPointer(int pointer, Provenance.Env env, Set<Provenance.Visit> visiting,
                                   int depth, int before, int useBlock) {
        return loadPointer(pointer, env, visiting, depth, before, useBlock, List.of());
    }

    private Provenance loadPointer(int pointer, Provenance.Env env, Set<Provenance.Visit> visiting,
                                   int depth, int before, int useBlock, List<Integer> suffix) {
        // A bound pointer is a callee parameter. The last listed store to it that is positioned
        // before the load supplies the value. Otherwise the argument pointer is followed in the
        // caller's environment, carrying suffix.
        Provenance.Binding binding = env.get(pointer);
        if (binding != null) {
            List<int[]> localStores = stores.storesOf(pointer);
            int[] latest = null;
            if (localStores != null) {
                for (int[] store : localStores) {
                    if (ix.positionOr(store, Integer.MAX_VALUE) < before) latest = store;
                }
            }
            if (latest != null) return provenance(latest[2], env, visiting, depth + 1);
            return loadPointer(binding.id(), binding.env(), visiting, depth + 1, binding.before(), binding.useBlock(),
                    suffix);
        }
        // Splits the pointer into its root and index path and appends suffix, then classifies the
        // root.
        int root = stores.pointerRoot(pointer);
        List<Integer> path = new ArrayList<>(stores.pointerPath(pointer).indices());
        path.addAll(suffix);
        int[] instruction = defs.get(root);
        if (instruction == null) return Provenance.UNKNOWN;
        if (SpirvModule.opcode(instruction) == 55) {
            Provenance.Binding parameter = env.get(root);
            return parameter == null ? Provenance.UNKNOWN
                    : loadPointer(parameter.id(), parameter.env(), visiting, depth + 1,
                    parameter.before(), parameter.useBlock(), path);
        }
        if (SpirvModule.opcode(instruction) != 59) return Provenance.UNKNOWN;
        return variable(root, instruction[3], env, visiting, depth + 1, before, useBlock, path);
    }

    /**
     * Binds each parameter to its argument (word 4 on) in the caller's environment, at the call's
     * position and block. It then ORs the provenance of word 1 of every callee instruction with
     * opcode 254, 250 or 251.
     */
    private Provenance call(int[] call, Provenance.Env caller, Set<Provenance.Visit> visiting, int depth) {
        if (call.length < 4) return Provenance.UNKNOWN;
        SpirvFunction function = ix.functions.get(call[3]);
        // Only loop-free callees whose parameter count matches the call are traced.
        if (function == null || function.hasLoop || call.length - 4 != function.parameters.size()) {
            return Provenance.UNKNOWN;
        }
        Map<Integer, Provenance.Binding> bindings = new HashMap<>();
        for (int i = 0; i < function.parameters.size(); i++) {
            bindings.put(function.parameters.get(i), new Provenance.Binding(
                    call[i + 4], caller, ix.positionOr(call, Integer.MAX_VALUE), ix.blockOf(call)));
        }
        Provenance.Env callee = new Provenance.Env(bindings);
        Provenance result = Provenance.NONE;
        int returns = 0;
        for (int[] instruction : function.instructions) {
            if (SpirvModule.opcode(instruction) == 254 && instruction.length >= 2) {
                result = result.or(provenance(instruction[1], callee, visiting, depth + 1));
                returns++;
            }
            if (SpirvModule.opcode(instruction) == 250) {
                result = result.or(provenance(instruction[1], callee, visiting, depth + 1));
            }
            if (SpirvModule.opcode(instruction) == 251) {
                result = result.or(provenance(instruction[1], callee, visiting, depth + 1));
            }
        }
        // A callee with no instruction of kind 254 gives UNKNOWN, even if kinds 250 or 251
        // contributed.
        return returns == 0 ? Provenance.UNKNOWN : result;
    }

    /**
     * The listed GLSL functions are flagged as non-monotone.
     */
    private static boolean isNonMonotone(int glslInstruction) {
        return glslInstruction == GLSL_FRACT
                || glslInstruction == GLSL_SIN || glslInstruction == GLSL_COS
                || glslInstruction == GLSL_TAN || glslInstruction == GLSL_ASIN
                || glslInstruction == GLSL_ACOS || glslInstruction == GLSL_ATAN;
    }

    // GLSL extended instructions that keep position, metric or fragment
    // operands free of the unsafe-arithmetic flag.
    private static final Set<Integer> ALLOWED_DISTANCE_EXT =
            Set.of(4, 27, 37, 40, 43, 49);

    /**
     * A base value: its id, the environment it was reached in and its constant member path.
     * Matching relies on record equality.
     */
    private record ValueIdentity(int id, Provenance.Env env, List<Integer> path) {
    }

    /**
     * Indices into the base, in order and possibly repeated.
     */
    private record ComponentView(ValueIdentity base, List<Integer> components) {
    }
}

/*
 * Rewrites a matching vertex and fragment SPIR-V pair so that the vertex stage computes each
 * vertex's block-local position and a per-section progress and direction, and the fragment stage
 * turns these into a 0 or 1 written to an extra uint output. applyOwnership first validates both
 * stages and throws Refused when any assumption about names, types, push constants or interface
 * locations fails. It then picks descriptor bindings and two interface locations that are free in
 * both stages. For each stage a Module wrapper stages new types, constants and variables in a
 * pending list, and inserts names, decorations and capabilities at their layout positions while
 * keeping the entry point's index current. Each Module then splices generated code in at the top
 * of the entry function, and both rewritten modules must pass RewriteCheck before their bytes are
 * returned.
 */
package dev.alrarex.render.vitrail.spirv;

import static dev.alrarex.render.vitrail.spirv.SpirvModule.make;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.opcode;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.string;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state: all work happens inside applyOwnership on fresh Module wrappers, so nothing
 * carries over from one call to the next.
 */
public final class BlockRefinement {

    /**
     * The two rewritten binaries, vertex first, each serialised from that stage's edited
     * instruction list.
     */
    public record Result(byte[] vertex, byte[] fragment) {}

    /** Thrown when a pair of modules cannot be rewritten safely. */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        public Refused(String message) {
            super(message);
        }

        /**
         * Keeps the underlying exception as the cause; applyOwnership uses this form when parsing
         * or rewriting throws an unchecked error.
         */
        Refused(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Names that the rewriter adds or looks for. rejectReservedNames refuses a module that already
     * uses any of the added names. SECTION_TIMES is not refused, because an existing sampler of
     * the right shape may be reused.
     */
    public static final String CONTROL_BLOCK = "AlrarexRefinement";
    public static final String SECTION_TIMES = "u_SectionTimeInfo";
    public static final String SECTION_DIRECTIONS = "AlrarexSectionDirections";
    /**
     * Vertex inputs that requireTerrainInputs must find with exact pointee types, a uvec2 for the
     * position and a uvec4 for the light word.
     */
    private static final String POSITION = "a_Position";
    private static final String LIGHT_DATA = "a_LightAndData";
    private static final String LOCAL_POSITION = "alrarex_LocalPosition";
    private static final String PROGRESS_DIRECTION = "alrarex_ProgressDirection";
    public static final String GEOMETRY_OWNER = "alrarex_GeometryOwner";

    /**
     * Validates, rewrites and self-checks the pair. The vertex stage writes two new varyings, and
     * the fragment stage reads them and writes 1 (hidden) or 0 to the uint output at
     * ownershipLocation.
     */
    public static Result applyOwnership(ByteBuffer vertex, ByteBuffer fragment, int ownershipLocation)
            throws Refused {
        // Only locations 0 through 7 are accepted; anything else is refused before either module
        // is parsed.
        if (ownershipLocation < 0 || ownershipLocation > 7) {
            throw new Refused("ownership output location must be in 0..7");
        }

        try {
            // Execution models 0 and 4 are the SPIR-V Vertex and Fragment models; the constructor
            // refuses unless its module has exactly one entry point of that model.
            Module v = new Module(SpirvModule.parse(vertex), 0, "vertex");
            Module f = new Module(SpirvModule.parse(fragment), 4, "fragment");
            // Every check runs before any edit, so a refused pair never reaches the rewriting
            // steps.
            v.rejectReservedNames();
            f.rejectReservedNames();
            v.requireTerrainInputs();
            v.requirePushConstants();
            // Storage class 3 is Output and 1 is Input. The vertex outputs and fragment inputs are
            // the two ends of the new varyings, so both must use plain, narrow locations for the
            // free-location search to count slots correctly.
            v.requireSimpleInterfaces(3);
            f.requireSimpleInterfaces(1);
            // The fragment check also repeats the simple-interface check for the fragment's
            // outputs.
            f.requireOwnershipOutput(ownershipLocation);

            // An existing u_SectionTimeInfo sampler in either stage may be shared instead of
            // declaring a new one.
            ExistingTimes existingVertexTimes = v.existingSectionTimes();
            ExistingTimes existingFragmentTimes = f.existingSectionTimes();
            // Bindings from both stages are pooled regardless of descriptor set, so a newly chosen
            // binding never collides with any binding used in either stage.
            Set<Integer> usedBindings = new HashSet<>(v.descriptorBindings());
            usedBindings.addAll(f.descriptorBindings());
            // The vertex binding is taken when both stages have the sampler; -1 means neither
            // stage has it.
            int existingTimeBinding = existingVertexTimes != null
                    ? existingVertexTimes.binding
                    : existingFragmentTimes != null ? existingFragmentTimes.binding : -1;
            // The existing binding is kept only when the stages agree on it and no other variable
            // in either stage carries it. Example: a vertex sampler at binding 3 and a fragment
            // texture also at 3 fail this test, so the sampler gets moved to the first free
            // binding. Passing 0 as the excepted variable excepts nothing.
            boolean bindingSafe = existingTimeBinding >= 0
                    && (existingVertexTimes == null
                            || existingFragmentTimes == null
                            || existingVertexTimes.binding == existingFragmentTimes.binding)
                    && !v.bindingUsedByOther(existingTimeBinding, existingVertexTimes == null
                            ? 0 : existingVertexTimes.variable)
                    && !f.bindingUsedByOther(existingTimeBinding, existingFragmentTimes == null
                            ? 0 : existingFragmentTimes.variable);
            // Each pick is added to the set so the next pick skips it. Example: used bindings
            // {0,1,2} with a safe sampler at 1 give time 1, control 3 and direction 4.
            int timeBinding = bindingSafe ? existingTimeBinding : firstFree(usedBindings);
            usedBindings.add(timeBinding);
            int controlBinding = firstFree(usedBindings);
            usedBindings.add(controlBinding);
            int directionBinding = firstFree(usedBindings);

            // Both new varyings need the same location in the vertex outputs and in the fragment
            // inputs, so free slots are searched in the union of both stages.
            int[] locations = firstFreePair(
                    v.interfaceLocations(3), f.interfaceLocations(1));
            // addShared runs once per stage because result ids are local to each module; the
            // binding numbers are what tie the two stages' resources together.
            Shared vs = v.addShared(controlBinding, timeBinding, directionBinding, existingVertexTimes);
            Shared fs = f.addShared(controlBinding, timeBinding, directionBinding, existingFragmentTimes);
            v.addVertexAdapter(vs, locations[0], locations[1]);
            f.addFragmentAdapter(fs, locations[0], locations[1], ownershipLocation);

            // The fragment stage is only checked if the vertex stage passed, so the first problem
            // found is the one reported.
            String problem = RewriteCheck.problem(v.module, v.entryPointId, Set.of());
            if (problem == null) {
                problem = RewriteCheck.problem(f.module, f.entryPointId, Set.of());
            }
            if (problem != null) {
                throw new Refused("rewritten module failed its self-check: " + problem);
            }
            return new Result(v.module.bytes(), f.module.bytes());
        } catch (Refused refused) {
            throw refused;
        } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
            throw new Refused("malformed SPIR-V: " + error.getMessage(), error);
        } catch (RuntimeException | StackOverflowError error) {
            throw new Refused("block refinement failed internally: " + error, error);
        }
    }

    /**
     * Returns the two lowest locations that are free in both sets. Example: vertex outputs {0,1}
     * and fragment inputs {3} give 2, then 4.
     */
    private static int[] firstFreePair(Set<Integer> vertex, Set<Integer> fragment) {
        Set<Integer> used = new HashSet<>(vertex);
        used.addAll(fragment);
        int first = 0;
        while (used.contains(first)) {
            first++;
        }
        used.add(first);
        int second = 0;
        while (used.contains(second)) {
            second++;
        }
        return new int[]{first, second};
    }

    /**
     * Returns the lowest non-negative integer absent from the set; an empty set gives 0.
     */
    private static int firstFree(Set<Integer> used) {
        int value = 0;
        while (used.contains(value)) {
            value++;
        }
        return value;
    }

    /**
     * Result id and binding of a validated u_SectionTimeInfo variable already present in a stage.
     */
    private record ExistingTimes(int variable, int binding) {}

    /**
     * Ids valid in one module only, shared by both adapter generators. Fields named iN, uN and fN
     * are int, uint and float constants of value N, scale is 1/32768, epsilon is 1/1024 and glsl
     * is the GLSL.std.450 import id.
     */
    private record Shared(int floatType, int intType, int uintType, int boolType,
            int vec2, int vec3, int vec4, int vec4Int,
            int controlVariable, int timeVariable, int directionVariable,
            int i0, int i1, int i2,
            int u0, int u1, int u2, int u3, int u5, int u7, int u10, int u20, int u256,
            int f0, int f1, int f8, int scale, int epsilon, int glsl) {}

    /**
     * One shader stage being rewritten, with lookup tables for its definitions and names.
     */
    private static final class Module {
        final SpirvModule module;
        final int model;
        final String stage;
        final SpirvIndex index;
        /**
         * Maps each result id to its defining instruction. It is seeded from the index plus image
         * and sampled-image types, and flushDeclarations adds every new declaration so later
         * lookups see them.
         */
        final Map<Integer, int[]> definitions;
        final Map<Integer, String> names;
        /**
         * Pending new types, constants and variables. Only flushDeclarations moves them into the
         * module, placing them just before the first function so that global declarations stay
         * ahead of function bodies.
         */
        final List<int[]> declarations = new ArrayList<>();
        int entryPointId;
        /**
         * Position of the OpEntryPoint instruction in module.insns. Every insertion at or before
         * it must shift this value, or addEntryInterfaces would rewrite the wrong instruction.
         */
        int entryPointIndex;
        /**
         * Ids of the a_Position input, the a_LightAndData input and the push-constant variable.
         * They stay 0 until requireTerrainInputs and requirePushConstants fill them, and the
         * vertex adapter reads all three.
         */
        int positionVar;
        int lightVar;
        int pushVar;

        /**
         * model is the SPIR-V execution model that the stage must contain; findEntryPoint runs
         * last because it reads the index.
         */
        Module(SpirvModule module, int model, String stage) throws Refused {
            this.module = module;
            this.model = model;
            this.stage = stage;
            index = SpirvIndex.of(module);
            definitions = new HashMap<>(index.defs);
            // Registers every instruction that has a result, including the image types handled in
            // resultIdLocal.
            for (int[] instruction : module.insns) {
                int id = resultIdLocal(instruction);
                if (id != 0) {
                    definitions.put(id, instruction);
                }
            }
            names = index.names;
            findEntryPoint();
        }

        /**
         * ep[1] is the execution model and ep[2] the entry function id. Entry points of other
         * models are skipped, and finding two of the wanted model, or none, is refused.
         */
        void findEntryPoint() throws Refused {
            for (int[] ep : index.entryPoints) {
                if (ep[1] != model) {
                    continue;
                }
                if (entryPointId != 0) {
                    throw new Refused(stage + " module has multiple entry points");
                }
                entryPointId = ep[2];
                entryPointIndex = index.position(ep);
            }
            if (entryPointId == 0) {
                throw new Refused(stage + " module has no expected entry point");
            }
        }

        /**
         * Any existing object carrying an added name is refused, so the rewriter's own lookups by
         * name can never pick up a foreign object.
         */
        void rejectReservedNames() throws Refused {
            Set<String> reserved = Set.of(CONTROL_BLOCK, SECTION_DIRECTIONS,
                    LOCAL_POSITION, PROGRESS_DIRECTION, GEOMETRY_OWNER);
            for (String name : names.values()) {
                if (reserved.contains(name)) {
                    throw new Refused(stage + " module already declares " + name);
                }
            }
        }

        /**
         * Decoration 11 is BuiltIn and 22 is FragDepth; both plain and struct-member forms are
         * tested. The requested location must not fall inside any existing output's location
         * range.
         */
        void requireOwnershipOutput(int location) throws Refused {
            requireSimpleInterfaces(3);
            for (int[] instruction : module.insns) {
                int op = opcode(instruction);
                if ((op == 71 && instruction[2] == 11 && instruction[3] == 22)
                        || (op == 72 && instruction[3] == 11 && instruction[4] == 22)) {
                    throw new Refused("fragment module declares explicit FragDepth output");
                }
            }
            if (interfaceLocations(3).contains(location)) {
                throw new Refused("fragment output location " + location + " is occupied");
            }
        }

        /**
         * Both inputs are matched using the module's existing 32-bit unsigned int and vector
         * types; a module lacking either type is refused.
         */
        void requireTerrainInputs() throws Refused {
            int uint = scalarInt(false);
            positionVar = namedVariable(POSITION, 1, vector(uint, 2));
            lightVar = namedVariable(LIGHT_DATA, 1, vector(uint, 4));
        }

        /**
         * Looks for exactly one push-constant variable (storage class 9) of a Block-decorated
         * struct with members vec3, int and uint at offsets 0, 12 and 16. The vertex adapter later
         * reads those members by index 0, 1 and 2.
         */
        void requirePushConstants() throws Refused {
            int f32 = scalarFloat();
            int i32 = scalarInt(true);
            int u32 = scalarInt(false);
            int vecF = vector(f32, 3);
            for (int[] instruction : module.insns) {
                if (opcode(instruction) != 59 || instruction[3] != 9) {
                    continue;
                }
                int[] pointer = definitions.get(instruction[1]);
                if (pointer == null || opcode(pointer) != 32 || pointer[2] != 9) {
                    continue;
                }
                int[] type = definitions.get(pointer[3]);
                // A length of 5 means header, result id and exactly three member types.
                if (type != null && opcode(type) == 30 && type.length == 5
                        && type[2] == vecF && type[3] == i32 && type[4] == u32
                        && decorated(type[1], 2)
                        && memberOffset(type[1], 0) == 0 && memberOffset(type[1], 1) == 12
                        && memberOffset(type[1], 2) == 16) {
                    if (pushVar != 0) {
                        throw new Refused("vertex module has multiple compatible push-constant blocks");
                    }
                    pushVar = instruction[2];
                }
            }
            if (pushVar == 0) {
                throw new Refused("vertex module lacks Sodium offset/currentTime/regionId push constants");
            }
        }

        /**
         * Refuses any Location placed on a struct member. It then refuses any located variable of
         * the given storage class whose type holds a scalar wider than 32 bits, because
         * interfaceLocations assumes one slot per scalar or vector.
         */
        void requireSimpleInterfaces(int storageClass) throws Refused {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 72 && instruction[3] == 30) {
                    throw new Refused(stage + " module uses member-decorated interface locations");
                }
            }
            Set<Integer> located = new HashSet<>();
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 71 && instruction[2] == 30) {
                    located.add(instruction[1]);
                }
            }
            for (int[] instruction : module.insns) {
                if (opcode(instruction) != 59 || instruction[3] != storageClass
                        || !located.contains(instruction[2])) {
                    continue;
                }
                int[] pointer = definitions.get(instruction[1]);
                if (pointer != null && containsWideScalar(pointer[3], new HashSet<>())) {
                    throw new Refused(stage + " module uses a multi-location 64-bit interface");
                }
            }
        }

        /**
         * A cycle or an unknown type id answers true, which leads to refusal rather than a guess.
         * Each branch gets its own copy of the visiting set, so two members of the same type are
         * not taken for a cycle. Int and float compare their width, vector, matrix and array
         * recurse into their element, and any other type counts as narrow.
         */
        boolean containsWideScalar(int type, Set<Integer> visiting) {
            if (!visiting.add(type)) {
                return true;
            }
            int[] definition = definitions.get(type);
            if (definition == null) {
                return true;
            }
            return switch (opcode(definition)) {
                case 21, 22 -> definition[2] > 32;
                case 23, 24, 28 -> containsWideScalar(definition[2], new HashSet<>(visiting));
                case 30 -> {
                    boolean wide = false;
                    for (int i = 2; i < definition.length; i++) {
                        wide |= containsWideScalar(definition[i], new HashSet<>(visiting));
                    }
                    yield wide;
                }
                default -> false;
            };
        }

        ExistingTimes existingSectionTimes() throws Refused {
            int found = 0;
            int binding = -1;
            for (var entry : names.entrySet()) {
                if (!entry.getValue().equals(SECTION_TIMES)) {
                    continue;
                }
                int id = entry.getKey();
                int[] variable = definitions.get(id);
                // Any id carrying this name must be a UniformConstant variable; an object of
                // another kind with the name is refused, not skipped.
                if (variable == null || opcode(variable) != 59 || variable[3] != 0) {
                    throw new Refused(stage + " " + SECTION_TIMES + " is not a uniform-constant sampler");
                }
                int[] pointer = definitions.get(variable[1]);
                int[] sampled = pointer == null ? null : definitions.get(pointer[3]);
                int[] image = sampled == null ? null : definitions.get(sampled[2]);
                // The type chain must be a pointer to a sampled image of a 9-word image with Dim 5
                // (Buffer) and Sampled 1, the same shape addShared declares for a new time buffer.
                if (pointer == null || opcode(pointer) != 32 || pointer[2] != 0
                        || sampled == null || opcode(sampled) != 27
                        || image == null || opcode(image) != 25
                        || image.length != 9 || image[3] != 5 || image[7] != 1) {
                    throw new Refused(stage + " " + SECTION_TIMES + " is not an isamplerBuffer");
                }
                int[] element = definitions.get(image[2]);
                if (element == null || opcode(element) != 21 || element[2] != 32 || element[3] != 1) {
                    throw new Refused(stage + " " + SECTION_TIMES + " is not signed 32-bit");
                }
                // Decorations 34 and 33 are DescriptorSet and Binding. A missing one reads as -1,
                // so a missing set also fails the set-0 test.
                int set = decoration(id, 34);
                int candidateBinding = decoration(id, 33);
                if (set != 0 || candidateBinding < 0) {
                    throw new Refused(stage + " " + SECTION_TIMES + " must have set 0 and a binding");
                }
                if (found != 0) {
                    throw new Refused(stage + " has multiple " + SECTION_TIMES + " variables");
                }
                found = id;
                binding = candidateBinding;
            }
            return found == 0 ? null : new ExistingTimes(found, binding);
        }

        /**
         * Declares the control block, the time buffer (unless one is reused) and the direction
         * buffer, then collects every id both adapters need into a Shared record.
         */
        Shared addShared(int controlBinding, int timeBinding, int directionBinding,
                ExistingTimes existingTimes) throws Refused {
            int f32 = scalarFloat();
            int i32 = integerType(true);
            int u32 = integerType(false);
            int bool = scalarBool();
            int vec2 = type(23, f32, 2);
            int vec3 = type(23, f32, 3);
            int vec4 = type(23, f32, 4);
            int vec4Int = type(23, i32, 4);

            // freshType never reuses an existing struct, so the Block and Offset decorations added
            // below apply only to the new control block.
            int controlStruct = freshType(30, vec4);
            int controlPointer = type(32, 2, controlStruct);
            int controlVariable = newId();
            // Storage class 2 (Uniform) is used for the block variable; the two samplers use 0
            // (UniformConstant).
            declarations.add(make(59, controlPointer, controlVariable, 2));

            int timeVariable;
            if (existingTimes == null) {
                // Image operands: int sampled type, Dim Buffer, no depth, not arrayed,
                // single-sampled, Sampled 1 and unknown format. type() reuses an identical
                // declaration, so the direction image below gets the same type id.
                int timeImage = type(25, i32, 5, 0, 0, 0, 1, 0);
                int timeSampled = type(27, timeImage);
                int timePointer = type(32, 0, timeSampled);
                timeVariable = newId();
                declarations.add(make(59, timePointer, timeVariable, 0));
            } else {
                // Reuse keeps the existing variable and only rewrites its Binding literal in
                // place; when reuse was judged safe the new value equals the old one.
                timeVariable = existingTimes.variable;
                setDecoration(timeVariable, 33, timeBinding);
            }

            int directionImage = type(25, i32, 5, 0, 0, 0, 1, 0);
            int directionSampled = type(27, directionImage);
            int directionPointer = type(32, 0, directionSampled);
            int directionVariable = newId();
            declarations.add(make(59, directionPointer, directionVariable, 0));

            // Capability 46 is SampledBuffer, which buffer-dimension sampled images need;
            // addCapability adds it only when it is absent.
            addCapability(46);
            addNames(name(controlStruct, CONTROL_BLOCK),
                    memberName(controlStruct, 0, "control"),
                    name(controlVariable, CONTROL_BLOCK));
            if (existingTimes == null) {
                addNames(name(timeVariable, SECTION_TIMES));
            }
            addNames(name(directionVariable, SECTION_DIRECTIONS));
            // Block goes on the struct, Offset 0 on its single vec4 member, and set 0 plus the
            // chosen binding on the variable.
            addDecorations(make(71, controlStruct, 2),
                    make(72, controlStruct, 0, 35, 0),
                    make(71, controlVariable, 34, 0),
                    make(71, controlVariable, 33, controlBinding));
            if (existingTimes == null) {
                addDecorations(make(71, timeVariable, 34, 0),
                        make(71, timeVariable, 33, timeBinding));
            }
            addDecorations(make(71, directionVariable, 34, 0),
                    make(71, directionVariable, 33, directionBinding));

            // From SPIR-V 1.4 on, the entry point interface lists every referenced global variable.
            if (module.version >= SpirvModule.VERSION_1_4) {
                addEntryInterfaces(controlVariable);
                // An existing time variable is not appended to the interface list again.
                if (existingTimes == null) {
                    addEntryInterfaces(timeVariable);
                }
                addEntryInterfaces(directionVariable);
            }

            // The stage is refused unless it already imports GLSL.std.450. Only the fragment
            // adapter calls into it, for Floor, yet both stages must have the import.
            int glsl = glslImport();
            // scale turns a packed 20-bit coordinate into blocks, and epsilon lifts a fragment
            // coordinate sitting just below a whole number into the next slice.
            Shared shared = new Shared(
                    f32, i32, u32, bool,
                    vec2, vec3, vec4, vec4Int,
                    controlVariable, timeVariable, directionVariable,
                    constant(i32, 0), constant(i32, 1), constant(i32, 2),
                    constant(u32, 0), constant(u32, 1), constant(u32, 2),
                    constant(u32, 3), constant(u32, 5), constant(u32, 7),
                    constant(u32, 10), constant(u32, 20), constant(u32, 256),
                    constant(f32, 0f), constant(f32, 1f), constant(f32, 8f),
                    constant(f32, 1f / 32768f), constant(f32, 1f / 1024f), glsl);
            // Inserts everything staged so far before the first function and registers it, so the
            // adapters can look up the new pointer and image types.
            flushDeclarations();
            return shared;
        }

        /**
         * Generates the vertex prelude: it unpacks the position into local block coordinates,
         * looks up the section's start time and direction word, computes progress in 0..1 and a
         * direction bias, and stores both into two new outputs.
         */
        void addVertexAdapter(Shared shared, int localLocation, int directionLocation) throws Refused {
            int localOutType = type(32, 3, shared.vec3);
            // The progress-direction output is decorated Flat (14), so the fragment stage receives
            // it uninterpolated.
            int local = variable(localOutType, 3);
            int directionOutType = type(32, 3, shared.vec2);
            int direction = variable(directionOutType, 3);

            addNames(name(local, LOCAL_POSITION),
                    name(direction, PROGRESS_DIRECTION));
            addDecorations(make(71, local, 30, localLocation),
                    make(71, direction, 30, directionLocation),
                    make(71, direction, 14));
            addEntryInterfaces(local, direction);
            // Puts the new variables into the module now; constants and pointer types created
            // while building the code are flushed again before injection.
            flushDeclarations();

            List<int[]> code = new ArrayList<>();
            int[] coordinates = new int[3];
            // Each axis is a 20-bit value. The bits at shift 0, 10 or 20 of word 0, masked to 10
            // bits, form the high half, and the same bits of word 1 form the low half. Example: x
            // bits 256 in word 0 and 0 in word 1 give 256 << 10 = 262144; multiplied by 1/32768
            // that is 8, and minus 8 that is 0.
            for (int dimension = 0; dimension < 3; dimension++) {
                int shiftValue = dimension == 0 ? shared.u0 : dimension == 1 ? shared.u10 : shared.u20;
                int firstPointer = emit(code, 65, pointer(1, shared.uintType), positionVar, shared.u0);
                int first = emit(code, 61, shared.uintType, firstPointer);
                if (dimension != 0) {
                    first = emit(code, 194, shared.uintType, first, shiftValue);
                }
                first = emit(code, 199, shared.uintType, first, constant(shared.uintType, 1023));
                first = emit(code, 196, shared.uintType, first, shared.u10);

                int secondPointer = emit(code, 65, pointer(1, shared.uintType), positionVar, shared.u1);
                int second = emit(code, 61, shared.uintType, secondPointer);
                if (dimension != 0) {
                    second = emit(code, 194, shared.uintType, second, shiftValue);
                }
                second = emit(code, 199, shared.uintType, second, constant(shared.uintType, 1023));
                int packed = emit(code, 197, shared.uintType, first, second);
                coordinates[dimension] = emit(code, 112, shared.floatType, packed);
            }
            // Before the subtraction each axis ranges from 0 to just under 32, so local positions
            // span -8 to just under 24.
            int cube = emit(code, 80, shared.vec3, coordinates);
            cube = emit(code, 133, shared.vec3, cube,
                    emit(code, 80, shared.vec3, shared.scale, shared.scale, shared.scale));
            int localPosition = emit(code, 131, shared.vec3, cube,
                    emit(code, 80, shared.vec3, shared.f8, shared.f8, shared.f8));

            // Component 3 of a_LightAndData holds the section coordinates: x in bits 5 to 7, z in
            // bits 2 to 4 and y in bits 0 and 1.
            int lightPointer = emit(code, 65, pointer(1, shared.uintType), lightVar, shared.u3);
            int light = emit(code, 61, shared.uintType, lightPointer);
            int sectionX = emit(code, 199, shared.uintType,
                    emit(code, 194, shared.uintType, light, shared.u5), shared.u7);
            int sectionY = emit(code, 199, shared.uintType, light, shared.u3);
            int sectionZ = emit(code, 199, shared.uintType,
                    emit(code, 194, shared.uintType, light, shared.u2), shared.u7);

            // Push-constant member 2 (the uint region) times 256, plus the whole light word, gives
            // the texel index into both lookup buffers. The index is bitcast to int because the
            // fetch coordinate is signed.
            int regionPointer = emit(code, 65, pointer(9, shared.uintType), pushVar, shared.i2);
            int region = emit(code, 61, shared.uintType, regionPointer);
            int directionIndex = emit(code, 128, shared.uintType,
                    emit(code, 132, shared.uintType, region, shared.u256), light);
            int signedIndex = emit(code, 124, shared.intType, directionIndex);

            // Each lookup loads the sampled image, extracts its image and fetches one texel, whose
            // component 0 holds the stored value.
            int timeTexturePointer = emit(code, 61, pointeeType(shared.timeVariable), shared.timeVariable);
            int timeImage = emit(code, 100, definitions.get(pointeeType(shared.timeVariable))[2], timeTexturePointer);
            int fetchedTime = emitWithOperands(code, 95, shared.vec4Int, timeImage, signedIndex, 0x1000);
            int time = emitLiteral(code, 81, shared.intType, fetchedTime, 0);

            int directionTexturePointer = emit(code, 61, pointeeType(shared.directionVariable),
                    shared.directionVariable);
            int directionImage = emit(code, 100, definitions.get(pointeeType(shared.directionVariable))[2],
                    directionTexturePointer);
            int fetchedDirection = emitWithOperands(code, 95, shared.vec4Int,
                    directionImage, signedIndex, 0x1000);
            int directionWord = emitLiteral(code, 81, shared.intType, fetchedDirection, 0);

            // Push-constant member 1 is the current time. Age is the current time minus the
            // section time, and progress is age divided by control.w, clamped to 0..1. Example:
            // age 30 with duration 60 gives 0.5. A negative section time forces progress to 1.
            int currentTimePointer = emit(code, 65, pointer(9, shared.intType), pushVar, shared.i1);
            int currentTime = emit(code, 61, shared.intType, currentTimePointer);
            int relativeTime = emit(code, 130, shared.intType, currentTime, time);
            int ageFloat = emit(code, 111, shared.floatType, relativeTime);
            int duration = control(code, shared, 3);
            int elapsed = emit(code, 136, shared.floatType, ageFloat, duration);
            elapsed = clamp(code, shared, elapsed);
            int unfinished = emit(code, 177, shared.boolType, time, shared.i0);
            elapsed = emit(code, 169, shared.floatType, unfinished, shared.f1, elapsed);

            // A non-negative control.z replaces the computed progress with its own value clamped
            // to 0..1; skipStart records that override.
            int pause = control(code, shared, 2);
            int skipStart = emit(code, 190, shared.boolType, pause, shared.f0);
            elapsed = emit(code, 169, shared.floatType, skipStart, clamp(code, shared, pause), elapsed);

            // Section centre relative to push-constant member 0: the section coordinates times 16,
            // plus 8. Example: section (1,0,2) adds (24,8,40) to the origin.
            int originPointer = emit(code, 65, pointer(9, shared.vec3), pushVar, shared.i0);
            int origin = emit(code, 61, shared.vec3, originPointer);
            int section = emit(code, 80, shared.vec3,
                    emit(code, 112, shared.floatType, sectionX),
                    emit(code, 112, shared.floatType, sectionY),
                    emit(code, 112, shared.floatType, sectionZ));
            section = emit(code, 133, shared.vec3, section,
                    emit(code, 80, shared.vec3,
                            constant(shared.floatType, 16f),
                            constant(shared.floatType, 16f),
                            constant(shared.floatType, 16f)));
            section = emit(code, 129, shared.vec3, section,
                    emit(code, 80, shared.vec3, shared.f8, shared.f8, shared.f8));

            int relativeCenter = emit(code, 129, shared.vec3, origin, section);
            int centerX = extract(code, shared.floatType, relativeCenter, 0);
            int centerY = extract(code, shared.floatType, relativeCenter, 1);
            int centerZ = extract(code, shared.floatType, relativeCenter, 2);
            int xSquared = emit(code, 133, shared.floatType, centerX, centerX);
            int zSquared = emit(code, 133, shared.floatType, centerZ, centerZ);
            int minusOne = constant(shared.floatType, -1f);
            int two = constant(shared.floatType, 2f);
            int minusTwo = constant(shared.floatType, -2f);
            // The low 3 bits of the direction word choose the bias: 1 gives 1, 2 gives -1, 3 gives
            // 2, 4 gives -2 and anything else 0. Its sign is the sweep direction, and a magnitude
            // below 1.5 makes the fragment stage sweep along x instead of z.
            int orientation = emit(code, 199, shared.intType, directionWord, constant(shared.intType, 7));
            int horizontalBias = emit(code, 169, shared.floatType,
                    emit(code, 170, shared.boolType, orientation, constant(shared.intType, 4)),
                    minusTwo, shared.f0);
            horizontalBias = emit(code, 169, shared.floatType,
                    emit(code, 170, shared.boolType, orientation, constant(shared.intType, 3)),
                    two, horizontalBias);
            horizontalBias = emit(code, 169, shared.floatType,
                    emit(code, 170, shared.boolType, orientation, shared.i2),
                    minusOne, horizontalBias);
            horizontalBias = emit(code, 169, shared.floatType,
                    emit(code, 170, shared.boolType, orientation, shared.i1),
                    shared.f1, horizontalBias);

            // Animation requires control.x > 0 and control.w > 0. A zero duration makes the
            // division above meaningless, but hasDuration then forces the final progress to 1.
            int enabled = emit(code, 186, shared.boolType, control(code, shared, 0), shared.f0);
            int hasDuration = emit(code, 186, shared.boolType, duration, shared.f0);
            int shouldAnimate = emit(code, 167, shared.boolType, enabled, hasDuration);
            // Without the control.z override, the direction word's bit 3 must be set and the age
            // must lie in 0..control.x; otherwise progress ends up as 1.
            int referenceAllowed = emit(code, 199, shared.intType, directionWord, constant(shared.intType, 8));
            int frozenReference = emit(code, 177, shared.boolType, shared.i0, referenceAllowed);
            int ageAtLeastZero = emit(code, 168, shared.boolType,
                    emit(code, 177, shared.boolType, relativeTime, shared.i0));
            int maximumAge = control(code, shared, 0);
            int ageNotAboveMaximum = emit(code, 190, shared.boolType, maximumAge, ageFloat);
            int useFrozen = emit(code, 167, shared.boolType, frozenReference,
                    emit(code, 167, shared.boolType, ageAtLeastZero, ageNotAboveMaximum));
            useFrozen = emit(code, 166, shared.boolType, skipStart, useFrozen);
            shouldAnimate = emit(code, 167, shared.boolType, shouldAnimate, useFrozen);

            // Sections whose centre lies closer than control.y are not animated; comparing squared
            // distances avoids a square root. Example: a centre at (3,4,0) with control.y 6 gives
            // 25 < 36, so progress becomes 1.
            int distanceSquared = emit(code, 129, shared.floatType,
                    emit(code, 129, shared.floatType, xSquared,
                            emit(code, 133, shared.floatType, centerY, centerY)),
                    zSquared);
            int minimumDistance = control(code, shared, 1);
            int minimumDistanceSquared = emit(code, 133, shared.floatType, minimumDistance, minimumDistance);
            int visible = emit(code, 190, shared.boolType, distanceSquared, minimumDistanceSquared);
            shouldAnimate = emit(code, 167, shared.boolType, shouldAnimate, visible);
            elapsed = emit(code, 169, shared.floatType, shouldAnimate, elapsed, shared.f1);

            // The flat vec2 carries progress and bias, read back in the same order by the fragment
            // adapter.
            int payload = emit(code, 80, shared.vec2, elapsed, horizontalBias);
            code.add(make(62, local, localPosition));
            code.add(make(62, direction, payload));
            flushDeclarations();
            // Appended constants are flushed first, then the code goes to the top of the entry
            // function so it runs before the original body.
            injectEntryPrelude(code);
        }

        /**
         * Generates the fragment prelude: it picks the sweep axis and side from the bias, turns
         * the local coordinate into a slice 0..15, and writes 1 when that slice is not yet
         * revealed by progress.
         */
        void addFragmentAdapter(Shared shared, int localLocation, int directionLocation, int ownershipLocation)
                throws Refused {
            int localInType = type(32, 1, shared.vec3);
            // These Input variables sit at the same locations as the vertex outputs, and the
            // direction input is also Flat.
            int local = variable(localInType, 1);
            int directionInType = type(32, 1, shared.vec2);
            int direction = variable(directionInType, 1);
            addNames(name(local, LOCAL_POSITION), name(direction, PROGRESS_DIRECTION));
            addDecorations(make(71, local, 30, localLocation),
                    make(71, direction, 30, directionLocation),
                    make(71, direction, 14));
            addEntryInterfaces(local, direction);

            // A new uint Output at the caller's ownership location.
            int owner = variable(pointer(3, shared.uintType), 3);
            addNames(name(owner, GEOMETRY_OWNER));
            addDecorations(make(71, owner, 30, ownershipLocation));
            addEntryInterfaces(owner);
            flushDeclarations();

            List<int[]> code = new ArrayList<>();
            int localPosition = emit(code, 61, shared.vec3, local);
            int directionValue = emit(code, 61, shared.vec2, direction);
            int progress = extract(code, shared.floatType, directionValue, 0);
            int directionSequence = extract(code, shared.floatType, directionValue, 1);
            // Absolute value through a select, so biases -2 and 2 both give 2.
            int directionMagnitude = emit(code, 169, shared.floatType,
                    emit(code, 184, shared.boolType, directionSequence, shared.f0),
                    emit(code, 131, shared.floatType, shared.f0, directionSequence),
                    directionSequence);
            // Magnitude 1 picks local x and magnitude 2 picks local z as the axis the reveal
            // sweeps along.
            int horizontal = emit(code, 184, shared.boolType, directionMagnitude, constant(shared.floatType, 1.5f));
            int positionAxis = emit(code, 169, shared.floatType, horizontal,
                    extract(code, shared.floatType, localPosition, 0),
                    extract(code, shared.floatType, localPosition, 2));
            // A positive direction counts slices from the coordinate itself; a negative one counts
            // from the far side as 16 minus the coordinate. Adding epsilon lifts values such as
            // 2.9999 into slice 3.
            int positiveDirection = emit(code, 186, shared.boolType, directionSequence, shared.f0);
            int positiveNear = emit(code, 129, shared.floatType, positionAxis, shared.epsilon);
            int negativeNear = emit(code, 129, shared.floatType,
                    emit(code, 131, shared.floatType, constant(shared.floatType, 16f), positionAxis),
                    shared.epsilon);
            int sequence = emit(code, 169, shared.floatType, positiveDirection, positiveNear, negativeNear);
            // GLSL.std.450 instruction 8 is Floor; the slice is then clamped to 0..15.
            sequence = emitExt(code, shared.floatType, shared.glsl, 8, sequence);
            sequence = max(code, shared, shared.f0,
                    min(code, shared, constant(shared.floatType, 15f), sequence));
            // A fragment is hidden when its slice is at or past progress times 16. Example:
            // direction 1, local x 5.0, progress 0.25 gives slice 5 >= 4, so owner 1, while x 3.2
            // gives slice 3 and owner 0. Progress 1 reveals every slice, since the slice never
            // exceeds 15.
            int pastAge = emit(code, 133, shared.floatType, progress, constant(shared.floatType, 16f));
            int hidden = emit(code, 190, shared.boolType, sequence, pastAge);
            // A bias of 0 (magnitude below 0.5) means no direction, and such fragments are never
            // hidden.
            int unassigned = emit(code, 184, shared.boolType, directionMagnitude, constant(shared.floatType, 0.5f));
            hidden = emit(code, 167, shared.boolType, hidden,
                    emit(code, 168, shared.boolType, unassigned));
            int ownerId = emit(code, 169, shared.uintType, hidden, shared.u1, shared.u0);
            code.add(make(62, owner, ownerId));
            flushDeclarations();
            injectEntryPrelude(code);
        }

        /**
         * min and max are built from a comparison and a select; when the comparison is false, as
         * with a NaN operand, the right operand is returned.
         */
        int min(List<int[]> code, Shared shared, int left, int right) {
            int leftSmaller = emit(code, 184, shared.boolType, left, right);
            return emit(code, 169, shared.floatType, leftSmaller, left, right);
        }

        int max(List<int[]> code, Shared shared, int left, int right) {
            int leftLarger = emit(code, 186, shared.boolType, left, right);
            return emit(code, 169, shared.floatType, leftLarger, left, right);
        }

        /**
         * Computes max(0, min(1, v)), so 1.7 becomes 1 and -0.2 becomes 0.
         */
        int clamp(List<int[]> code, Shared shared, int value) {
            return max(code, shared, shared.f0, min(code, shared, shared.f1, value));
        }

        /**
         * Builds a Uniform float access chain into the control block: index 0 selects the vec4
         * member and field picks x, y, z or w. The field constant is created on demand.
         */
        int control(List<int[]> code, Shared shared, int field) {
            int pointer = emit(code, 65, pointer(2, shared.floatType), shared.controlVariable,
                    shared.i0, constant(shared.intType, field));
            return emit(code, 61, shared.floatType, pointer);
        }

        /**
         * The component index is a literal word, not a constant id, which is why it goes through
         * emitLiteral.
         */
        int extract(List<int[]> code, int resultType, int composite, int index) {
            return emitLiteral(code, 81, resultType, composite, index);
        }

        /**
         * Allocates a fresh result id and lays out result type, result id and operands; each call
         * appends exactly one instruction, so code order is evaluation order.
         */
        int emit(List<int[]> code, int opcode, int resultType, int... operands) {
            int result = newId();
            int[] instruction = new int[operands.length + 2];
            instruction[0] = resultType;
            instruction[1] = result;
            System.arraycopy(operands, 0, instruction, 2, operands.length);
            code.add(make(opcode, instruction));
            return result;
        }

        /**
         * The last operand is the image operands word (SignExtend), which SPIR-V allows only from
         * 1.4 on, so older modules get the instruction without it.
         */
        int emitWithOperands(List<int[]> code, int opcode, int resultType, int... operands) {
            return emit(code, opcode, resultType, module.version >= SpirvModule.VERSION_1_4
                    ? operands : Arrays.copyOf(operands, operands.length - 1));
        }

        /**
         * Same layout as emit, with a single literal index as the last word.
         */
        int emitLiteral(List<int[]> code, int opcode, int resultType, int composite, int index) {
            int result = newId();
            code.add(make(opcode, resultType, result, composite, index));
            return result;
        }

        /**
         * Word layout: result type, result id, import set id, the instruction number within that
         * set, then the operands.
         */
        int emitExt(List<int[]> code, int resultType, int importId, int instruction, int... operands) {
            int result = newId();
            int[] words = new int[operands.length + 4];
            words[0] = resultType;
            words[1] = result;
            words[2] = importId;
            words[3] = instruction;
            System.arraycopy(operands, 0, words, 4, operands.length);
            code.add(make(12, words));
            return result;
        }

        /**
         * Finds the entry function by id, then its first label. Function-storage OpVariable
         * instructions must open the first block, so the code goes right after them. Refuses when
         * the function or the label cannot be found.
         */
        void injectEntryPrelude(List<int[]> code) throws Refused {
            int function = -1;
            for (int i = 0; i < module.insns.size(); i++) {
                int[] instruction = module.insns.get(i);
                if (opcode(instruction) == 54 && instruction[2] == entryPointId) {
                    function = i;
                    break;
                }
            }
            if (function < 0) {
                throw new Refused(stage + " entry-point function is missing");
            }
            int label = function + 1;
            while (label < module.insns.size() && opcode(module.insns.get(label)) != 248) {
                label++;
            }
            if (label >= module.insns.size()) {
                throw new Refused(stage + " entry block is missing");
            }
            int insertAt = label + 1;
            while (insertAt < module.insns.size()) {
                int[] instruction = module.insns.get(insertAt);
                if (opcode(instruction) != 59 || instruction[3] != 7) {
                    break;
                }
                insertAt++;
            }
            module.insns.addAll(insertAt, code);
        }

        int glslImport() throws Refused {
            for (int[] instruction : module.insns) {
                // string(instruction, 2) reads the import's literal name starting at word 2; the
                // first exact match wins.
                if (opcode(instruction) == 11 && string(instruction, 2).equals("GLSL.std.450")) {
                    return instruction[1];
                }
            }
            throw new Refused(stage + " module has no GLSL.std.450 import");
        }

        /**
         * Keeps only names that belong to a variable of the given storage class whose pointer
         * points exactly at expectedPointee. Other objects with the name are skipped, but two
         * matches are refused.
         */
        int namedVariable(String requestedName, int storageClass, int expectedPointee) throws Refused {
            int result = 0;
            for (var entry : names.entrySet()) {
                if (!entry.getValue().equals(requestedName)) {
                    continue;
                }
                int[] variable = definitions.get(entry.getKey());
                if (variable == null || opcode(variable) != 59 || variable[3] != storageClass) {
                    continue;
                }
                int[] pointer = definitions.get(variable[1]);
                if (pointer != null && opcode(pointer) == 32 && pointer[3] == expectedPointee) {
                    if (result != 0) {
                        throw new Refused(stage + " module has multiple " + requestedName + " inputs");
                    }
                    result = variable[2];
                }
            }
            if (result == 0) {
                throw new Refused(stage + " module lacks " + requestedName + " with the expected type");
            }
            return result;
        }

        /**
         * Returns the pointee type id of a variable. It throws if either definition is missing,
         * and applyOwnership reports that as an internal failure.
         */
        int pointeeType(int variableId) {
            int[] variable = definitions.get(variableId);
            return definitions.get(variable[1])[3];
        }

        /**
         * Requires the type to exist already and refuses otherwise; the first matching declaration
         * wins.
         */
        int scalarFloat() throws Refused {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 22 && instruction[2] == 32) {
                    return instruction[1];
                }
            }
            throw new Refused(stage + " module has no 32-bit float type");
        }

        int scalarInt(boolean signed) throws Refused {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 21 && instruction[2] == 32
                        && instruction[3] == (signed ? 1 : 0)) {
                    return instruction[1];
                }
            }
            throw new Refused(stage + " module has no 32-bit "
                    + (signed ? "signed" : "unsigned") + " integer type");
        }

        /**
         * Unlike scalarInt, this creates the 32-bit int type when the module lacks it.
         */
        int integerType(boolean signed) {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 21 && instruction[2] == 32
                        && instruction[3] == (signed ? 1 : 0)) {
                    return instruction[1];
                }
            }
            return type(21, 32, signed ? 1 : 0);
        }

        /**
         * OpTypeBool takes no operands, so any existing bool type matches.
         */
        int scalarBool() {
            return type(20);
        }

        int vector(int element, int count) throws Refused {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 23 && instruction[2] == element && instruction[3] == count) {
                    return instruction[1];
                }
            }
            throw new Refused(stage + " module lacks required vector type");
        }

        int pointer(int storageClass, int pointee) {
            return type(32, storageClass, pointee);
        }

        /**
         * Deduplicates declarations by matching the opcode and every word after the result id,
         * first in the module and then among pending declarations, and otherwise stages a new one.
         * Example: repeated pointer(1, uint) calls in the vertex adapter all share one pointer
         * type.
         */
        int type(int opcode, int... operands) {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) != opcode || instruction.length != operands.length + 2) {
                    continue;
                }
                boolean match = true;
                for (int i = 0; i < operands.length; i++) {
                    match &= instruction[i + 2] == operands[i];
                }
                if (match) {
                    return instruction[1];
                }
            }
            for (int[] instruction : declarations) {
                if (opcode(instruction) != opcode || instruction.length != operands.length + 2) {
                    continue;
                }
                boolean match = true;
                for (int i = 0; i < operands.length; i++) {
                    match &= instruction[i + 2] == operands[i];
                }
                if (match) {
                    return instruction[1];
                }
            }
            int id = newId();
            int[] instruction = new int[operands.length + 1];
            instruction[0] = id;
            System.arraycopy(operands, 0, instruction, 1, operands.length);
            declarations.add(make(opcode, instruction));
            return id;
        }

        /**
         * Always stages a new declaration, even when an identical one exists.
         */
        int freshType(int opcode, int... operands) {
            int id = newId();
            int[] instruction = new int[operands.length + 1];
            instruction[0] = id;
            System.arraycopy(operands, 0, instruction, 1, operands.length);
            declarations.add(make(opcode, instruction));
            return id;
        }

        /**
         * Matches a single-word OpConstant by type and raw bits, looking in the module first and
         * then in pending declarations, and stages a new constant only when neither has one.
         */
        int constant(int type, int bits) {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 43 && instruction.length == 4
                        && instruction[1] == type && instruction[3] == bits) {
                    return instruction[2];
                }
            }
            for (int[] instruction : declarations) {
                if (opcode(instruction) == 43 && instruction.length == 4
                        && instruction[1] == type && instruction[3] == bits) {
                    return instruction[2];
                }
            }
            int id = newId();
            declarations.add(make(43, type, id, bits));
            return id;
        }

        /**
         * Compares raw bits, so 0f and -0f become distinct constants.
         */
        int constant(int type, float value) {
            return constant(type, Float.floatToRawIntBits(value));
        }

        int variable(int pointerType, int storageClass) {
            int id = newId();
            declarations.add(make(59, pointerType, id, storageClass));
            return id;
        }

        int newId() {
            return module.newId();
        }

        boolean decorated(int id, int decoration) {
            for (int[] instruction : index.decorationsOf(id)) {
                if (instruction[2] == decoration) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the Offset (35) member decoration's value, or -1 when the member has none, which
         * fails the push-constant offset test.
         */
        int memberOffset(int structType, int member) {
            for (int[] instruction : index.memberDecorations.getOrDefault(structType, List.of())) {
                if (instruction[2] == member && instruction[3] == 35) {
                    return instruction[4];
                }
            }
            return -1;
        }

        /**
         * Returns the first literal of the decoration, or -1 when the id lacks it or the
         * decoration has no literal.
         */
        int decoration(int id, int decoration) {
            for (int[] instruction : index.decorationsOf(id)) {
                if (instruction[2] == decoration && instruction.length > 3) {
                    return instruction[3];
                }
            }
            return -1;
        }

        /**
         * Edits the literal in place in the instruction list; refuses when the id has no such
         * decoration with a value.
         */
        void setDecoration(int id, int decoration, int value) throws Refused {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 71 && instruction[1] == id && instruction[2] == decoration
                        && instruction.length > 3) {
                    instruction[3] = value;
                    return;
                }
            }
            throw new Refused(stage + " descriptor lacks decoration " + decoration);
        }

        /**
         * Ignores descriptor sets. An excepted variable of 0 excepts nothing, since 0 is never a
         * result id.
         */
        boolean bindingUsedByOther(int binding, int exceptedVariable) {
            if (binding < 0) {
                return false;
            }
            for (int[] instruction : index.decorations(33)) {
                if (instruction[3] == binding && instruction[1] != exceptedVariable) {
                    return true;
                }
            }
            return false;
        }

        Set<Integer> descriptorBindings() {
            Set<Integer> bindings = new HashSet<>();
            for (int[] instruction : index.decorations(33)) {
                bindings.add(instruction[3]);
            }
            return bindings;
        }

        /**
         * Expands each located variable of the storage class into its full location range.
         * Example: a mat3 at location 2 marks 2, 3 and 4.
         */
        Set<Integer> interfaceLocations(int storageClass) {
            Map<Integer, Integer> locations = index.locations;
            Set<Integer> used = new HashSet<>();
            for (int[] instruction : module.insns) {
                if (opcode(instruction) != 59 || instruction[3] != storageClass) {
                    continue;
                }
                Integer location = locations.get(instruction[2]);
                if (location != null) {
                    int[] pointer = definitions.get(instruction[1]);
                    // An unknown pointer type counts as one slot.
                    int size = pointer == null ? 1 : locationSlots(pointer[3], new HashSet<>());
                    for (int i = 0; i < size; i++) {
                        used.add(location + i);
                    }
                }
            }
            return used;
        }

        /**
         * Counts conservatively: cycles, unknown types and unhandled opcodes count 16; scalars and
         * vectors count 1; matrices count their columns. Arrays count length times element slots,
         * using length 16 when the length is not a plain constant, and structs count the sum of
         * their members, both capped at 256.
         */
        int locationSlots(int type, Set<Integer> visiting) {
            if (!visiting.add(type)) {
                return 16;
            }
            int[] definition = definitions.get(type);
            if (definition == null) {
                return 16;
            }
            return switch (opcode(definition)) {
                case 20, 21, 22, 23 -> 1;
                case 24 -> Math.max(1, definition[3]);
                case 28 -> {
                    int[] lengthDefinition = definitions.get(definition[3]);
                    int length = lengthDefinition != null && opcode(lengthDefinition) == 43
                            && lengthDefinition.length == 4 ? Math.max(1, lengthDefinition[3]) : 16;
                    yield Math.min(256, length * locationSlots(definition[2], new HashSet<>(visiting)));
                }
                case 30 -> {
                    int slots = 0;
                    for (int i = 2; i < definition.length; i++) {
                        slots = Math.min(256, slots + locationSlots(definition[i], new HashSet<>(visiting)));
                    }
                    yield Math.max(1, slots);
                }
                default -> 16;
            };
        }

        /**
         * Skips a capability already present; otherwise inserts it after the leading run of
         * capabilities and shifts the entry-point index when needed.
         */
        void addCapability(int capability) {
            for (int[] instruction : module.insns) {
                if (opcode(instruction) == 17 && instruction[1] == capability) {
                    return;
                }
            }
            int position = 0;
            while (position < module.insns.size() && opcode(module.insns.get(position)) == 17) {
                position++;
            }
            module.insns.add(position, make(17, capability));
            if (position <= entryPointIndex) {
                entryPointIndex++;
            }
        }

        /**
         * Names go before the first annotation or declaration, which keeps them after existing
         * debug instructions.
         */
        void addNames(int[]... instructions) {
            int position = firstAnnotationOrDeclaration();
            module.insns.addAll(position, Arrays.asList(instructions));
            if (position <= entryPointIndex) {
                entryPointIndex += instructions.length;
            }
        }

        /**
         * Decorations go just before the first type, constant or variable, which keeps them after
         * existing annotations.
         */
        void addDecorations(int[]... instructions) {
            int position = firstDeclaration();
            module.insns.addAll(position, Arrays.asList(instructions));
            if (position <= entryPointIndex) {
                entryPointIndex += instructions.length;
            }
        }

        void flushDeclarations() {
            if (declarations.isEmpty()) {
                return;
            }
            int position = firstFunction();
            module.insns.addAll(position, declarations);
            for (int[] instruction : declarations) {
                int id = resultIdLocal(instruction);
                if (id != 0) {
                    definitions.put(id, instruction);
                }
            }
            declarations.clear();
        }

        /**
         * Appends ids to the entry point's interface list, then rewrites the header word with the
         * new word count in the high 16 bits and opcode 15 (OpEntryPoint) in the low 16.
         */
        void addEntryInterfaces(int... ids) {
            int[] entry = module.insns.get(entryPointIndex);
            int[] extended = Arrays.copyOf(entry, entry.length + ids.length);
            System.arraycopy(ids, 0, extended, entry.length, ids.length);
            extended[0] = (extended.length << 16) | 15;
            module.insns.set(entryPointIndex, extended);
        }

        int firstAnnotationOrDeclaration() {
            for (int i = 0; i < module.insns.size(); i++) {
                int opcode = opcode(module.insns.get(i));
                if (opcode == 71 || opcode == 72 || isDeclaration(opcode)) {
                    return i;
                }
            }
            return firstFunction();
        }

        int firstDeclaration() {
            for (int i = 0; i < module.insns.size(); i++) {
                if (isDeclaration(opcode(module.insns.get(i)))) {
                    return i;
                }
            }
            return firstFunction();
        }

        int firstFunction() {
            for (int i = 0; i < module.insns.size(); i++) {
                if (opcode(module.insns.get(i)) == 54) {
                    return i;
                }
            }
            return module.insns.size();
        }

        /**
         * Covers type declarations (opcodes 19 to 33), OpConstantTrue, OpConstantFalse,
         * OpConstant, OpConstantComposite, OpConstantNull and OpVariable.
         */
        boolean isDeclaration(int opcode) {
            return (opcode >= 19 && opcode <= 33)
                    || opcode == 41 || opcode == 42 || opcode == 43 || opcode == 44
                    || opcode == 46 || opcode == 59;
        }

        /**
         * When the shared lookup reports no result (a negative value), image and sampled-image
         * types still count, with word 1 as their id; anything else yields 0.
         */
        int resultIdLocal(int[] instruction) {
            int result = SpirvModule.resultId(instruction);
            if (result >= 0) {
                return result;
            }
            return switch (opcode(instruction)) {
                case 25, 27 -> instruction[1];
                default -> 0;
            };
        }
    }

    /**
     * OpName and OpMemberName instructions whose string operand follows the target words.
     */
    private static int[] name(int target, String value) {
        return stringInstruction(5, new int[]{target}, value);
    }

    private static int[] memberName(int structType, int member, String value) {
        return stringInstruction(6, new int[]{structType, member}, value);
    }

    /**
     * Encodes the string as UTF-8 plus a NUL, four bytes per word with the lowest byte first,
     * zero-padded. Example: "control" is 7 bytes plus NUL, exactly 2 words, while CONTROL_BLOCK's
     * 17 characters need 18 bytes, so 5 words.
     */
    private static int[] stringInstruction(int opcode, int[] prefix, String value) {
        byte[] utf8 = (value + '\0').getBytes(StandardCharsets.UTF_8);
        int stringWords = (utf8.length + 3) / 4;
        int[] words = Arrays.copyOf(prefix, prefix.length + stringWords);
        for (int i = 0; i < utf8.length; i++) {
            words[prefix.length + i / 4] |= (utf8[i] & 0xFF) << (8 * (i % 4));
        }
        return make(opcode, words);
    }

    /**
     * Prevents instances; only the static entry point is used.
     */
    private BlockRefinement() {}
}

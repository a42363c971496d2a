/*
 * Tests the SPIR-V rewriting passes on small modules assembled word by word. op and module build
 * instructions and a little-endian binary with a SPIR-V header, and the reading helpers parse the
 * rewritten output through SpirvModule to check storage classes, decorations, entry-point
 * interfaces and the code of main. The cases cover UniformHoist moving a uniform-only vertex
 * output into the fragment stage, FarTerrainHoist reusing one hoist for both stages, the typed
 * refusals, ScreenCoverage removing a screen-noise discard, and BlockRefinement's ownership
 * rewrite.
 */
package dev.alrarex.render.vitrail.spirv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import dev.alrarex.render.vitrail.FarTerrainHoist;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SpirvPassesTest {

    /**
     * Opcode numbers from the SPIR-V specification, used both to build instructions and to
     * recognise them through SpirvModule.opcode.
     */
    private static final int NAME = 5, MEMBER_NAME = 6, EXT_INST_IMPORT = 11, EXT_INST = 12, MEMORY_MODEL = 14,
            ENTRY_POINT = 15, EXECUTION_MODE = 16, CAPABILITY = 17, TYPE_VOID = 19, TYPE_BOOL = 20, TYPE_INT = 21,
            TYPE_FLOAT = 22, TYPE_VECTOR = 23, TYPE_STRUCT = 30, TYPE_POINTER = 32, TYPE_FUNCTION = 33,
            CONSTANT = 43, CONSTANT_NULL = 46, FUNCTION = 54, FUNCTION_END = 56, VARIABLE = 59, LOAD = 61,
            STORE = 62, ACCESS_CHAIN = 65, DECORATE = 71, MEMBER_DECORATE = 72, COMPOSITE_EXTRACT = 81,
            IMAGE_FETCH = 95, F_DIV = 136, F_ORD_LESS_THAN = 184, SELECTION_MERGE = 247, LABEL = 248, BRANCH = 249,
            BRANCH_CONDITIONAL = 250, KILL = 252, RETURN = 253;
    /**
     * Decoration enumerants from the same specification.
     */
    private static final int BLOCK = 2, BUILT_IN = 11, LOCATION = 30, BINDING = 33, DESCRIPTOR_SET = 34,
            OFFSET = 35;
    /**
     * Storage classes; an OpVariable holds its storage class in word 3, which the assertions read
     * to see whether a variable became PRIVATE.
     */
    private static final int INPUT = 1, UNIFORM = 2, OUTPUT = 3, PRIVATE = 6, PUSH_CONSTANT = 9;
    private static final int VERTEX = 0, FRAGMENT = 4;
    /**
     * SPIR-V version words for 1.0 and 1.4, with the major version in bits 16 to 23 and the minor
     * in bits 8 to 15.
     */
    private static final int V10 = 0x10000, V14 = 0x10400;

    /**
     * Packs one instruction: an Integer is one word, an int[] adds each id in turn, and anything
     * else becomes a literal string.
     */
    private static int[] op(int opcode, Object... operands) {
        List<Integer> words = new ArrayList<>();
        for (Object operand : operands) {
            if (operand instanceof Integer word) words.add(word);
            else if (operand instanceof int[] ids) for (int id : ids) words.add(id);
            else {
                // The terminating zero byte is always added, so "vColor" takes 7 bytes and two
                // words, the top byte of the second left zero.
                byte[] text = (operand + "\0").getBytes(StandardCharsets.UTF_8);
                for (int at = 0; at < text.length; at += 4) {
                    int word = 0;
                    // Byte k of each group lands in bits 8k to 8k+7, so a string's first character
                    // sits in the lowest byte of its first word.
                    for (int k = 0; k < 4 && at + k < text.length; k++) word |= (text[at + k] & 0xff) << 8 * k;
                    words.add(word);
                }
            }
        }
        return SpirvModule.make(opcode, words.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * A part is either one instruction or an array of them, such as uniformBlockDeclarations, and
     * instructions keep the order given.
     */
    private static ByteBuffer module(int version, Object... parts) {
        List<int[]> insns = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof int[] insn) insns.add(insn);
            else insns.addAll(List.of((int[][]) part));
        }
        // Header words: magic, version, generator 0, an id bound of 100 that sits above every id
        // these modules use, and the reserved 0.
        int[] words = IntStream.concat(IntStream.of(SpirvModule.MAGIC, version, 0, 100, 0),
                insns.stream().flatMapToInt(IntStream::of)).toArray();
        ByteBuffer bytes = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int word : words) bytes.putInt(word);
        // flip sets the limit to the bytes written and the position to zero, so the passes read
        // the module from its start.
        return bytes.flip();
    }

    private static SpirvModule parse(byte[] bytes) {
        return SpirvModule.parse(ByteBuffer.wrap(bytes));
    }

    /**
     * definitions maps a result id to the instruction defining it, so for a variable word 1 is its
     * pointer type and word 3 its storage class.
     */
    private static int[] definition(SpirvModule module, int id) {
        return module.definitions().get(id);
    }

    /**
     * Finds the id that an OpName gives this name; throws when no id carries it.
     */
    private static int idNamed(SpirvModule module, String name) {
        return module.names().entrySet().stream().filter(e -> e.getValue().equals(name))
                .mapToInt(Map.Entry::getKey).findFirst().orElseThrow();
    }

    /**
     * Reads the literal of the first OpDecorate of this kind on id, or -1 when there is none.
     */
    private static int decoration(SpirvModule module, int id, int kind) {
        return module.insns.stream().filter(i -> SpirvModule.opcode(i) == DECORATE && i[1] == id && i[2] == kind)
                .mapToInt(i -> i[3]).findFirst().orElse(-1);
    }

    /**
     * Returns the interface ids of the first OpEntryPoint, the words after its name literal, which
     * begins at word 3.
     */
    private static List<Integer> interfaceOf(SpirvModule module) {
        int[] entry = module.insns.stream().filter(i -> SpirvModule.opcode(i) == ENTRY_POINT).findFirst().orElseThrow();
        return IntStream.range(3 + SpirvModule.stringWords(entry, 3), entry.length).mapToObj(w -> entry[w]).toList();
    }

    /**
     * Returns every instruction after the first OpLabel through the end of the module; each module
     * here has one function, so this is main's code.
     */
    private static List<int[]> entryBlock(SpirvModule module) {
        int label = IntStream.range(0, module.insns.size())
                .filter(i -> SpirvModule.opcode(module.insns.get(i)) == LABEL).findFirst().orElseThrow();
        return module.insns.subList(label + 1, module.insns.size());
    }

    // Ids shared by the hoist pair: a uniform block {vec4} at set 0, binding 0.
    private static final int VOID = 1, FN = 2, F32 = 3, VEC4 = 4, I32 = 5, C0 = 6, UBLOCK = 7, P_UBLOCK = 8,
            UBO = 9, P_UVEC4 = 10, MAIN = 13, ENTRY = 14;

    /**
     * Declarations both hoist stages share: the Block struct with its one vec4 member at offset 0,
     * the uniform variable at set 0 and binding 0, a signed int constant 0 to index that member,
     * and a uniform vec4 pointer for the access chain.
     */
    private static int[][] uniformBlockDeclarations() {
        return new int[][] {
                op(DECORATE, UBLOCK, BLOCK), op(MEMBER_DECORATE, UBLOCK, 0, OFFSET, 0),
                op(DECORATE, UBO, DESCRIPTOR_SET, 0), op(DECORATE, UBO, BINDING, 0),
                op(TYPE_VOID, VOID), op(TYPE_FUNCTION, FN, VOID), op(TYPE_FLOAT, F32, 32),
                op(TYPE_VECTOR, VEC4, F32, 4), op(TYPE_INT, I32, 32, 1), op(CONSTANT, I32, C0, 0),
                op(TYPE_STRUCT, UBLOCK, VEC4), op(TYPE_POINTER, P_UBLOCK, UNIFORM, UBLOCK),
                op(VARIABLE, P_UBLOCK, UBO, UNIFORM), op(TYPE_POINTER, P_UVEC4, UNIFORM, VEC4)};
    }

    /**
     * vColor has a different id in each stage, 12 in the vertex module and 18 in the fragment, so
     * each stage must be checked with its own id.
     */
    private static final int VERTEX_V_COLOR = 12, FRAGMENT_V_COLOR = 18;

    /** vColor = fromUniform ? ubo.member0 : attribute. */
    private static ByteBuffer hoistVertex(int version, boolean fromUniform) {
        // Stage-local ids fill the gaps the shared ids leave, keeping clear of 1 to 10, 13 and 14.
        int pOut = 11, vColor = VERTEX_V_COLOR, pIn = 17, attribute = 18, chain = 15, value = 16;
        // From SPIR-V 1.4 an entry point must list every global variable it uses, uniforms
        // included, so the uniform block is listed only for V14.
        int[] listed = version >= V14 ? new int[] {vColor, attribute, UBO} : new int[] {vColor, attribute};
        // The access chain is always emitted; fromUniform only picks whether the load reads
        // through it or from the attribute, so with false the chain goes unused and vColor depends
        // on an input.
        return module(version,
                op(CAPABILITY, 1), op(MEMORY_MODEL, 0, 1), op(ENTRY_POINT, VERTEX, MAIN, "main", listed),
                op(NAME, vColor, "vColor"), op(DECORATE, vColor, LOCATION, 0), op(DECORATE, attribute, LOCATION, 0),
                uniformBlockDeclarations(),
                op(TYPE_POINTER, pOut, OUTPUT, VEC4), op(VARIABLE, pOut, vColor, OUTPUT),
                op(TYPE_POINTER, pIn, INPUT, VEC4), op(VARIABLE, pIn, attribute, INPUT),
                op(FUNCTION, VOID, MAIN, 0, FN), op(LABEL, ENTRY),
                op(ACCESS_CHAIN, P_UVEC4, chain, UBO, C0), op(LOAD, VEC4, value, fromUniform ? chain : attribute),
                op(STORE, vColor, value), op(RETURN), op(FUNCTION_END));
    }

    private static ByteBuffer hoistFragment(int version) {
        // The fragment only copies vColor to its colour output, so after hoisting that read must
        // see the value the stage now computes itself.
        int pOut = 11, color = 12, pIn = 17, vColor = FRAGMENT_V_COLOR, read = 19;
        return module(version,
                op(CAPABILITY, 1), op(MEMORY_MODEL, 0, 1), op(ENTRY_POINT, FRAGMENT, MAIN, "main", vColor, color),
                op(EXECUTION_MODE, MAIN, 7),
                op(NAME, vColor, "vColor"), op(DECORATE, vColor, LOCATION, 0), op(DECORATE, color, LOCATION, 0),
                uniformBlockDeclarations(),
                op(TYPE_POINTER, pOut, OUTPUT, VEC4), op(VARIABLE, pOut, color, OUTPUT),
                op(TYPE_POINTER, pIn, INPUT, VEC4), op(VARIABLE, pIn, vColor, INPUT),
                op(FUNCTION, VOID, MAIN, 0, FN), op(LABEL, ENTRY),
                op(LOAD, VEC4, read, vColor), op(STORE, color, read), op(RETURN), op(FUNCTION_END));
    }

    @Test
    void uniformHoistMovesAUniformOnlyOutputIntoTheFragmentStage() throws Exception {
        // vColor depends only on the uniform, so it is the single output hoisted and the unread
        // list stays empty.
        UniformHoist.Result result = UniformHoist.apply(hoistVertex(V10, true), hoistFragment(V10));

        assertEquals(List.of("vColor"), result.hoisted());
        assertEquals(List.of(), result.unread());
        SpirvModule vertex = parse(result.vertex());
        // In the vertex stage vColor is demoted to Private and dropped from the interface, so it
        // no longer links to the fragment.
        assertEquals(PRIVATE, definition(vertex, VERTEX_V_COLOR)[3]);
        assertFalse(interfaceOf(vertex).contains(VERTEX_V_COLOR));

        SpirvModule fragment = parse(result.fragment());
        assertEquals(PRIVATE, definition(fragment, FRAGMENT_V_COLOR)[3]);
        // The fragment copy loses its location decoration along with its Input storage class.
        assertEquals(-1, decoration(fragment, FRAGMENT_V_COLOR, LOCATION));
        assertFalse(interfaceOf(fragment).contains(FRAGMENT_V_COLOR));
        List<int[]> code = entryBlock(fragment);
        // The uniform read is recomputed at the very start of main: access chain into member 0,
        // load, store to vColor, and only then the original load and store.
        assertArrayEquals(new int[] {ACCESS_CHAIN, LOAD, STORE, LOAD, STORE, RETURN},
                code.stream().limit(6).mapToInt(SpirvModule::opcode).toArray());
        int[] chain = code.get(0), load = code.get(1), store = code.get(2);
        // OpAccessChain words are result type, result id, base and then indices, so word 3 must be
        // the uniform block and word 4 the constant 0.
        assertEquals(List.of(UBO, C0), List.of(chain[3], chain[4]));
        // The load reads through the chain's result id, and the store writes that loaded id into
        // vColor.
        assertEquals(chain[2], load[3]);
        assertArrayEquals(new int[] {FRAGMENT_V_COLOR, load[2]}, new int[] {store[1], store[2]});
    }

    @Test
    void farTerrainHoistHoistsAPackDhTerrainPairOnceAndKeepsTheFragmentForItsOwnCall() throws Exception {
        Identifier shader = Identifier.fromNamespaceAndPath("vitrail", "dh_terrain");
        // The pipeline is built to match FarTerrainHoist.applies, which the next line confirms
        // before either stage is asked for.
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("vitrail", "pipeline/pack/1/dh_terrain"))
                .withVertexShader("dh_terrain").withFragmentShader(shader).build();
        assertTrue(FarTerrainHoist.applies(pipeline));

        // The vertex call supplies the vertex code and a way to compile the other stage, so it can
        // hoist the whole pair and keep the rewritten fragment.
        SpvModule vertex = FarTerrainHoist.stage(pipeline, ShaderType.VERTEX, shader.toString(),
                () -> stage(hoistVertex(V10, true)),
                other -> new FarTerrainHoist.CompiledStage(stage(hoistFragment(V10)), shader.toString()));
        // Both callbacks throw, so this call passes only by returning the fragment kept from the
        // vertex call.
        SpvModule fragment = FarTerrainHoist.stage(pipeline, ShaderType.FRAGMENT, shader.toString(),
                () -> { throw new AssertionError("the fragment stage was compiled again"); },
                other -> { throw new AssertionError("the vertex stage was compiled again"); });

        // Both stages show the demotion, which shows the fragment handed back is the hoisted one.
        assertEquals(PRIVATE, definition(SpirvModule.parse(vertex.spv()), VERTEX_V_COLOR)[3]);
        assertEquals(PRIVATE, definition(SpirvModule.parse(fragment.spv()), FRAGMENT_V_COLOR)[3]);
        vertex.close();
        fragment.close();
    }

    /** A compiled stage holding the given words. */
    private static SpvModule stage(ByteBuffer words) {
        // Returns the given buffer on every call; close does nothing.
        return new SpvModule() {
            @Override
            public ByteBuffer spv() {
                return words;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    void uniformHoistFromSpirv14KeepsTheDemotedInputListedAndListsTheUniformBlock() throws Exception {
        // Under 1.4 the demoted Private variable and the uniform block it now reads must both stay
        // in the fragment interface, unlike the 1.0 case where vColor leaves it.
        UniformHoist.Result result = UniformHoist.apply(hoistVertex(V14, true), hoistFragment(V14));

        SpirvModule fragment = parse(result.fragment());
        assertEquals(PRIVATE, definition(fragment, FRAGMENT_V_COLOR)[3]);
        assertTrue(interfaceOf(fragment).containsAll(List.of(FRAGMENT_V_COLOR, UBO)), interfaceOf(fragment).toString());
    }

    @Test
    void refusalsAreTypedAndRefusalTextNamesTheCauseFrame() {
        // With fromUniform false vColor comes from the attribute, so there is nothing to hoist and
        // apply throws Refused.
        UniformHoist.Refused unhoistable = assertThrows(UniformHoist.Refused.class,
                () -> UniformHoist.apply(hoistVertex(V10, false), hoistFragment(V10)));
        assertEquals("no vertex output depends only on uniforms", unhoistable.getMessage());
        // A refusal raised by the pass's own check is rendered as its bare message.
        assertEquals("no vertex output depends only on uniforms", RefusalText.of(unhoistable));

        UniformHoist.Refused malformed = assertThrows(UniformHoist.Refused.class,
                () -> UniformHoist.apply(ByteBuffer.allocate(8), hoistFragment(V10)));
        assertEquals("Not a SPIR-V module: 8 bytes", malformed.getMessage());
        // For this refusal the text adds the frame where it arose, so it names SpirvModule.parse.
        assertTrue(RefusalText.of(malformed).startsWith("Not a SPIR-V module: 8 bytes [at "
                + SpirvModule.class.getName() + ".parse("), RefusalText.of(malformed));
    }

    @Test
    void screenCoverageRemovesAKillDecidedByScreenNoiseAgainstDistance() throws Exception {
        // The vertex stage only passes its position input on to vPos, which feeds the fragment's
        // fragPos input at location 0.
        int aPos = 5, vPos = 6, vec3 = 3, pIn = 7, pOut = 8, read = 9;
        ByteBuffer vertex = module(V10,
                op(CAPABILITY, 1), op(MEMORY_MODEL, 0, 1), op(ENTRY_POINT, VERTEX, MAIN, "main", aPos, vPos),
                op(DECORATE, aPos, LOCATION, 0), op(DECORATE, vPos, LOCATION, 0),
                op(TYPE_VOID, VOID), op(TYPE_FUNCTION, FN, VOID), op(TYPE_FLOAT, 4, 32), op(TYPE_VECTOR, vec3, 4, 3),
                op(TYPE_POINTER, pIn, INPUT, vec3), op(VARIABLE, pIn, aPos, INPUT),
                op(TYPE_POINTER, pOut, OUTPUT, vec3), op(VARIABLE, pOut, vPos, OUTPUT),
                op(FUNCTION, VOID, MAIN, 0, FN), op(LABEL, ENTRY),
                op(LOAD, vec3, read, aPos), op(STORE, vPos, read), op(RETURN), op(FUNCTION_END));

        // Fragment ids start at 20, clear of the shared VOID, FN, MAIN and ENTRY ids.
        int glsl = 20, bool = 21, f32 = 22, fVec3 = 23, fVec4 = 24, i32 = 25, c0 = 26, f0 = 27, f1 = 28,
                block = 29, pBlock = 30, uniforms = 31, pFloat = 32, pInVec3 = 33, fragPos = 34, pInVec4 = 35,
                fragCoord = 36, pos = 40, length = 41, farPointer = 42, far = 43, ratio = 44, coverage = 45,
                coord = 46, x = 47, noise = 48, covered = 49, kill = 50, merge = 51;
        // The fragment derives coverage from fragPos and the far member of the uniform block,
        // noise from the x component of fragCoord, and discards in its own block when noise is
        // below coverage.
        ByteBuffer fragment = module(V10,
                op(CAPABILITY, 1), op(EXT_INST_IMPORT, glsl, "GLSL.std.450"), op(MEMORY_MODEL, 0, 1),
                op(ENTRY_POINT, FRAGMENT, MAIN, "main", fragPos, fragCoord), op(EXECUTION_MODE, MAIN, 7),
                op(MEMBER_NAME, block, 0, "far"),
                op(DECORATE, fragPos, LOCATION, 0), op(DECORATE, fragCoord, BUILT_IN, 15),
                op(DECORATE, block, BLOCK), op(MEMBER_DECORATE, block, 0, OFFSET, 0),
                op(DECORATE, uniforms, DESCRIPTOR_SET, 0), op(DECORATE, uniforms, BINDING, 0),
                op(TYPE_VOID, VOID), op(TYPE_FUNCTION, FN, VOID), op(TYPE_BOOL, bool), op(TYPE_FLOAT, f32, 32),
                op(TYPE_VECTOR, fVec3, f32, 3), op(TYPE_VECTOR, fVec4, f32, 4), op(TYPE_INT, i32, 32, 1),
                op(CONSTANT, i32, c0, 0), op(CONSTANT, f32, f0, 0), op(CONSTANT, f32, f1, Float.floatToIntBits(1f)),
                op(TYPE_STRUCT, block, f32), op(TYPE_POINTER, pBlock, UNIFORM, block),
                op(VARIABLE, pBlock, uniforms, UNIFORM), op(TYPE_POINTER, pFloat, UNIFORM, f32),
                op(TYPE_POINTER, pInVec3, INPUT, fVec3), op(VARIABLE, pInVec3, fragPos, INPUT),
                op(TYPE_POINTER, pInVec4, INPUT, fVec4), op(VARIABLE, pInVec4, fragCoord, INPUT),
                op(FUNCTION, VOID, MAIN, 0, FN), op(LABEL, ENTRY),
                op(LOAD, fVec3, pos, fragPos), op(EXT_INST, f32, length, glsl, 66, pos),
                op(ACCESS_CHAIN, pFloat, farPointer, uniforms, c0), op(LOAD, f32, far, farPointer),
                op(F_DIV, f32, ratio, length, far), op(EXT_INST, f32, coverage, glsl, 43, ratio, f0, f1),
                op(LOAD, fVec4, coord, fragCoord), op(COMPOSITE_EXTRACT, f32, x, coord, 0),
                op(EXT_INST, f32, noise, glsl, 10, x), op(F_ORD_LESS_THAN, bool, covered, noise, coverage),
                op(SELECTION_MERGE, merge, 0), op(BRANCH_CONDITIONAL, covered, kill, merge),
                op(LABEL, kill), op(KILL),
                op(LABEL, merge), op(RETURN), op(FUNCTION_END));

        ScreenCoverage.Result result = ScreenCoverage.apply(vertex, fragment, ScreenCoverage.Mode.LOD);

        assertEquals(new ScreenCoverage.Stats(ScreenCoverage.Mode.LOD, 1, 0, 1), result.stats());
        SpirvModule rewritten = parse(result.fragment());
        // No OpKill is left anywhere in the module.
        assertTrue(rewritten.insns.stream().noneMatch(i -> SpirvModule.opcode(i) == KILL));
        // The kill label survives, so the conditional branch that targets it stays valid.
        int killLabel = IntStream.range(0, rewritten.insns.size())
                .filter(i -> SpirvModule.opcode(rewritten.insns.get(i)) == LABEL && rewritten.insns.get(i)[1] == kill)
                .findFirst().orElseThrow();
        // Its block now ends in a plain OpBranch to the merge label; the first word packs the word
        // count 2 in the high half and the opcode in the low half, as SPIR-V encodes every
        // instruction.
        assertArrayEquals(new int[] {(2 << 16) | BRANCH, merge}, rewritten.insns.get(killLabel + 1));
    }

    @ParameterizedTest
    @ValueSource(ints = {V10, V14})
    void ownershipRewriteLinksTheAdapterStagesAndAddsTheOwnerOutput(int version) throws Exception {
        // The vertex stage declares the inputs a_Position as uvec2 and a_LightAndData as uvec4 and
        // a push-constant block of vec3, int and uint at offsets 0, 12 and 16; its main only
        // stores zero to vColor.
        int glsl = 1, f32 = 4, vec3 = 5, vec4 = 6, i32 = 7, u32 = 8, uvec2 = 9, uvec4 = 10, push = 11,
                pPush = 12, pushVar = 13, pInU2 = 14, aPos = 15, pInU4 = 16, aLight = 17, pOutV4 = 18,
                vColor = 19, zero = 20, main = 21, entry = 22;
        // From SPIR-V 1.4 the interface also lists the push constants the adapter reads.
        int[] listed = version >= V14 ? new int[] {aPos, aLight, vColor, pushVar} : new int[] {aPos, aLight, vColor};
        ByteBuffer vertex = module(version,
                op(CAPABILITY, 1), op(EXT_INST_IMPORT, glsl, "GLSL.std.450"), op(MEMORY_MODEL, 0, 1),
                op(ENTRY_POINT, VERTEX, main, "main", listed),
                op(NAME, aPos, "a_Position"), op(NAME, aLight, "a_LightAndData"),
                op(DECORATE, aPos, LOCATION, 0), op(DECORATE, aLight, LOCATION, 1), op(DECORATE, vColor, LOCATION, 0),
                op(DECORATE, push, BLOCK), op(MEMBER_DECORATE, push, 0, OFFSET, 0),
                op(MEMBER_DECORATE, push, 1, OFFSET, 12), op(MEMBER_DECORATE, push, 2, OFFSET, 16),
                op(TYPE_VOID, 2), op(TYPE_FUNCTION, 3, 2), op(TYPE_FLOAT, f32, 32), op(TYPE_VECTOR, vec3, f32, 3),
                op(TYPE_VECTOR, vec4, f32, 4), op(TYPE_INT, i32, 32, 1), op(TYPE_INT, u32, 32, 0),
                op(TYPE_VECTOR, uvec2, u32, 2), op(TYPE_VECTOR, uvec4, u32, 4),
                op(TYPE_STRUCT, push, vec3, i32, u32), op(TYPE_POINTER, pPush, PUSH_CONSTANT, push),
                op(VARIABLE, pPush, pushVar, PUSH_CONSTANT),
                op(TYPE_POINTER, pInU2, INPUT, uvec2), op(VARIABLE, pInU2, aPos, INPUT),
                op(TYPE_POINTER, pInU4, INPUT, uvec4), op(VARIABLE, pInU4, aLight, INPUT),
                op(TYPE_POINTER, pOutV4, OUTPUT, vec4), op(VARIABLE, pOutV4, vColor, OUTPUT),
                op(CONSTANT_NULL, vec4, zero),
                op(FUNCTION, 2, main, 0, 3), op(LABEL, entry), op(STORE, vColor, zero), op(RETURN), op(FUNCTION_END));
        // The fragment stage only copies its input colour to its output at location 0.
        int pInV4 = 15, inColor = 16, pOut = 17, color = 18, read = 19;
        ByteBuffer fragment = module(version,
                op(CAPABILITY, 1), op(EXT_INST_IMPORT, glsl, "GLSL.std.450"), op(MEMORY_MODEL, 0, 1),
                op(ENTRY_POINT, FRAGMENT, main, "main", inColor, color), op(EXECUTION_MODE, main, 7),
                op(DECORATE, inColor, LOCATION, 0), op(DECORATE, color, LOCATION, 0),
                op(TYPE_VOID, 2), op(TYPE_FUNCTION, 3, 2), op(TYPE_FLOAT, f32, 32), op(TYPE_VECTOR, vec4, f32, 4),
                op(TYPE_POINTER, pInV4, INPUT, vec4), op(VARIABLE, pInV4, inColor, INPUT),
                op(TYPE_POINTER, pOut, OUTPUT, vec4), op(VARIABLE, pOut, color, OUTPUT),
                op(FUNCTION, 2, main, 0, 3), op(LABEL, entry), op(LOAD, vec4, read, inColor), op(STORE, color, read),
                op(RETURN), op(FUNCTION_END));

        BlockRefinement.Result result = BlockRefinement.applyOwnership(vertex, fragment, 1);

        SpirvModule v = parse(result.vertex()), f = parse(result.fragment());
        // Each linked pair is a vertex output and a fragment input of the same name and location,
        // 1 for alrarex_LocalPosition and 2 for alrarex_ProgressDirection, both listed in their
        // entry points.
        for (var linked : Map.of("alrarex_LocalPosition", 1, "alrarex_ProgressDirection", 2).entrySet()) {
            int out = idNamed(v, linked.getKey()), in = idNamed(f, linked.getKey());
            assertEquals(List.of(OUTPUT, INPUT), List.of(definition(v, out)[3], definition(f, in)[3]));
            assertEquals(List.of(linked.getValue(), linked.getValue()),
                    List.of(decoration(v, out, LOCATION), decoration(f, in, LOCATION)));
            assertTrue(interfaceOf(v).contains(out) && interfaceOf(f).contains(in), linked.getKey());
        }
        // The fragment gains an output named GEOMETRY_OWNER at location 1, beside the colour
        // output at 0.
        int owner = idNamed(f, BlockRefinement.GEOMETRY_OWNER);
        assertEquals(OUTPUT, definition(f, owner)[3]);
        assertEquals(1, decoration(f, owner, LOCATION));
        assertTrue(interfaceOf(f).contains(owner));
        // Follows the variable to its pointer type (word 1) and the pointer to its pointee (word
        // 3), which must be a 32-bit integer with signedness 0, that is unsigned.
        int[] ownerType = definition(f, definition(f, definition(f, owner)[1])[3]);
        assertArrayEquals(new int[] {TYPE_INT, 32, 0}, new int[] {SpirvModule.opcode(ownerType), ownerType[2], ownerType[3]});
        // main must write the owner value.
        assertTrue(entryBlock(f).stream().anyMatch(i -> SpirvModule.opcode(i) == STORE && i[1] == owner));
        // The two section-buffer fetches carry the SignExtend image operand only from SPIR-V 1.4 on.
        List<Integer> operands = version >= V14 ? List.of(0x1000) : List.of();
        // OpImageFetch words from 5 on are the optional image operands; exactly two fetches are
        // expected, each carrying the same list.
        assertEquals(List.of(operands, operands), v.insns.stream().filter(i -> SpirvModule.opcode(i) == IMAGE_FETCH)
                .map(i -> IntStream.range(5, i.length).mapToObj(w -> i[w]).toList()).toList());
    }
}

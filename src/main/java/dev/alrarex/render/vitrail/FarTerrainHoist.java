package dev.alrarex.render.vitrail;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import dev.alrarex.VoxelClient;
import dev.alrarex.render.vitrail.spirv.RefusalText;
import dev.alrarex.render.vitrail.spirv.UniformHoist;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * Runs the {@link UniformHoist} pass over the vertex and fragment stages of Vitrail's far terrain pipelines.
 */
public final class FarTerrainHoist {

    /**
     * Any value other than "false", in any case, keeps the hoist on.
     */
    static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("alrarex.vitrailHoist", "true"));
    /** Program names, the last path segment under {@code pipeline/pack/}, that the hoist applies to. */
    private static final Set<String> PROGRAMS = Set.of("dh_terrain", "dh_water");

    /**
     * An empty value means nothing is dumped.
     */
    private static final String DUMP =
            System.getProperty("alrarex.vitrailHoistDump", "");

    /**
     * Kept partners are per thread. A kept stage is found only by the partner's call on the same
     * thread, and dropPartners clears only the calling thread's.
     */
    private static final ThreadLocal<PartnerModules<RenderPipeline, ShaderType, SpvModule>> PARTNERS =
            ThreadLocal.withInitial(() -> new PartnerModules<>(SpvModule::close, () -> new EnumMap<>(ShaderType.class)));

    /**
     * Keyed by program label plus message, so each message is logged once per program for the
     * process, across packs and threads.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /** Looked up by reflection on first use. */
    private static volatile Method narrow;
    /**
     * Remembers a failed lookup so later calls fail at once without searching again.
     */
    private static volatile boolean narrowMissing;

    private FarTerrainHoist() {
    }

    /** Whether the pipeline being compiled is one of the far terrain programs. */
    public static boolean applies(RenderPipeline pipeline) {
        if (!ENABLED) {
            return false;
        }
        Identifier location = pipeline.getLocation();
        String namespace = location.getNamespace();
        String path = location.getPath();
        // the namespace is "vitrail" or starts with "vitrail_"
        if (!(namespace.equals("vitrail") || namespace.startsWith("vitrail_"))
                || !path.startsWith("pipeline/pack/")) {
            return false;
        }
        return PROGRAMS.contains(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Compiles one stage and hoists the pair when its partner can be compiled too.
     *
     * <p>The first stage to arrive compiles its partner through the callback; both are hoisted, or left
     * exactly as they were, and the partner's module is kept for the partner's own call. When the pipeline
     * has no partner stage or it cannot be compiled, the module is returned unhoisted and nothing is kept.
     * {@link #dropPartners} frees a kept module that is never collected.
     *
     * <p>Every path returns a usable stage: an unhoisted stage is correct, a half hoisted pair is not.
     */
    public static SpvModule stage(
            RenderPipeline pipeline,
            ShaderType type,
            String name,
            Compile thisStage,
            Function<ShaderType, CompiledStage> otherStage)
            throws Exception {
        PackEpoch.observePipeline(pipeline.getLocation().getPath());
        PartnerModules<RenderPipeline, ShaderType, SpvModule> partners = PARTNERS.get();

        // The partner's call already hoisted this stage, so it is returned without compiling
        // again.
        SpvModule kept = partners.take(pipeline, type);
        if (kept != null) {
            return kept;
        }
        SpvModule mine = thisStage.run();
        ShaderType otherType = type == ShaderType.VERTEX ? ShaderType.FRAGMENT : ShaderType.VERTEX;
        // A single-stage pipeline has nothing to hoist against.
        if (!pipeline.getShaders().containsKey(otherType)) {
            return mine;
        }

        CompiledStage other;
        try {
            other = otherStage.apply(otherType);
        } catch (RuntimeException | Error error) {
            once(pipeline, "partner compile failed, left as is: " + error);
            return mine;
        }
        if (other == null || other.module() == null) {
            return mine;
        }

        SpvModule vertex = type == ShaderType.VERTEX ? mine : other.module();
        SpvModule fragment = type == ShaderType.VERTEX ? other.module() : mine;
        String vertexName = type == ShaderType.VERTEX ? name : other.name();
        String fragmentName = type == ShaderType.VERTEX ? other.name() : name;

        SpvModule newVertex = null;
        SpvModule newFragment = null;
        if (!DUMP.isEmpty()) {
            dump(pipeline, vertex, fragment);
        }
        try {
            UniformHoist.Result result =
                    UniformHoist.apply(vertex.spv().duplicate(), fragment.spv().duplicate());
            // Both new modules are built before either original is closed. If the second fails,
            // the catch below frees the first and the originals remain.
            newVertex = module(result.vertex(), ShaderType.VERTEX, vertexName);
            newFragment = module(result.fragment(), ShaderType.FRAGMENT, fragmentName);
            once(pipeline, "recomputes " + result.hoisted() + " per fragment"
                    + (result.unread().isEmpty() ? "" : ", drops unread " + result.unread()));
            vertex.close();
            fragment.close();
            vertex = newVertex;
            fragment = newFragment;
        } catch (UniformHoist.Refused refused) {
            once(pipeline, "left as is: " + RefusalText.of(refused));
            if (refused.getCause() != null) {
                VoxelClient.LOGGER.debug("Far-terrain hoist refusal of {}",
                        pipeline.getLocation(), refused);
            }
        } catch (RuntimeException | LinkageError error) {
            if (newVertex != null) {
                newVertex.close();
            }
            if (newFragment != null) {
                newFragment.close();
            }
            // a failed hoist leaves the original pair in place
            VoxelClient.LOGGER.warn("Far-terrain hoist failed for {}; the pipeline keeps its modules", pipeline.getLocation(), error);
        }

        // Whichever pair survived, hoisted or original, stays matched: this stage returns its half
        // and keeps the other for the partner's call.
        partners.keep(pipeline, otherType, type == ShaderType.VERTEX ? fragment : vertex);
        return type == ShaderType.VERTEX ? vertex : fragment;
    }

    /**
     * Frees whichever partner module is kept for a pipeline whose other stage is never compiled.
     */
    public static void dropPartners(RenderPipeline pipeline) {
        PARTNERS.get().discard(pipeline);
    }

    /** Compiles this stage. */
    public interface Compile {
        SpvModule run() throws Exception;
    }

    /** What the partner callback yields: the other stage's module and its name. */
    public record CompiledStage(SpvModule module, String name) {
    }

    /** Wraps hoisted SPIR-V in a module and passes it through Vitrail's {@code SamplerReach.narrow}. */
    private static SpvModule module(byte[] spv, ShaderType type, String name) {
        // Looked up before allocating, so a missing method leaves no native memory behind.
        Method link = narrowMethod();
        ByteBuffer view = MemoryUtil.memAlloc(spv.length);
        view.put(spv).flip();
        SPIRVModule module = new SPIRVModule(view, type);
        try {
            // A duplicate leaves the module's own buffer position untouched. An exception inside
            // narrow arrives as InvocationTargetException, caught below, and the resulting
            // IllegalStateException sends stage down its failure path, keeping the original pair.
            link.invoke(null, name.replace('/', '_').replace(':', '_'), view.duplicate(), module);
            return module;
        } catch (ReflectiveOperationException error) {
            module.close();
            throw new IllegalStateException("Vitrail's SamplerReach.narrow failed", error);
        }
    }

    private static Method narrowMethod() {
        Method found = narrow;
        if (found != null) {
            return found;
        }
        if (narrowMissing) {
            throw new IllegalStateException("Vitrail's SamplerReach.narrow is not available");
        }
        try {
            found = Class.forName("dev.vitrail.render.SamplerReach")
                    .getMethod("narrow", String.class, ByteBuffer.class, Object.class);
            narrow = found;
            return found;
        } catch (ReflectiveOperationException error) {
            narrowMissing = true;
            throw new IllegalStateException("Vitrail's SamplerReach.narrow is not available", error);
        }
    }

    /** Writes the pair's SPIR-V, before hoisting, to the dump directory. */
    private static void dump(RenderPipeline pipeline, SpvModule vertex, SpvModule fragment) {
        try {
            Path directory = Path.of(DUMP);
            Files.createDirectories(directory);
            // Characters other than letters, digits, '_', '.' and '-' become '_', so the file name
            // stays flat.
            String stem = pipeline.getLocation().getPath().replaceAll("[^A-Za-z0-9_.-]", "_");
            for (var entry : Map.of(".vert.spv", vertex, ".frag.spv", fragment).entrySet()) {
                ByteBuffer spv = entry.getValue().spv().duplicate();
                byte[] bytes = new byte[spv.remaining()];
                spv.get(bytes);
                Files.write(directory.resolve(stem + entry.getKey()), bytes);
            }
        } catch (IOException error) {
            // A failed dump is only logged, and the hoist goes ahead.
            VoxelClient.LOGGER.warn("Far-terrain hoist dump failed", error);
        }
    }

    private static void once(RenderPipeline pipeline, String what) {
        String path = pipeline.getLocation().getPath();
        // "pipeline/pack/<pack>/dh_terrain" -> "dh_terrain"
        String label = path.substring(path.indexOf('/', "pipeline/pack/".length()) + 1);
        if (LOGGED.add(label + what)) {
            VoxelClient.LOGGER.info("Far-terrain hoist, {}: {}", label, what);
        }
    }
}

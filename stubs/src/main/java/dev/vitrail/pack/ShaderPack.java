// Stand-in for Vitrail's loaded shader pack: read from <gameDir>/shaderpacks/<name>, a folder or a zip. Each program's
// stage files (shaders/<program>.vsh and .fsh) are read through ShaderPackSource, their #include lines resolved, and
// made compilable for Vulkan: the compatibility names the pack uses become the engine's own declarations. Its
// pipelines, named pipeline/pack/<load>/..., are compiled when it is loaded: the terrain programs through
// TerrainDraw.prepare, the distant-terrain programs after them.
package dev.vitrail.pack;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;

import dev.vitrail.pack.source.ShaderPackSource;
import dev.vitrail.render.ColorTargets;
import dev.vitrail.render.GeometryProgram;
import dev.vitrail.render.TerrainDraw;
import dev.vitrail.render.TerrainProgram;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

public final class ShaderPack implements ShaderSource {
    private static final Pattern INCLUDE = Pattern.compile("#include\\s+\"/?([^\"]+)\"");
    private static final Pattern FRAG_DATA = Pattern.compile("gl_FragData\\[(\\d)]");
    /** The compatibility names a pack may use, and what the engine declares for them. */
    private static final Map<String, String> COMPAT = Map.of(
            "gl_ModelViewMatrix", "of_ModelViewMatrix",
            "gl_Vertex", "vec4(vitrail_Position, 1.0)",
            "gl_Color", "vitrail_Color",
            "gl_Normal", "vitrail_Normal");
    private static final String INPUTS = "in vec3 vitrail_Position;\nin vec4 vitrail_Color;\nin vec3 vitrail_Normal;\n";
    /** The same for terrain drawn through Sodium, from its compact vertex format and its region's push constants. */
    private static final Map<String, String> SODIUM_COMPAT = Map.of(
            "gl_ModelViewMatrix", "of_ModelViewMatrix",
            "gl_Vertex", "vec4(u_RegionOffset + vec3(a_Position.x & 0xFFFFu, a_Position.x >> 16u, a_Position.y & 0xFFFFu)"
                    + " / 64.0, 1.0)",
            "gl_Color", "a_Color",
            "gl_Normal", "vec3(0.0, 1.0, 0.0)");
    private static final String SODIUM_INPUTS = "layout(push_constant) uniform ChunkData {\n    vec3 u_RegionOffset;\n"
            + "    int u_CurrentTime;\n    uint u_RegionId;\n};\nin uvec2 a_Position;\nin vec4 a_Color;\nin uvec2 a_TexCoord;\n"
            + "in uvec4 a_LightAndData;\n";
    private static final String TERRAIN = "gbuffers_terrain";
    private static final String WATER = "gbuffers_water";

    private final String load;
    private final Map<String, String> stages = new HashMap<>();
    private final ColorTargets targets = new ColorTargets();
    private final Map<TerrainDraw.Pass, RenderPipeline> terrain = new EnumMap<>(TerrainDraw.Pass.class);
    private GeometryProgram geometry;

    private ShaderPack(String load) {
        this.load = load;
    }

    /** Reads the pack and compiles its programs on the game's device; the load's number names its pipelines. */
    public static ShaderPack load(Path pack, int number) throws IOException {
        ShaderPack loaded = new ShaderPack(Integer.toString(number));
        if (Files.isDirectory(pack)) {
            loaded.read(pack.resolve("shaders"));
        } else {
            try (FileSystem zip = FileSystems.newFileSystem(pack)) {
                loaded.read(zip.getPath("/shaders"));
            }
        }
        loaded.compile(RenderSystem.getDevice());
        return loaded;
    }

    private void read(Path shaders) throws IOException {
        boolean sodium = FabricLoader.getInstance().isModLoaded("sodium");
        for (String program : new String[] {TERRAIN, WATER, "dh_terrain", "dh_water"}) {
            boolean sodiumFormat = sodium && !program.startsWith("dh_");
            stages.put(program + ".vsh", vulkan(expand(shaders, shaders.resolve(program + ".vsh")), true, sodiumFormat));
            stages.put(program + ".fsh", vulkan(expand(shaders, shaders.resolve(program + ".fsh")), false, sodiumFormat));
        }
    }

    /** The file's lines, each included file's in place of its #include line. */
    private static String expand(Path shaders, Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : new ShaderPackSource().readLines(file)) {
            Matcher include = INCLUDE.matcher(line.trim());
            text.append(include.matches() ? expand(shaders, shaders.resolve(include.group(1))) : line + "\n");
        }
        return text.toString();
    }

    /**
     * After the #version line: the engine's model-view uniform (in both stages, so that their default uniform blocks
     * match), the vertex inputs (Sodium's for terrain it draws), and one output per gl_FragData index; the
     * compatibility names are replaced.
     */
    private static String vulkan(String text, boolean vertex, boolean sodium) {
        int body = text.indexOf('\n', text.indexOf("#version")) + 1;
        StringBuilder declared = new StringBuilder(text.substring(0, body)).append("uniform mat4 of_ModelViewMatrix;\n");
        TreeSet<String> outputs = new TreeSet<>();
        if (vertex) {
            declared.append(sodium ? SODIUM_INPUTS : INPUTS);
        } else {
            Matcher data = FRAG_DATA.matcher(text);
            while (data.find()) outputs.add(data.group(1));
        }
        for (String index : outputs) {
            declared.append("layout(location = ").append(index).append(") out vec4 vitrail_FragData").append(index).append(";\n");
        }
        String rest = FRAG_DATA.matcher(text.substring(body)).replaceAll("vitrail_FragData$1");
        for (Map.Entry<String, String> name : (sodium ? SODIUM_COMPAT : COMPAT).entrySet()) {
            rest = rest.replaceAll("\\b" + name.getKey() + "\\b", Matcher.quoteReplacement(name.getValue()));
        }
        return declared.append(rest).toString();
    }

    private void compile(GpuDevice device) {
        String namespace = FabricLoader.getInstance().isModLoaded("sodium") ? "vitrail_sodium" : "vitrail";
        Map<TerrainDraw.Pass, TerrainProgram> programs = new EnumMap<>(TerrainDraw.Pass.class);
        for (TerrainDraw.Pass pass : TerrainDraw.Pass.values()) {
            boolean translucent = pass == TerrainDraw.Pass.TRANSLUCENT;
            RenderPipeline.Builder builder = builder(namespace, pass.name().toLowerCase(Locale.ROOT) + "/"
                    + (translucent ? WATER : TERRAIN), translucent ? WATER : TERRAIN, !translucent, translucent);
            // Vitrail's coverage target follows the opaque terrain's colour; the translucent terrain reads it.
            if (translucent) {
                builder.withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("colortex1", UniformType.COMBINED_IMAGE_SAMPLER).build());
            } else {
                builder.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 15));
            }
            terrain.put(pass, builder.build());
            programs.put(pass, new TerrainProgram(terrain.get(pass), this));
        }
        geometry = new GeometryProgram(terrain.get(TerrainDraw.Pass.SOLID), targets);
        boolean compiled = new TerrainDraw(programs).prepare(device);
        for (String program : new String[] {"dh_terrain", "dh_water"}) {
            boolean water = program.equals("dh_water");
            compiled &= new TerrainProgram(builder("vitrail", program, program, !water, water).build(), this).compile(device);
        }
        if (!compiled) throw new IllegalStateException("Shader pack " + load + ": a program did not compile (see the log)");
    }

    private RenderPipeline.Builder builder(String namespace, String path, String program, boolean writesDepth,
            boolean blends) {
        Identifier shaders = Identifier.fromNamespaceAndPath("vitrail", "pack/" + load + "/" + program);
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath(namespace, "pipeline/pack/" + load + "/" + path))
                .withVertexShader(shaders)
                .withFragmentShader(shaders)
                .withColorTargetState(new ColorTargetState(
                        blends ? Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA) : Optional.empty(),
                        GpuFormat.RGBA8_UNORM, 15))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, writesDepth));
    }

    /** A stage of one of this pack's programs (vitrail:pack/<load>/<program>), or null. */
    @Override
    public String get(Identifier id, ShaderType type) {
        String program = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
        return stages.get(program + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
    }

    public RenderPipeline pipeline(TerrainDraw.Pass pass) {
        return terrain.get(pass);
    }

    public GeometryProgram geometry() {
        return geometry;
    }

    public ColorTargets targets() {
        return targets;
    }
}

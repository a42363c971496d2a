/*
 * Declares, for each of the six pack-refinement mixins, its vitrail target class and the fields,
 * methods and call sites it needs, as HookSpec lists a HookPlugin can check against untransformed
 * class bytes. UNSUPPORTED is null, so MixinHooks judges this feature by what was refused or
 * applied.
 */
package dev.alrarex.hooks;

import java.util.List;

/**
 * The prerequisites of the pack-refinement hooks in vitrail's classes.
 */
public final class PackRefinementSpecs {

    /** Why pack refinement is unsupported, or {@code null} when it is supported. */
    public static final String UNSUPPORTED = null;

    /**
     * Targets are dotted binary names, while Call owners below use ASM's slash-separated internal
     * names.
     */
    private static final String VITRAIL = "dev.vitrail.";

    /**
     * Each constant is a whole L...; component, so placing them between parentheses builds a
     * method descriptor that descriptorFits can split.
     */
    private static final String GPU_DEVICE = "Lcom/mojang/renderpearl/api/device/GpuDevice;";

    private static final String TEXTURE_VIEW = "Lcom/mojang/renderpearl/api/textures/GpuTextureView;";

    private static final String RENDER_PIPELINE = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;";

    private static final String RENDER_PASS = "Lcom/mojang/renderpearl/api/commands/RenderPass;";

    /**
     * Two specs share TerrainDraw, which evaluate loads once via its cache. In the record method,
     * ANY_REFERENCE lets any object or array type fit the third parameter, but not a primitive.
     */
    public static final List<HookSpec> SPECS = List.of(
            HookSpec.of("TerrainCoveragePrerequisiteMixin", VITRAIL + "render.TerrainDraw",
                    new HookSpec.Field("programs", "Ljava/util/Map;"),
                    new HookSpec.Call("prepare", "dev/vitrail/render/TerrainProgram", "compile",
                            "(" + GPU_DEVICE + ")Z")),
            HookSpec.of("SurfaceOpaqueDrawMixin", VITRAIL + "render.TerrainDraw",
                    new HookSpec.Field("shadowing", "Z"),
                    new HookSpec.Method("bind", "(" + RENDER_PASS + RENDER_PIPELINE + ")V")),
            HookSpec.of("SurfaceCoverageMixin", VITRAIL + "render.ColorTargets",
                    new HookSpec.Method("coverage", "()" + TEXTURE_VIEW)),
            HookSpec.of("SurfaceDescriptorMixin", VITRAIL + "render.GeometryProgram",
                    new HookSpec.Field("pipeline", RENDER_PIPELINE),
                    new HookSpec.Method("descriptor", "(" + TEXTURE_VIEW + TEXTURE_VIEW
                            + ")Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;")),
            HookSpec.of("SurfaceFarDepthMixin", VITRAIL + "render.DistantDraw",
                    new HookSpec.Field("depthView", TEXTURE_VIEW),
                    new HookSpec.Method("record", "(" + GPU_DEVICE + "Lnet/minecraft/client/Minecraft;"
                            + HookSpec.ANY_REFERENCE + "Ljava/util/List;)Z")),
            HookSpec.of("SurfaceResolveStageMixin", VITRAIL + "platform.EngineStages",
                    new HookSpec.Method("afterOpaqueBlocks", "()V")));

    private PackRefinementSpecs() {
    }
}

/*
 * Lists the Sodium targets the refinement mixins attach to, as one immutable list of HookSpec
 * entries. Each entry names a mixin and a target class, then the methods or calls it needs,
 * written as JVM names and descriptors. Class names in descriptors use slashes, so the Sodium
 * package prefix is kept in both dotted and slash forms.
 */
package dev.alrarex.hooks;

import java.util.List;

/**
 * The Sodium methods and calls the refinement hooks attach to, one {@link HookSpec} per mixin.
 */
public final class SodiumRefinementSpecs {
    public static final String UNSUPPORTED = null;

    /**
     * Package prefix of the Sodium client classes in dotted form, the base for the slash form
     * below.
     */
    private static final String SODIUM = "net.caffeinemc.mods.sodium.client.";

    /**
     * Descriptors name classes with slashes, so this yields "net/caffeinemc/mods/sodium/client/",
     * making the getOrAcquireId descriptor
     * "(Lnet/caffeinemc/mods/sodium/client/render/chunk/IntPool;)I".
     */
    private static final String SODIUM_SLASH = SODIUM
            .replace('.', '/');

    /**
     * Call entries give a target method (render for both DefaultChunkRenderer specs), then an
     * owner class, method name and descriptor. Method entries give a name and descriptor only.
     * List.of makes the list unmodifiable.
     */
    public static final List<HookSpec> SPECS = List.of(
            HookSpec.of("SodiumRefinementMixin",
                    "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer",
                    new HookSpec.Call("render",
                            "com/mojang/renderpearl/api/commands/RenderPass", "setUniform",
                            "(Ljava/lang/String;Lcom/mojang/renderpearl/api/buffers/GpuBuffer;)V")),
            HookSpec.of("SodiumSurfacePipelineMixin",
                    "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer",
                    new HookSpec.Call("render",
                            "com/mojang/blaze3d/systems/RenderSystem", "getCompiledPipeline",
                            "(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)" +
                                    "Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;")),
            HookSpec.of("SodiumRefinementRegionMixin",
                    "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion",
                    new HookSpec.Method("getOrAcquireId",
                            "(L" + SODIUM_SLASH + "render/chunk/IntPool;)I"),
                    new HookSpec.Method("getOriginX", "()I"),
                    new HookSpec.Method("getOriginZ", "()I")),
            HookSpec.of("SodiumRefinementTimesMixin",
                    "net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager",
                    new HookSpec.Method("writeMeshTimes", "(III)V"),
                    new HookSpec.Method("clearRegionTimes", "(I)V"),
                    new HookSpec.Method("getSectionTimeInfo",
                            "()Lcom/mojang/renderpearl/api/buffers/GpuBuffer;"),
                    new HookSpec.Method("delete", "()V")),
            // Sodium's own per-group draw of chunk sections.
            HookSpec.of("SodiumSurfaceGroupMixin",
                    "net.caffeinemc.mods.sodium.client.util.SodiumChunkSection",
                    new HookSpec.Method("renderGroup",
                            "(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;" +
                                    "Lcom/mojang/renderpearl/api/commands/RenderPass;" +
                                    "Lcom/mojang/renderpearl/api/textures/GpuSampler;" +
                                    "Lcom/mojang/renderpearl/api/textures/GpuTextureView;" +
                                    "Z)V")));

    /**
     * Holds constants only, so instances cannot be created.
     */
    private SodiumRefinementSpecs() {}
}

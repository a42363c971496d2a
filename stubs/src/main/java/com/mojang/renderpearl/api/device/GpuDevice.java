// Stand-in for RenderPearl's GpuDevice: makes textures, views, buffers, query pools and compiled pipelines; holds one command encoder.
// On a Vulkan device (MoltenVK's on macOS) its textures are VulkanGpuTextures and its encoder a VulkanCommandEncoder.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info;
    private final ShaderSource shaders;
    private final PipelineBuilder pipelineBuilder = new PipelineBuilder(new GlslCompiler());
    private final CommandEncoder encoder;
    private final Map<RenderPipeline, FrontendRenderPipeline> compiled = new IdentityHashMap<>();
    /** The Vulkan device behind this one, or null. */
    private final VulkanDevice vulkan;

    /** A device that reads shader text from the given source. */
    public GpuDevice(DeviceInfo info, ShaderSource shaders) {
        this(info, shaders, null);
    }

    /** A device on the given Vulkan device, when not null. */
    public GpuDevice(DeviceInfo info, ShaderSource shaders, VulkanDevice vulkan) {
        this.info = info;
        this.shaders = shaders;
        this.vulkan = vulkan;
        this.encoder = vulkan == null ? new CommandEncoder(this) : new VulkanCommandEncoder(this);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return vulkan == null ? new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels)
                : new VulkanGpuTexture(vulkan, label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    /** A buffer of the size of the remaining bytes of data; the usage bits are not checked here. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), data);
    }

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool(size);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    /**
     * The pipeline compiled from its shaders, made once and again after it was closed. A shader
     * that cannot be found or compiled throws.
     */
    public CompiledRenderPipeline compilePipeline(RenderPipeline pipeline) {
        return compilePipeline(pipeline, shaders);
    }

    /** The same, with the shader text read from the given source (a shader pack's). */
    public synchronized CompiledRenderPipeline compilePipeline(RenderPipeline pipeline, ShaderSource source) {
        FrontendRenderPipeline known = compiled.get(pipeline);
        if (known != null && !known.isClosed()) {
            return known;
        }
        BackendRenderPipeline.CreateInfo info = pipelineBuilder.generateBackendCreateInfo(pipeline, source,
                new ReferenceArrayList<>(), new Object2IntOpenHashMap<>());
        FrontendRenderPipeline made = new FrontendRenderPipeline(pipeline, new BackendRenderPipeline(info));
        compiled.put(pipeline, made);
        return made;
    }
}

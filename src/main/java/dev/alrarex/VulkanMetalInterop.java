/*
 * Exports the native Metal objects behind a RenderPearl Vulkan texture, either its MTLTexture or
 * its device's graphics command queue, through VK_EXT_metal_objects. Both exports first pass the
 * texture through requireSupported, which checks that it is a VulkanGpuTexture whose device has
 * the extension. They reach that device through the VulkanTextureAccess interface the texture is
 * cast to, and chain a stack-allocated export struct into vkExportMetalObjectsEXT. A zero handle
 * written back is treated as failure.
 */
package dev.alrarex;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.alrarex.bridge.VulkanTextureAccess;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VkExportMetalCommandQueueInfoEXT;
import org.lwjgl.vulkan.VkExportMetalObjectsInfoEXT;
import org.lwjgl.vulkan.VkExportMetalTextureInfoEXT;

/** {@code VK_EXT_metal_objects} access through RenderPearl's own classes. */
public final class VulkanMetalInterop {
    private VulkanMetalInterop() {
    }

    /** Whether the texture lives on a Vulkan device we can export an {@code MTLTexture} from. */
    public static boolean supported(GpuTexture texture) {
        // The instanceof pattern short-circuits, so a null or non-Vulkan texture returns false
        // without reaching the device cast.
        return texture instanceof VulkanGpuTexture vulkan
                && ((VulkanTextureAccess) vulkan).macosVoxel$device().vkDevice().getCapabilities().VK_EXT_metal_objects;
    }

    /**
     * Exports the texture's underlying {@code MTLTexture} as a raw pointer.
     */
    public static long exportTexture(GpuTexture texture) {
        VulkanGpuTexture vulkan = requireSupported(texture);
        VulkanDevice device = ((VulkanTextureAccess) vulkan).macosVoxel$device();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zero-fills the struct, which is why a handle the driver did not fill reads as
            // 0; it lives on the MemoryStack frame, so it must be read before this try block ends.
            var exported = VkExportMetalTextureInfoEXT.calloc(stack)
                    .sType$Default()
                    .image(vulkan.vkImage())
                    .plane(16);
            // The texture struct is chained through pNext, and the export call writes the Metal
            // handle back into it rather than returning it.
            EXTMetalObjects.vkExportMetalObjectsEXT(device.vkDevice(), VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(exported.address()));
            if (exported.mtlTexture() == 0L) {
                throw new IllegalStateException("MoltenVK did not export " + texture.getLabel());
            }
            return exported.mtlTexture();
        }
    }

    /**
     * Exports the device's graphics queue as a raw pointer.
     */
    public static long exportGraphicsQueue(GpuTexture textureOnDevice) {
        // The texture is needed here only to find its device; the queue exported is that device's
        // graphics queue.
        VulkanDevice device = ((VulkanTextureAccess) requireSupported(textureOnDevice)).macosVoxel$device();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var exported = VkExportMetalCommandQueueInfoEXT.calloc(stack)
                    .sType$Default()
                    .queue(device.graphicsQueue().vkQueue());
            EXTMetalObjects.vkExportMetalObjectsEXT(device.vkDevice(), VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(exported.address()));
            if (exported.mtlCommandQueue() == 0L) {
                throw new IllegalStateException("MoltenVK did not export the graphics queue");
            }
            return exported.mtlCommandQueue();
        }
    }

    /**
     * The exception names the texture's class, or null, so a caller can tell why the export was
     * refused; once the check passes, the cast below cannot fail.
     */
    private static VulkanGpuTexture requireSupported(GpuTexture texture) {
        if (!supported(texture)) {
            throw new IllegalStateException("Not a Vulkan texture with VK_EXT_metal_objects: "
                    + (texture == null ? "null" : texture.getClass().getName()));
        }
        return (VulkanGpuTexture) texture;
    }
}

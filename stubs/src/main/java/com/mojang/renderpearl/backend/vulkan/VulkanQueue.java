// Stand-in for RenderPearl's Vulkan queue wrapper: holds LWJGL's queue handle.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkQueue;

public record VulkanQueue(VkQueue vkQueue) {
}

// Stand-in for RenderPearl's VulkanDevice: holds LWJGL's device and its graphics queue (nothing here makes one: no Vulkan runs).
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkDevice;

public record VulkanDevice(VkDevice vkDevice, VulkanQueue graphicsQueue) {
}

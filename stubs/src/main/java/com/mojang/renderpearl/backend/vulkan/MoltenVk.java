// Stand-in for MoltenVK, the Vulkan driver of the game's renderer on macOS: while os.name is "Mac OS X", the renderer's
// device is made through the Vulkan entry points of the stand-in library (stubs/src/main/c/metalith.c), which
// exports VK_EXT_metal_objects; its textures are VulkanGpuTextures. Elsewhere the game has no such device.
package com.mojang.renderpearl.backend.vulkan;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VK;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueue;

public final class MoltenVk {
    private static final String LIBRARY = "/native/macos-arm64/libmetalith.dylib";

    private MoltenVk() {
    }

    /** The device with its graphics queue on macOS, or null elsewhere. */
    public static VulkanDevice deviceOnMacOs() {
        if (!"Mac OS X".equals(System.getProperty("os.name"))) return null;
        lwjglOnThisSystem();
        SymbolLookup driver;
        try {
            driver = SymbolLookup.libraryLookup(Path.of(MoltenVk.class.getResource(LIBRARY).toURI()), Arena.global());
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        Configuration.VULKAN_EXPLICIT_INIT.set(true);
        VK.create(name -> driver.find(MemoryUtil.memASCII(MemoryUtil.memAddress(name))).map(MemorySegment::address).orElse(0L));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer made = stack.mallocPointer(1);
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default()
                    .pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK10.VK_API_VERSION_1_0));
            check(VK10.vkCreateInstance(instanceInfo, null, made), "vkCreateInstance");
            VkInstance instance = new VkInstance(made.get(0), instanceInfo);
            check(VK10.vkEnumeratePhysicalDevices(instance, stack.ints(1), made), "vkEnumeratePhysicalDevices");
            VkPhysicalDevice physical = new VkPhysicalDevice(made.get(0), instance);
            VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                            .pQueuePriorities(stack.floats(1f)))
                    .ppEnabledExtensionNames(stack.pointers(stack.UTF8(EXTMetalObjects.VK_EXT_METAL_OBJECTS_EXTENSION_NAME)));
            check(VK10.vkCreateDevice(physical, deviceInfo, null, made), "vkCreateDevice");
            VkDevice device = new VkDevice(made.get(0), physical, deviceInfo, VK10.VK_API_VERSION_1_0);
            VK10.vkGetDeviceQueue(device, 0, 0, made);
            return new VulkanDevice(device, new VulkanQueue(new VkQueue(made.get(0), device)));
        }
    }

    private static void check(int result, String call) {
        if (result != VK10.VK_SUCCESS) throw new IllegalStateException(call + " failed: " + result);
    }

    /**
     * LWJGL picks its natives by os.name and os.arch, which a macOS run on another system sets to macOS on Apple
     * Silicon: its platform is set up, once, for the system it runs on, whose processor the ELF header of
     * /proc/self/exe names (62 x86-64, else AArch64).
     */
    private static void lwjglOnThisSystem() {
        Path exe = Path.of("/proc/self/exe");
        if (!Files.exists(exe)) return;
        String name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try (InputStream in = Files.newInputStream(exe)) {
            byte[] header = in.readNBytes(20);
            System.setProperty("os.name", "Linux");
            System.setProperty("os.arch", header[18] == 62 ? "amd64" : "aarch64");
            Platform.getArchitecture();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }
}

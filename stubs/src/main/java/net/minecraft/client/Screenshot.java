// Stand-in for Minecraft's Screenshot: saves a render target as a PNG under the screenshots folder and reports the result.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class Screenshot {
    private Screenshot() {
    }

    /** Saves as a date-and-time name. */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) {
        grab(gameDirectory, null, target, 1, callback);
    }

    /** Saves under the given file name (or a date-and-time one), the image shrunk by the factor; the callback gets the chat message. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscaleFactor, Consumer<Component> callback) {
        File folder = new File(gameDirectory, "screenshots");
        File file = new File(folder, name == null ? Util.getFilenameFormattedDateTime() + ".png" : name);
        takeScreenshot(target, downscaleFactor, image -> {
            try (image) {
                folder.mkdirs();
                image.writeToFile(file.toPath());
                callback.accept(Component.translatable("screenshot.success", file.getName()));
            } catch (Exception e) {
                callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
            }
        });
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> writer) {
        takeScreenshot(target, 1, writer);
    }

    /** The target's colour as an image; the stand-in GPU keeps no texels, so it comes out black. */
    private static void takeScreenshot(RenderTarget target, int downscaleFactor, Consumer<NativeImage> writer) {
        writer.accept(new NativeImage(target.width / downscaleFactor, target.height / downscaleFactor, false));
    }
}

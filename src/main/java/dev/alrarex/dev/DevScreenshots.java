package dev.alrarex.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import dev.alrarex.VoxelClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Util;

/**
 * Dev-only game screenshots into the game's {@code screenshots} directory, named
 * {@code <date-time>_<label>.png}. Each caller owns its framebuffer and completion action.
 */
final class DevScreenshots {
    private DevScreenshots() {
    }

    /** Writes asynchronously, then tells the caller the saved path, or null if nothing was saved. */
    static void capture(final RenderTarget framebuffer, final String label, final Consumer<Path> onFinished) {
        // Built before the try so both failure logs can name it.
        final Path path = FabricLoader.getInstance().getGameDir().resolve("screenshots")
                .resolve(Util.getFilenameFormattedDateTime() + "_" + label + ".png")
                .toAbsolutePath();
        try {
            // The image is written on the io pool, off the render thread.
            Screenshot.takeScreenshot(framebuffer, image -> Util.ioPool().execute(() -> {
                Path saved = null;
                // Close the native image once it is written, or if the save fails.
                try (final NativeImage toClose = image) {
                    // Creates the screenshots directory on first use; an existing directory is
                    // fine.
                    Files.createDirectories(path.getParent());
                    image.writeToFile(path);
                    // Set only after the write returns, so any failure leaves null.
                    saved = path;
                    VoxelClient.LOGGER.info("Dev screenshot: {}", path);
                } catch (final Exception error) {
                    // Log and continue rather than take the process down.
                    VoxelClient.LOGGER.error("Dev screenshot failed: {}", path, error);
                }
                // Runs after the image is closed, on the io pool thread, with null on failure.
                onFinished.accept(saved);
            }));
        } catch (final RuntimeException error) {
            // Even the synchronous setup can throw; report that nothing was saved.
            VoxelClient.LOGGER.error("Dev screenshot could not start: {}", path, error);
            // Lets the caller react, for example fail the run, when the capture never started.
            onFinished.accept(null);
        }
    }
}

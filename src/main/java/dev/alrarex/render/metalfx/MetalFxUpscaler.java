/*
 * Keeps the MetalFX state in static fields and drives it from upscale(), which is called with the
 * scaled and main render targets. On first use, start() loads the native library and creates a
 * context on the graphics queue exported from the output texture. Texture handles are exported
 * again only when the texture object changes. Each successful call submits the encoder, runs the
 * native scaler and accumulates CPU timing. Every ten seconds it logs a window of native and CPU
 * figures, which the bench Stats view also reports. A RuntimeException or IOException sets failed,
 * which makes enabled() false for the rest of the session.
 */
package dev.alrarex.render.metalfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.alrarex.VoxelClient;
import dev.alrarex.VulkanMetalInterop;
import dev.alrarex.dev.BenchStats;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Live upscale path: replaces Vitrail's upscale pass with MetalFX spatial scaling when -Dalrarex.metalFx
 * is set. Any failure disables it for the session and leaves the upscale to Vitrail.
 */
public final class MetalFxUpscaler {

    /**
     * Ten seconds, in nanoseconds.
     */
    private static final long LOG_INTERVAL_NANOS = 10_000_000_000L;

    /**
     * Both are set in start(); while context is null, upscale() calls start() again.
     */
    private static MetalFxNative metalFx;
    private static MemorySegment context;
    /**
     * Latched on the first caught error; nothing here resets it.
     */
    private static boolean failed;
    private static boolean announced;
    /**
     * Guards BenchStats.register so the stats source is added only once.
     */
    private static boolean registered;

    // Exported handles are cached per texture; only re-export what changed.
    private static GpuTexture inputTexture;
    /**
     * Handle exported from inputTexture; stays valid for reuse while the same texture object comes
     * back.
     */
    private static long inputHandle;
    private static GpuTexture outputTexture;
    private static long outputHandle;

    /**
     * Sizes from the last logged change; they also appear in the bench snapshot.
     */
    private static int lastInputWidth;
    private static int lastInputHeight;
    private static int lastOutputWidth;
    private static int lastOutputHeight;

    // CPU time per frame, averaged over each log window.
    private static long submitNanos;
    private static long encodeNanos;
    private static int timedFrames;
    private static long lastLog;
    /**
     * Empty until the first log window completes.
     */
    private static Map<String, Object> lastWindow = Map.of();

    private MetalFxUpscaler() {
    }

    /** True while MetalFX mode is selected and has not failed this session. */
    public static boolean enabled() {
        return MetalFxSettings.get().metalFx() && !failed;
    }

    /** Logs the chosen render scale once and registers the bench stats. */
    public static void announce() {
        MetalFxSettings settings = MetalFxSettings.get();
        // Returns early when no render scale is set or this already ran. Vitrail mode is announced
        // as well.
        if (!settings.scaled() || announced) {
            return;
        }
        announced = true;
        VoxelClient.LOGGER.info("Render scale {}% forced by dev flag, upscaled by {}",
                settings.percent(),
                settings.metalFx() ? "MetalFX spatial (Vitrail's upscale pass replaced)" : "Vitrail's own upscale");
        if (!registered) {
            registered = true;
            BenchStats.register(new Stats());
        }
    }

    /**
     * Upscales the render target into the main target instead of Vitrail's own blit. Returns
     * {@code true} on success, and the caller then skips its pass; on any failure the caller runs
     * that pass itself, so a broken scaler costs sharpness, never a frame.
     */
    public static boolean upscale(RenderTarget scaled, RenderTarget main, CommandEncoder encoder) {
        // Every false return tells the caller to run its own upscale pass.
        if (!enabled() || scaled == null || main == null) {
            return false;
        }
        GpuTexture input = scaled.getColorTexture();
        GpuTexture output = main.getColorTexture();
        // Closed or missing textures are skipped without setting failed, so the next frame tries
        // again.
        if (input == null || output == null || input.isClosed() || output.isClosed()) {
            return false;
        }
        try {
            // Starts lazily, using the output texture to find the device's graphics queue.
            if (context == null) {
                start(output);
            }
            // Re-export only when the texture object changes.
            if (input != inputTexture) {
                inputHandle = VulkanMetalInterop.exportTexture(input);
                inputTexture = input;
            }
            if (output != outputTexture) {
                outputHandle = VulkanMetalInterop.exportTexture(output);
                outputTexture = output;
            }
            // The timing is split in two: time spent submitting queued work, and time spent in the
            // native upscale call.
            long start = System.nanoTime();
            encoder.submit();
            long submitted = System.nanoTime();
            metalFx.spatialUpscale(context, inputHandle, scaled.width, scaled.height,
                    outputHandle, MetalFxNative.COLOR_PERCEPTUAL);
            submitNanos += submitted - start;
            encodeNanos += System.nanoTime() - submitted;
            timedFrames++;
            // Logs only when a dimension changes. Because the fields start at 0, the first frame
            // with nonzero sizes always logs.
            if (scaled.width != lastInputWidth || scaled.height != lastInputHeight
                    || main.width != lastOutputWidth || main.height != lastOutputHeight) {
                lastInputWidth = scaled.width;
                lastInputHeight = scaled.height;
                lastOutputWidth = main.width;
                lastOutputHeight = main.height;
                VoxelClient.LOGGER.info("MetalFX spatial upscale {}x{} -> {}x{} (perceptual colour)",
                        scaled.width, scaled.height, main.width, main.height);
            }
            logWindow();
            return true;
        } catch (RuntimeException | IOException error) {
            failed = true;
            VoxelClient.LOGGER.error("MetalFX upscale disabled for this session, Vitrail upscales instead", error);
            return false;
        }
    }

    /**
     * lastLog is set after the context exists, so the first log window is timed from startup.
     */
    private static void start(GpuTexture onDevice) throws IOException {
        metalFx = MetalFxNative.loadBundled(Minecraft.getInstance().gameDirectory.toPath());
        context = metalFx.createContext(VulkanMetalInterop.exportGraphicsQueue(onDevice));
        lastLog = System.nanoTime();
    }

    private static void logWindow() {
        long now = System.nanoTime();
        // With a 10 s interval, a call 4 s after the last log returns here and keeps accumulating.
        if (now - lastLog < LOG_INTERVAL_NANOS) {
            return;
        }
        lastLog = now;
        MetalFxNative.Stats stats = metalFx.stats(context);
        // The floor of 1 avoids dividing by zero when no frames were timed. For example,
        // 1,200,000,000 ns over 600 frames gives 2.0 ms.
        double frames = Math.max(timedFrames, 1);
        Map<String, Object> window = new LinkedHashMap<>();
        window.put("upscales", stats.windowFrames());
        window.put("gpuMsAvg", round(stats.avgGpuMs()));
        window.put("gpuMsMin", round(stats.minGpuMs()));
        window.put("gpuMsMax", round(stats.maxGpuMs()));
        window.put("cpuSubmitMsAvg", round(submitNanos / 1_000_000.0 / frames));
        window.put("cpuEncodeMsAvg", round(encodeNanos / 1_000_000.0 / frames));
        window.put("totalSubmitted", stats.submitted());
        window.put("gpuErrors", stats.gpuErrors());
        window.put("scalerBuilds", stats.scalerBuilds());
        lastWindow = window;
        // The CPU accumulators restart for each window, so each logged average covers only that
        // window.
        submitNanos = 0;
        encodeNanos = 0;
        timedFrames = 0;
        VoxelClient.LOGGER.info("MetalFX: {}", window);
    }

    /**
     * Rounds to three decimals, e.g. 1.23456 → 1234.56 → 1235 → 1.235.
     */
    private static double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }

    /**
     * Reads the static fields at snapshot time, so it reflects the latest window and the failure
     * flag.
     */
    private static final class Stats implements BenchStats {
        @Override
        public String name() {
            return "metalfx";
        }

        @Override
        public Map<String, Object> snapshot() {
            MetalFxSettings settings = MetalFxSettings.get();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("mode", settings.mode().name());
            out.put("renderScalePercent", settings.percent());
            out.put("failed", failed);
            out.put("input", lastInputWidth + "x" + lastInputHeight);
            out.put("output", lastOutputWidth + "x" + lastOutputHeight);
            out.put("lastWindow", lastWindow);
            return out;
        }
    }
}

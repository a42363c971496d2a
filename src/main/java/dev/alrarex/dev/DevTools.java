package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Dev hooks: the one-frame capture, the automated exit and the frame benchmark, driven by the
 * dev flags read from system properties.
 */
public final class DevTools {
  private static DevFlags flags;
  private static DevFrameCapture capture;
  private static Benchmark benchmark;
  private static boolean pauseDisabled;

  private DevTools() {}

  /** Parses the flags and starts the dev tools they select. */
  public static void install() {
    // Must run first: every hook below reads these flags.
    flags = DevFlags.fromSystemProperties();
    DevExit.install(flags);
    DevCommand.install();
    DevPackSwitch.install();
    DevShaderSettingsLog.install();
    // Benchmark and one-frame capture are exclusive; when both are requested the benchmark wins.
    if (flags.benchmark()) {
      benchmark = new Benchmark(flags);
    } else if (flags.captureOnce()) {
      capture = new DevFrameCapture(flags.exitAfterCapture());
    }
    if (flags.automated()) {
      VoxelClient.LOGGER.info("Dev automation: {}", flags);
    }
  }

  /** Whether the flags request an automated run. */
  public static boolean automated() {
    // False before install() has run.
    return flags != null && flags.automated();
  }

  /**
   * Per-frame hook for automated runs: turns off pausing on lost focus once and feeds the
   * benchmark the frame start time.
   */
  public static void onFrameStart() {
    if (flags == null || !flags.automated()) {
      return;
    }
    // Written once per run, so a later change to the option is not overwritten every frame.
    if (!pauseDisabled) {
      Minecraft.getInstance().options.pauseOnLostFocus = false;
      pauseDisabled = true;
    }
    if (benchmark != null) {
      // The timestamp is taken here, so the benchmark measures from this hook.
      benchmark.onFrameStart(System.nanoTime());
    }
  }

  /** Forwards the render-frame start to the benchmark, if one runs. */
  public static void onRenderFrameStart() {
    if (benchmark != null) {
      benchmark.onRenderFrameStart();
    }
  }

  /** Forwards the moment before the swapchain blit to the benchmark, if one runs. */
  public static void onBeforeSwapchainBlit() {
    if (benchmark != null) {
      benchmark.onBeforeSwapchainBlit();
    }
  }

  /**
   * Forwards the render-frame end to the benchmark, if one runs.
   */
  public static void onRenderFrameEnd() {
    if (benchmark != null) {
      benchmark.onRenderFrameEnd();
    }
  }

  /** Forwards the render-frame submit instant to the benchmark, if one runs. */
  public static void onRenderFrameSubmit() {
    if (benchmark != null) {
      benchmark.onRenderFrameSubmit();
    }
  }

  /** Runs the one-frame capture, when active, after the level composite. */
  public static void afterLevelComposite(GameRenderer renderer) {
    if (capture != null) {
      capture.afterComposite(renderer);
    }
  }

  /** Requests a stop with the given reason when a watchdog is configured. */
  public static void stopWatchdogRun(String reason) {
    // Without a watchdog (zero or negative seconds) stop requests are ignored.
    if (flags != null && flags.watchdogSeconds() > 0) {
      DevExit.requestStop(reason);
    }
  }
}

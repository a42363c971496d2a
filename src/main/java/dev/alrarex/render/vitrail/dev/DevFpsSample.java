package dev.alrarex.render.vitrail.dev;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * One-shot FPS sample for dev runs: after a 30-second warmup in the world, reads Minecraft's own
 * frame counter ({@code Minecraft.getFps()}) once per second for 20 seconds on the client tick,
 * then logs mean, min, max and the readings once, together with the launch context, the window
 * size and the render distance. Seconds are counted as 20 client ticks with a world loaded.
 */
final class DevFpsSample {
	/** Warmup before the first sample, in seconds of client ticks with a world loaded. */
	static final int WARMUP_SECONDS = 30;
	/** Seconds measured after the warmup. */
	static final int SAMPLE_SECONDS = 20;
	private static final int TICKS_PER_SECOND = 20;

	private final Supplier<String> context;
	/**
	 * At most SAMPLE_SECONDS readings are ever added, because done is set when the list fills.
	 */
	private final List<Integer> samples = new ArrayList<>(SAMPLE_SECONDS);
	private long worldTicks;
	private boolean done;

	private DevFpsSample(Supplier<String> context) {
		this.context = context;
	}

	/** Installs the sampler. {@code context} is evaluated once at the end of the run, so the
	 * description can carry parts it cannot know at install time. */
	static void install(Supplier<String> context) {
		DevFpsSample sample = new DevFpsSample(context);
		ClientTickEvents.END_CLIENT_TICK.register(sample::tick);
	}

	private void tick(Minecraft client) {
		if (done || client.level == null) {
			return;
		}
		// Only ticks with a world loaded count. The counter is never reset, so leaving and
		// rejoining the world continues the count.
		worldTicks++;
		// With a 30 s warmup, readings come at world ticks 620, 640, ... 1000: twenty readings,
		// the last one at 50 s.
		long sinceWarmup = worldTicks - WARMUP_SECONDS * TICKS_PER_SECOND;
		if (sinceWarmup <= 0 || sinceWarmup % TICKS_PER_SECOND != 0) {
			return;
		}
		samples.add(client.getFps());
		if (samples.size() < SAMPLE_SECONDS) {
			return;
		}
		// This is set before logging, so the sampler stays inert for the rest of the session.
		done = true;
		int min = Integer.MAX_VALUE;
		int max = 0;
		// The sum is a long, so adding twenty int readings cannot overflow.
		long sum = 0;
		for (int fps : samples) {
			min = Math.min(min, fps);
			max = Math.max(max, fps);
			sum += fps;
		}
		VoxelClient.LOGGER.info(
				"Dev FPS sample: {} one-second Minecraft.getFps() readings after {} s in world: mean {}, min {}, max {} ({}); "
						+ "window {}x{}, render distance {}; readings {}",
				samples.size(), WARMUP_SECONDS, String.format("%.1f", (double) sum / samples.size()), min, max,
				context.get(), client.getWindow().getWidth(), client.getWindow().getHeight(),
				client.options.getEffectiveRenderDistance(), samples);
	}
}

package dev.alrarex.render.vitrail.dev;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.LodStatus;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;

/**
 * Developer presets for visually judging the renderer from single-player:
 * <ul>
 *   <li>{@code -Dalrarex.devView=true}: noon, day cycle stopped, every player in spectator,
 *       teleported to the player's block column at world Y {@value #CAMERA_Y} with the player's
 *       yaw and a pitch of {@value #PITCH_DEGREES} degrees, HUD hidden. Applied once, as soon as
 *       the integrated server is available.</li>
 *   <li>{@code -Dalrarex.captureSeconds=30,120,300}: between-frame screenshots to the game
 *       directory at each listed second after joining (counted in client ticks with a world and
 *       player present).</li>
 *   <li>{@code -Dalrarex.captureWhenCovered=true}: ONE screenshot {@link #SETTLE_TICKS} ticks
 *       after the LOD status first reports full coverage, or when the coverage timeout is reached
 *       without it. The client stops itself 60 ticks after that capture.</li>
 * </ul>
 */
final class DevView {
	/** Client ticks per second. */
	private static final int TICKS_PER_SECOND = 20;

	/** Camera pitch of the dev view, in degrees. */
	static final float PITCH_DEGREES = 25f;

	/** World Y the dev view teleports the players to. */
	static final int CAMERA_Y = 135;

	private final boolean view;
	private final long[] captureTicks;
	private int nextCapture;
	private long worldTicks;
	private boolean viewApplied;
	private boolean captured;
	private final boolean whenCovered;
	/** World tick at which full LOD coverage was first seen, or -1. */
	private long coveredAtTick = -1;
	/** Ticks between the first fully covered tick and the coverage screenshot. */
	private static final int SETTLE_TICKS = 40;
	/** World tick from which the coverage screenshot is taken even if coverage was never
	 * reached (240 s). */
	private static final int COVERAGE_TIMEOUT_TICKS = TICKS_PER_SECOND * 240;

	private DevView(boolean view, long[] captureTicks) {
		this.view = view;
		this.captureTicks = captureTicks;
		this.whenCovered = Boolean.getBoolean("alrarex.captureWhenCovered");
	}

	static void install() {
		boolean view = Boolean.getBoolean("alrarex.devView");
		// The default "0" maps to 0 ticks, which is filtered out, so nothing is scheduled. A
		// negative or non-numeric entry throws here, at install.
		long[] captureTicks = parseSeconds(System.getProperty("alrarex.captureSeconds", "0"));
		// With nothing requested, no tick handler is registered at all.
		if (!view && captureTicks.length == 0 && !Boolean.getBoolean("alrarex.captureWhenCovered")) {
			return;
		}
		DevView devView = new DevView(view, captureTicks);
		ClientTickEvents.END_CLIENT_TICK.register(devView::tick);
	}

	/** {@code "30,120,300"} -> {@code [600, 2400, 6000]}; {@code "0"} (the default) -> empty. */
	static long[] parseSeconds(String spec) {
		return Arrays.stream(spec.split(","))
				.map(String::trim)
				.filter(token -> !token.isEmpty())
				.mapToLong(token -> {
					long seconds = Long.parseLong(token);
					if (seconds < 0) {
						throw new IllegalArgumentException("captureSeconds must be >= 0, got " + seconds);
					}
					// For example, 30 s gives 600 ticks. The list is sorted so nextCapture only
					// moves forward. A duplicate entry is taken on the following tick, since at
					// most one listed capture is taken per tick.
					return seconds * TICKS_PER_SECOND;
				})
				.filter(ticks -> ticks > 0)
				.sorted()
				.toArray();
	}

	private void tick(Minecraft client) {
		if (client.level == null || client.player == null) {
			return;
		}
		// Only ticks with both a world and a player count toward captures and the coverage
		// timeout.
		worldTicks++;

		if (view && !viewApplied) {
			IntegratedServer server = client.getSingleplayerServer();
			// The commands run on the integrated server; try again next tick until it exists.
			if (server == null) {
				// Returning here also skips captures and the stop check until the server exists.
				return;
			}
			viewApplied = true;
			// The player's block column. The teleport adds .5 to its integer coordinate, so 12.7
			// is sent as 12.5.
			int x = (int) Math.floor(client.player.getX());
			int z = (int) Math.floor(client.player.getZ());
			// Keep the player's yaw; the pitch is fixed.
			float yaw = client.player.getYRot();
			// Locale.ROOT keeps '.' as the decimal separator, which the command parser expects.
			String tp = String.format(
					Locale.ROOT, "tp @a %.1f %d %.1f %.1f %.1f", x + 0.5, CAMERA_Y, z + 0.5, yaw, PITCH_DEGREES);
			server.execute(() -> {
				for (String command : new String[] {
						"time set noon",
						"gamerule advance_time false",
						"gamemode spectator @a",
						tp
				}) {
					server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
				}
			});
			// toggle flips the state, so it is called only when the HUD is still shown.
			if (!client.gui.hud.isHidden()) {
				client.gui.hud.toggle();
			}
			VoxelClient.LOGGER.info(
					"Dev view: noon, day cycle stopped, spectator at {} {} {}, yaw {} deg, pitch {} deg, HUD hidden",
					x, CAMERA_Y, z, yaw, PITCH_DEGREES);
		}

		// While the coverage shot is pending, the else-if skips the listed captures. After it,
		// overdue listed captures follow at one per tick, until the stop.
		if (whenCovered && !captured) {
			// Only the first covered tick is recorded, so losing coverage later does not delay the
			// shot.
			if (coveredAtTick < 0 && LodStatus.fullCoverage()) {
				coveredAtTick = worldTicks;
			}
			// Past the timeout the screenshot is taken whether or not coverage was reached.
			boolean diagnosticCapture = worldTicks >= COVERAGE_TIMEOUT_TICKS;
			// && binds tighter than ||. If coverage is first seen at tick 1000, the shot comes at
			// 1040; without coverage it comes at tick 4800.
			if (coveredAtTick >= 0 && worldTicks >= coveredAtTick + SETTLE_TICKS || diagnosticCapture) {
				captured = true;
				if (diagnosticCapture && coveredAtTick < 0) {
					VoxelClient.LOGGER.warn("Dev screenshot: LOD coverage not reached in {} s", COVERAGE_TIMEOUT_TICKS / TICKS_PER_SECOND);
				}
				Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(),
						client.gameRenderer.mainRenderTarget(), message ->
						VoxelClient.LOGGER.info("Dev screenshot (LOD covered, between frames): {}",
								message.getString()));
				// Stop the client 60 ticks after the capture.
				stopAtTick = worldTicks + 60;
			}
		} else if (nextCapture < captureTicks.length && worldTicks >= captureTicks[nextCapture]) {
			long seconds = captureTicks[nextCapture] / TICKS_PER_SECOND;
			nextCapture++;
			Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(),
					client.gameRenderer.mainRenderTarget(), message ->
					VoxelClient.LOGGER.info("Dev screenshot ({} s after joining, between frames): {}",
							seconds, message.getString()));
		}

		// The stop is disarmed before stop() is called, so it fires once.
		if (stopAtTick >= 0 && worldTicks >= stopAtTick) {
			stopAtTick = -1;
			client.stop();
		}
	}

	/** World tick at which the client stops, or -1 when no stop is armed. */
	private long stopAtTick = -1;
}

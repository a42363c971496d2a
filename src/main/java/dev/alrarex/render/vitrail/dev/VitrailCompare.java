package dev.alrarex.render.vitrail.dev;

import dev.alrarex.VoxelClient;
import dev.alrarex.render.vitrail.VitrailDiagnostics;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Live comparison behind {@code -Dalrarex.vitrailCompare=<seconds>}: from {@code <seconds>} after
 * joining (counted in client ticks), for each of the yaws 0/90/180/270 it takes a screenshot with
 * the Vitrail diagnostics forced off (A), forces them on and takes one (B), then forces them off
 * again and takes one more (A2). Each screenshot is logged with the last LOD build line.
 *
 * <p>On the first tick in the world the HUD is hidden, pausing on lost focus is turned off, and
 * the integrated server sets time 6000, stops the day cycle, clears the weather and puts every
 * player in spectator. With {@code -Dalrarex.benchPos=X,Y,Z} the player is teleported there at
 * join and again shortly before the start, and held at that position from then on.
 * {@code -Dalrarex.vitrailComparePitch} sets the camera pitch.
 */
final class VitrailCompare {
	private static final int TICKS_PER_SECOND = 20;
	/** Ticks before the A screenshot of each yaw; the pose is also pinned this long before the
	 * start. */
	private static final int SETTLE_TICKS = TICKS_PER_SECOND * 5;
	/** The fixed offset between a toggle and its screenshot. */
	private static final int SWITCH_TICKS = 30; // 1.5 s

	/** Yaws photographed in turn. */
	private static final float[] YAWS = {0f, 90f, 180f, 270f};

	private final int startTicks;
	/** {@code {x, y, z}} from {@code alrarex.benchPos}, or null. */
	private final double[] pose;
	/** Camera pitch from {@code alrarex.vitrailComparePitch}. */
	private final float pitch;
	private long ticks;
	private int step;
	private long stepTick;
	private boolean prepared;

	private VitrailCompare(int startSeconds, double[] pose, float pitch) {
		this.startTicks = startSeconds * TICKS_PER_SECOND;
		this.pose = pose;
		this.pitch = pitch;
	}

	static void install() {
		// Integer.getInteger falls back to 0 when the property is absent or not an integer. Zero
		// or a negative value leaves the comparison off.
		int seconds = Integer.getInteger("alrarex.vitrailCompare", 0);
		if (seconds <= 0) {
			return;
		}
		double[] pose = parse(System.getProperty("alrarex.benchPos", ""));
		// A malformed pitch throws NumberFormatException at install.
		float pitch = Float.parseFloat(System.getProperty("alrarex.vitrailComparePitch", "0"));
		VitrailCompare compare = new VitrailCompare(seconds, pose, pitch);
		ClientTickEvents.END_CLIENT_TICK.register(compare::tick);
		VoxelClient.LOGGER.info("Vitrail compare armed: {} s after joining, pose {}, pitch {}, diagnostics {}",
				seconds, pose == null ? "unchanged" : pose[0] + ", " + pose[1] + ", " + pose[2], pitch,
				VitrailDiagnostics.describe());
	}

	private void tick(Minecraft client) {
		LocalPlayer player = client.player;
		if (client.level == null || player == null) {
			return;
		}
		ticks++;
		if (!prepared) {
			prepared = true;
			// Keep the game running when the window loses focus.
			client.options.pauseOnLostFocus = false;
			if (!client.gui.hud.isHidden()) {
				client.gui.hud.toggle();
			}
			// Fixed time 6000, clear weather, spectator.
			IntegratedServer server = client.getSingleplayerServer();
			if (server != null) {
				server.execute(() -> {
					// Output is suppressed so the commands do not print to chat.
					CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
					for (String command : new String[] {
							"time set 6000", "gamerule advance_time false", "weather clear", "gamemode spectator @a"
					}) {
						server.getCommands().performPrefixedCommand(source, command);
					}
				});
			}
			// Teleport once at join and once more shortly before the start.
			teleport(client);
		}
		// This equality holds on one tick only. For 30 s it is tick 500. When startTicks is 100 or
		// less it never holds, and only the join teleport happens.
		if (startTicks - SETTLE_TICKS == ticks) {
			teleport(client);
		}
		// From the re-teleport tick onward, the position is reset and motion zeroed every tick.
		if (pose != null && ticks >= startTicks - SETTLE_TICKS) {
			// Hold the player at the pose.
			player.setPos(pose[0], pose[1], pose[2]);
			player.setDeltaMovement(Vec3.ZERO);
		}
		// Sixteen steps: four phases (A, switch, B, A2) for each of the four yaws.
		if (ticks < startTicks || step >= YAWS.length * 4) {
			return;
		}
		int index = step / 4;
		// The yaw and pitch are re-applied every tick so the camera stays pinned.
		aim(player, YAWS[index]);
		// stepTick is set at the first active tick, so the first A shot also waits for settling.
		// Each yaw takes 100 + 30 + 30 + 30 = 190 ticks.
		if (ticks == startTicks) {
			stepTick = ticks;
		}
		long since = ticks - stepTick;
		String label = "yaw" + (int) YAWS[index];
		switch (step % 4) {
			case 0 -> { // A: forced off, screenshot after settling
				// Forced off on every tick of phase A, not just once.
				VitrailDiagnostics.force(false);
				if (since >= SETTLE_TICKS) {
					next("A-" + label, client);
				}
			}
			case 1 -> { // switch to B
				if (since >= SWITCH_TICKS) {
					VitrailDiagnostics.force(true);
					next(null, client);
				}
			}
			case 2 -> { // B: screenshot, then back off
				if (since >= SWITCH_TICKS) {
					// The B screenshot is requested before the diagnostics are turned back off.
					next("B-" + label, client);
					VitrailDiagnostics.force(false);
				}
			}
			case 3 -> { // A2: screenshot with the diagnostics off again
				if (since >= SWITCH_TICKS) {
					next("A2-" + label, client);
					// next has already advanced step, so this is true only after the last A2 (step
					// 16).
					if (step >= YAWS.length * 4) {
						VitrailDiagnostics.force(null); // restore automatic behaviour
						VoxelClient.LOGGER.info("Vitrail compare complete");
					}
				}
			}
			default -> throw new IllegalStateException();
		}
	}

	/** Teleports the player to the pose on the integrated server thread and turns on flying where
	 * it is allowed. No-op without benchPos. */
	private void teleport(Minecraft client) {
		IntegratedServer server = client.getSingleplayerServer();
		LocalPlayer local = client.player;
		if (pose == null || server == null || local == null) {
			return;
		}
		UUID id = local.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null) {
				return;
			}
			// An empty relative set makes every coordinate absolute. The yaw is sent as 0 and
			// corrected by aim on the client.
			player.teleportTo(player.level(), pose[0], pose[1], pose[2], Set.of(), 0f, pitch, true);
			if (player.getAbilities().mayfly && !player.getAbilities().flying) {
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
			}
		});
	}

	/** Takes the screenshot of the current step when it has a label, logging it with the last LOD
	 * build line; the file name carries the step index and the label. Then advances to the next
	 * step. */
	private void next(String label, Minecraft client) {
		if (label != null) {
			// The step index is zero-padded so the files sort in order, for example
			// "vc-00-A-yaw0.png" and "vc-15-A2-yaw270.png".
			String name = String.format(Locale.ROOT, "vc-%02d-%s.png", step, label);
			// The build line is read when the shot is requested, not when the file is written.
			String drawn = VitrailLodRenderer.lastBuildLine();
			Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(), name,
					client.gameRenderer.mainRenderTarget(), 1, message ->
					VoxelClient.LOGGER.info("Vitrail compare {}: {}; {}", name, message.getString(), drawn));
		}
		step++;
		stepTick = ticks;
	}

	private void aim(LocalPlayer player, float yaw) {
		player.setYRot(yaw);
		// The previous-tick rotations are set too, so the frame does not interpolate from the old
		// angle.
		player.yRotO = yaw;
		player.setXRot(pitch);
		player.xRotO = pitch;
		player.yHeadRot = yaw;
		player.yHeadRotO = yaw;
		player.setDeltaMovement(Vec3.ZERO);
	}

	/** {@code alrarex.benchPos}: {@code "x,y,z"}, or null when absent or malformed. */
	private static double[] parse(String property) {
		if (property == null || property.isBlank()) {
			return null;
		}
		String[] parts = property.split(",");
		// Exactly three values are required. "1,2" or "1,2,3,4" gives null, while a trailing comma
		// is dropped by split.
		if (parts.length != 3) {
			return null;
		}
		try {
			return new double[] {
					Double.parseDouble(parts[0].trim()),
					Double.parseDouble(parts[1].trim()),
					Double.parseDouble(parts[2].trim())
			};
		} catch (NumberFormatException error) {
			return null;
		}
	}
}

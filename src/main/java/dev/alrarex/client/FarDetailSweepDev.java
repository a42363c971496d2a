/*
 * Drives a one-off capture run from the end of every client tick and writes its screenshots into
 * the game directory. install reads the pose from system properties and registers tick. tick
 * prepares the world and player once, holds the pose and aim, and waits until coverage is stable
 * or the start times out. It then hands each tick to stillTick until the still list runs out, and
 * afterwards to turnTick until the last switch window has passed. The tick counter, still index,
 * switch and settle ticks and turnStart carry state between ticks, and a negative turnStart marks
 * the still phase.
 */
package dev.alrarex.client;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.List;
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
 * Capture sweep for Far Detail. Once the LOD ring is fully covered and no tile has been missing for a while (or the
 * start times out) it walks the rungs while standing still: screenshots 1, 2, 3, 5 and 10 ticks after each switch,
 * then one shot once the rung has settled or timed out and one more as it moves onto the next rung. Once past the
 * still phase it turns the player at a fixed turn rate while switching every 60 ticks, with shots from 2 ticks
 * before to 8 ticks after each switch.
 */
final class FarDetailSweepDev {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * All durations are in client ticks: the start needs at least 600 ticks and is forced at 8000
     * ticks, whatever the coverage.
     */
    private static final int MIN_START_TICKS = 30 * TICKS_PER_SECOND;
    private static final int START_TIMEOUT_TICKS = 400 * TICKS_PER_SECOND;
    private static final int STABLE_TICKS = 3 * TICKS_PER_SECOND;
    /**
     * Ten ticks: a rung must stay settled this long before its pre shot is taken.
     */
    private static final int SETTLED_HOLD_TICKS = TICKS_PER_SECOND / 2;
    private static final int SETTLE_TIMEOUT_TICKS = 30 * TICKS_PER_SECOND;

    /** Post-switch offsets of the after screenshots of the still phase. */
    private static final int[] STILL_SHOTS = {1, 2, 3, 5, 10};

    /** Still phase: ladder indices, first one a baseline, then every rung in order, then back to the baseline rung. */
    private static final int[] STILL = {2,
            0, 1, 2, 3, 4,
            2};

    /**
     * Half a degree per tick turns the view ten degrees per second, and the first turn switch
     * comes 40 ticks after the turn phase begins.
     */
    private static final float TURN_DEGREES_PER_TICK = 0.5F;
    private static final int TURN_LEAD_TICKS = 40;
    private static final int TURN_EVERY_TICKS = 60;
    private static final int TURN_SHOTS_BEFORE = 2;
    private static final int TURN_SHOTS_AFTER = 8;

    /** Turn phase: {from rung, to rung} per switch, each transition out and back. */
    private static final int[][] TURN = {{2, 3}, {3, 2}, {2, 0}, {0, 2}};

    /**
     * Null when the property is blank or malformed; then teleporting and pose holding are skipped,
     * and only the aim is applied.
     */
    private final double[] pose;
    private final float yaw;
    private final float pitch;

    /**
     * Counts only ticks with a level and a player, so time spent on menus or loading does not
     * count toward any threshold.
     */
    private long ticks;
    private long stableTicks;
    private boolean prepared;
    private boolean started;
    private boolean finished;

    /**
     * Index into STILL; -1 before the start, and reaching STILL.length ends the still phase.
     */
    private int still = -1;
    private long switchTick;
    private long switchNanos;
    /**
     * -1 until the current rung is first reported settled; reset on each switch so every rung is
     * timed once.
     */
    private long settledTick = -1;
    /**
     * Set on the tick the pre shot is taken, so the settled shot and the move to the next rung
     * happen on the very next tick.
     */
    private boolean preShot;

    /**
     * Stays -1 during the still phase; once set, it selects turnTick and is the zero point of the
     * turning yaw.
     */
    private long turnStart = -1;

    private final List<String> settleLog = new ArrayList<>();

    private FarDetailSweepDev(final double[] pose, final float yaw, final float pitch) {
        this.pose = pose;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    static void install() {
        // A bad pose yields null, but a non-numeric yaw or pitch throws NumberFormatException out
        // of install.
        final double[] pose = parse(System.getProperty("alrarex.benchPos", ""));
        final float yaw = (float) Double.parseDouble(System.getProperty("alrarex.benchStartYaw", "0"));
        final float pitch = (float) Double.parseDouble(System.getProperty("alrarex.benchPitch", "0"));
        final FarDetailSweepDev dev = new FarDetailSweepDev(pose, yaw, pitch);
        ClientTickEvents.END_CLIENT_TICK.register(dev::tick);
        VoxelClient.LOGGER.info(
                "Far detail sweep armed: pose {}, yaw {}, pitch {}; rungs forced once every LOD tile is in",
                pose == null ? "unchanged" : pose[0] + ", " + pose[1] + ", " + pose[2], yaw, pitch);
    }

    private void tick(final Minecraft client) {
        final LocalPlayer player = client.player;
        if (this.finished || client.level == null || player == null) {
            return;
        }
        // Counts from 1 on the first tick that has a level and a player.
        this.ticks++;

        if (!this.prepared) {
            this.prepared = true;
            // Keep the game running when the window loses focus.
            client.options.pauseOnLostFocus = false;
            if (!client.gui.hud.isHidden()) {
                // Keep the HUD out of the screenshots.
                client.gui.hud.toggle();
            }
            // The commands run on the server thread through execute, with their output suppressed.
            final IntegratedServer server = client.getSingleplayerServer();
            if (server != null) {
                server.execute(() -> {
                    final CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
                    for (final String command : new String[]{"time set 6000", "gamerule advance_time false",
                            "weather clear", "gamemode spectator @a"}) {
                        server.getCommands().performPrefixedCommand(source, command);
                    }
                });
            }
            teleport(client);
        }
        // Tick 300, fifteen seconds after the first counted tick.
        if (this.ticks == 15 * TICKS_PER_SECOND) {
            // Teleport a second time once startup is well under way.
            teleport(client);
        }
        // From tick 301 on, position and motion are reset every tick so the player cannot drift.
        if (this.pose != null && this.ticks > 15 * TICKS_PER_SECOND) {
            // Hold the exact pose so every shot is taken from the same spot.
            player.setPos(this.pose[0], this.pose[1], this.pose[2]);
            player.setDeltaMovement(Vec3.ZERO);
        }
        // During the turn phase, yaw grows linearly; for example, 120 ticks after turnStart the
        // view sits 60 degrees past the start yaw.
        aim(player, this.turnStart < 0 ? this.yaw : this.yaw + TURN_DEGREES_PER_TICK * (this.ticks - this.turnStart),
                this.pitch);

        if (!this.started) {
            // Start once coverage is full and no tile has been missing for a while, or after the timeout.
            this.stableTicks = LodClient.missingTiles() == 0 ? this.stableTicks + 1 : 0;
            final boolean ready =
                    this.ticks >= MIN_START_TICKS && LodStatus.fullCoverage() && this.stableTicks >= STABLE_TICKS;
            if (!ready && this.ticks < START_TIMEOUT_TICKS) {
                return;
            }
            this.started = true;
            VoxelClient.LOGGER.info("Far detail sweep: starting after {} s ({})", this.ticks / TICKS_PER_SECOND,
                    ready ? "every tile in" : "timed out waiting for full coverage");
            // Moves the index from -1 to 0, forcing the baseline rung.
            nextStill(client);
            return;
        }

        if (this.turnStart < 0) {
            stillTick(client);
        } else {
            turnTick(client);
        }
    }

    private void nextStill(final Minecraft client) {
        this.still++;
        // Seven entries, so this happens when the index reaches 7, after the return to the
        // baseline rung.
        if (this.still == STILL.length) {
            VoxelClient.LOGGER.info("Far detail sweep: still phase settle times: {}", this.settleLog);
            this.turnStart = this.ticks;
            // Forces the first turn pair's from rung; the turn switches are timed from turnStart,
            // not from switchTick.
            AutoFarDetail.force(TURN[0][0]);
            return;
        }
        AutoFarDetail.force(STILL[this.still]);
        this.switchTick = this.ticks;
        this.switchNanos = System.nanoTime();
        this.settledTick = -1;
    }

    private void stillTick(final Minecraft client) {
        final long since = this.ticks - this.switchTick;
        final String rung = FarDetailAuto.LADDER.get(STILL[this.still]).label();
        // Index 0 is the baseline and takes no post-switch shots.
        if (this.still > 0) {
            // The first rung is the baseline; only the later switches get post-switch frames.
            for (final int shot : STILL_SHOTS) {
                // With a switch at tick 1000, these shots land on ticks 1001, 1002, 1003, 1005 and
                // 1010.
                if (since == shot) {
                    shot(client, String.format(Locale.ROOT, "fd-%02d-%s-t%d", this.still, rung, shot));
                }
            }
        }
        // Recorded only on the first settled tick for this rung, with wall-clock milliseconds
        // since the switch.
        if (this.settledTick < 0 && AutoFarDetail.sweepSettled()) {
            this.settledTick = this.ticks;
            final long millis = (System.nanoTime() - this.switchNanos) / 1_000_000L;
            this.settleLog.add(rung + " " + millis + " ms");
            VoxelClient.LOGGER.info("Far detail sweep: {} settled {} ticks, {} ms after the switch", rung, since, millis);
        }
        // True once the rung has been settled for at least 10 ticks and the last post-switch shot
        // at offset 10 has passed; settling at offset 4 gives hold from offset 14.
        final boolean hold =
                this.settledTick >= 0 && this.ticks - this.settledTick >= SETTLED_HOLD_TICKS && since > STILL_SHOTS[STILL_SHOTS.length - 1];
        // Reads as (not hold and before the 600-tick timeout) or preShot, so a waiting rung
        // returns here, while a set preShot always takes the settled branch.
        if (!hold && since < SETTLE_TIMEOUT_TICKS || this.preShot) {
            if (this.preShot) {
                this.preShot = false;
                if (this.settledTick < 0) {
                    this.settleLog.add(rung + " not settled");
                }
                shot(client, String.format(Locale.ROOT, "fd-%02d-%s-settled", this.still, rung));
                nextStill(client);
            }
            return;
        }
        // Reached when hold becomes true or the rung times out; the settled shot follows on the
        // next tick.
        this.preShot = true;
        shot(client, String.format(Locale.ROOT, "fd-%02d-%s-pre", this.still, rung));
    }

    private void turnTick(final Minecraft client) {
        // Negative during the 40-tick lead; t = 0 is the first switch.
        final long t = this.ticks - this.turnStart - TURN_LEAD_TICKS;
        // Adding 2 starts each 60-tick window two ticks before its switch: t = -2 gives index 0,
        // and t = 58 already gives index 1.
        final int index = (int) Math.floorDiv(t + TURN_SHOTS_BEFORE, TURN_EVERY_TICKS);
        // Ends on t = 238, once all four windows have run.
        if (index >= TURN.length) {
            this.finished = true;
            VoxelClient.LOGGER.info("Far detail sweep complete");
            return;
        }
        if (index < 0) {
            return;
        }
        // Offset from this window's switch, from -2 to 57.
        final long at = t - index * (long) TURN_EVERY_TICKS;
        final int[] pair = TURN[index];
        // The sign prefix keeps file names apart, such as m2 for two ticks before the switch and
        // p8 for eight ticks after it.
        final String name = String.format(Locale.ROOT, "fdt-%d-%s-%s-%s%d", index,
                FarDetailAuto.LADDER.get(pair[0]).label(), FarDetailAuto.LADDER.get(pair[1]).label(),
                at < 0 ? "m" : "p", Math.abs(at));
        // Eleven shots per switch, covering offsets -2 through 8.
        if (at >= -TURN_SHOTS_BEFORE && at <= TURN_SHOTS_AFTER) {
            shot(client, name);
        }
        // The first switch goes from rung 2, already forced at turnStart, to rung 3.
        if (at == 0) {
            AutoFarDetail.force(pair[1]);
            VoxelClient.LOGGER.info("Far detail sweep: turning, {} -> {} at yaw {}",
                    FarDetailAuto.LADDER.get(pair[0]).label(), FarDetailAuto.LADDER.get(pair[1]).label(),
                    this.yaw + TURN_DEGREES_PER_TICK * (this.ticks - this.turnStart));
        }
    }

    private static void shot(final Minecraft client, final String name) {
        // Screenshot.grab writes the PNG under the game directory and reports its result through
        // the callback, which logs it.
        Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(), name + ".png",
                client.gameRenderer.mainRenderTarget(), 1,
                message -> VoxelClient.LOGGER.info("Far detail sweep {}: {}", name, message.getString()));
    }

    private void teleport(final Minecraft client) {
        final IntegratedServer server = client.getSingleplayerServer();
        final LocalPlayer local = client.player;
        if (this.pose == null || server == null || local == null) {
            return;
        }
        final UUID id = local.getUUID();
        // Runs on the server thread and finds the server-side player by UUID; it returns quietly
        // if that player is absent.
        server.execute(() -> {
            final ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                return;
            }
            player.teleportTo(player.level(), this.pose[0], this.pose[1], this.pose[2], Set.of(), this.yaw,
                    this.pitch, true);
            // Flying is turned on only when allowed and not already on, and onUpdateAbilities
            // sends the change to the client.
            if (player.getAbilities().mayfly && !player.getAbilities().flying) {
                // Make the player fly if it may, so it holds its position.
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        });
    }

    /**
     * Sets the current and the previous rotations alike, so interpolation between ticks cannot
     * blend toward an older angle.
     */
    private static void aim(final LocalPlayer player, final float yaw, final float pitch) {
        player.setYRot(yaw);
        player.yRotO = yaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
        player.yHeadRot = yaw;
        player.yHeadRotO = yaw;
    }

    /**
     * Expects three comma-separated numbers, so "10, 64.5, -3" becomes {10, 64.5, -3}; a blank
     * input, a wrong count or a non-number gives null.
     */
    private static double[] parse(final String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        final String[] parts = text.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim())};
        } catch (final NumberFormatException error) {
            return null;
        }
    }
}

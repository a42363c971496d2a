package dev.alrarex.server;

import dev.alrarex.VoxelCommon;
import dev.alrarex.net.LodNetworking;
import dev.alrarex.net.LodPayload;
import dev.alrarex.server.dev.ServerDevTools;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/** Wires the LOD server into the server's lifecycle, tick, network and player events. */
public final class LodServerHooks {
	/** Server-side tick timing. */
	private static final TickMonitor TICKS = new TickMonitor();

	/**
	 * volatile, so every thread that reads it sees the current server or null.
	 */
	private static volatile LodServer current;

	private LodServerHooks() {
	}

	public static void install() {
		LodNetworking.registerPayloads();

		// Two hooks, so the monitor measures the tick's work and not the wait between ticks.
		ServerTickEvents.START_SERVER_TICK.register(server -> TICKS.tickStarted(System.nanoTime()));
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Read once into a local, so a stop that nulls current cannot slip in between the
			// check and the call.
			LodServer lod = current;
			if (lod != null) lod.tick();
			// Ended after lod.tick, so the LOD server's own tick work counts in the measurement.
			TICKS.tickEnded(System.nanoTime());
		});

		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			try {
				current = LodServer.start(server, TICKS);
			} catch (Exception | LinkageError error) {
				VoxelCommon.LOGGER.error(
					"Alrarex LOD server could not start; this server sends no LODs", error);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			LodServer closing = current;
			// Nulled before closing, so events arriving during the close no longer reach the
			// server that is stopping.
			current = null;
			if (closing != null) closing.close();
		});

		// The alrarex.serverLodChannel=false dev flag leaves the receiver out, so clients
		// see a server without the mod.
		if (!"false".equals(System.getProperty("alrarex.serverLodChannel"))) {
			ServerPlayNetworking.registerGlobalReceiver(LodPayload.TYPE, (payload, context) -> {
				LodServer lod = current;
				if (lod != null) lod.receive(context.player(), payload.data());
			});
		} else {
			VoxelCommon.LOGGER.info(
				"LOD channel not registered (dev flag): clients see a server without the mod");
		}

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			LodServer lod = current;
			if (lod != null) lod.disconnected(handler.player.getUUID());
		});

		// Portal travel and respawn both can put a player into another dimension.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			LodServer lod = current;
			if (lod != null) lod.dimensionChanged(player);
		});
		// This fires on every respawn, whether or not the dimension changed.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			LodServer lod = current;
			if (lod != null) lod.dimensionChanged(newPlayer);
		});

		// Given a supplier rather than the server, so commands always see the server that is
		// running now.
		LodCommands.install(() -> current);
		ServerDevTools.install(TICKS);
		ServerDevTools.addStatus(() -> {
			LodServer lod = current;
			return lod == null ? "no LOD server" : lod.statusLine();
		});
	}

	/** The server's tick monitor. */
	public static TickMonitor ticks() {
		return TICKS;
	}

	/** The running LOD server, or null if none. */
	public static LodServer current() {
		return current;
	}
}

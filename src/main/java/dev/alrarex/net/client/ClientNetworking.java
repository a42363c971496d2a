package dev.alrarex.net.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.config.ConfigStore;
import dev.alrarex.lod.color.LookTable;
import dev.alrarex.net.ClientLink;
import dev.alrarex.net.LodMessage;
import dev.alrarex.net.LodPayload;
import dev.alrarex.net.RegistryFingerprint;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import org.jetbrains.annotations.Nullable;

/**
 * Wires the server-LOD feature on the client: registers the payload receiver, connects
 * and disconnects the {@link ClientLink} with the session, and exposes the feature's
 * state for the status HUD and the render-time source decision. The feature's config is
 * read fresh at every decision.
 */
public final class ClientNetworking {
	/**
	 * When the alrarex.showF3 system property is true, every join opens the F3 overlay.
	 */
	private static final boolean SHOW_F3 =
			Boolean.getBoolean("alrarex.showF3");

	private static @Nullable ClientLink link;

	/** Registry fingerprint of the last multiplayer session joined with server LODs in use. */
	private static long fingerprint;

	/** The discovery open for the current session, for the status HUD; null when none. */
	private static @Nullable RemoteTiles remote;

	/** When the current multiplayer session was joined, for the HUD's grace window. */
	private static volatile long joinedNanos = Long.MIN_VALUE;

	private ClientNetworking() {
	}

	/**
	 * Registers the receiver and the session hooks for the lifetime of the game.
	 *
	 * @param radiusChunks the view radius, passed to the link on join
	 */
	public static void install(final int radiusChunks) {
		link = new ClientLink(
				bytes -> ClientPlayNetworking.send(new LodPayload(bytes)),
				new ClientLink.Listener() {
					@Override
					public void welcome(final LodMessage.Welcome welcome) {
						// The fingerprint is recorded only on a multiplayer join with server LODs
						// in use, so this compares against the last such join.
						final boolean sameIds =
								welcome.registryFingerprint() == fingerprint;

						VoxelClient.LOGGER.info(
								"LOD server: protocol {}, world {}, {}, session {},"
										+ " limits {}; registry fingerprint {}",
								welcome.version(), welcome.worldId(),
								welcome.dimension(), welcome.session(),
								welcome.limits(),
								sameIds
										? "matches"
										: "differs (server "
										+ Long.toHexString(
										welcome.registryFingerprint())
										+ ", client "
										+ Long.toHexString(fingerprint)
										+ ")");

						if (!sameIds) {
							// A different build numbers block and biome ids
							// differently; remote data would decode to wrong blocks
							link.bye("block or biome ids differ from the server's");
						}
					}

					@Override
					public void fallback(final ClientLink.State cause, final String message) {
						VoxelClient.LOGGER.info("LOD server: {} ({})",
								message, cause);
					}

					@Override
					public void tiles(final LodMessage.Tiles batch) {
						if (remote != null) {
							remote.onTiles(batch);
						}
					}

					@Override
					public void changed(final LodMessage.Changed changed) {
						if (remote != null) {
							remote.onChanged(changed);
						}
					}
				});

		ClientPlayNetworking.registerGlobalReceiver(LodPayload.TYPE,
				(payload, context) -> link.receive(payload.data()));

		ClientPlayConnectionEvents.JOIN.register(
				(handler, sender, mc) -> {
					final boolean singleplayer = mc.hasSingleplayerServer();
					final boolean listens = ClientPlayNetworking.canSend(LodPayload.TYPE);
					final boolean enabled = enabled();

					if (!singleplayer && listens && enabled) {
						// Computed only when server data will be used. Singleplayer and disabled
						// joins keep the value from the earlier session.
						fingerprint = RegistryFingerprint.of(handler.registryAccess());
					}

					// Set on every join and before the link connects, so the HUD's grace window
					// counts from the moment of joining.
					joinedNanos = System.nanoTime();
					link.connected(singleplayer, listens, enabled, radiusChunks, 0);

					if (SHOW_F3) {
						mc.debugEntries.setOverlayVisible(true);
					}
				});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> link.disconnected());

		// Lets the open discovery advance every client tick
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (remote != null) {
				remote.tick();
			}
		});
	}

	/**
	 * Opens the discovery for the level's dimension, or null when this session serves no
	 * remote data (singleplayer, the toggle off, or before {@link #install}).
	 */
	public static @Nullable RemoteTiles openRemote(final ClientLevel level,
										   final LookTable looks) {
		final Minecraft mc = minecraft();

		if (link == null || !enabled() || mc.hasSingleplayerServer()) {
			return null;
		}

		// With no current server entry, the server key becomes "unknown".
		final var server = mc.getCurrentServer();
		final RemoteTiles view = new RemoteTiles(link,
				level.dimension().identifier().toString(), looks,
				bytes -> ClientPlayNetworking.send(new LodPayload(bytes)),
				net.fabricmc.loader.api.FabricLoader.getInstance()
						.getGameDir().resolve("alrarex").resolve("remote-cache"),
				server == null ? "unknown" : server.ip,
				net.minecraft.SharedConstants.getCurrentVersion().name(),
				fingerprint)
				.heights(level.getMinY(), level.getMaxY());

		// One discovery at a time: close any earlier one still open
		if (remote != null) {
			remote.close();
		}

		// The earlier discovery is closed before being replaced, so at most one stays open.
		remote = view;

		return view;
	}

	/**
	 * Closes a discovery opened by {@link #openRemote}. Null-safe.
	 */
	public static void closeRemote(final @Nullable RemoteTiles view) {
		if (view == null) {
			return;
		}

		view.close();

		// Closing an older view must not drop a newer discovery that replaced it.
		if (remote == view) {
			remote = null;
		}
	}

	/**
	 * The discovery's HUD line, null when none is open.
	 */
	public static @Nullable String remoteLine() {
		// The field is read once, so a concurrent close cannot null it between the check and the
		// call.
		final RemoteTiles view = remote;
		return view == null ? null : view.statusLine();
	}

	/**
	 * Status text for the F3 debug overlay.
	 */
	public static String statusLine() {
		return link == null ? "LOD server: not installed" : link.statusLine();
	}

	/**
	 * The decision-shaped feature state: the link's protocol state, the config toggle
	 * read fresh per call, and the time since join for the grace window.
	 */
	public static ServerLods serverLods() {
		// Long.MIN_VALUE means no join yet. The time since join is then reported as
		// Long.MAX_VALUE, so any grace window counts as over.
		final long joined = joinedNanos;
		return ServerLods.decide(
				link == null ? null : link.state(),
				enabled(),
				joined == Long.MIN_VALUE ? Long.MAX_VALUE
						: System.nanoTime() - joined);
	}

	/**
	 * The link, null until {@link #install} ran.
	 */
	public static @Nullable ClientLink link() {
		return link;
	}

	private static Minecraft minecraft() {
		return Minecraft.getInstance();
	}

	private static boolean enabled() {
		return ConfigStore.get().current().serverLods();
	}
}

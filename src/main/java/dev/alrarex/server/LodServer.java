package dev.alrarex.server;

import dev.alrarex.VoxelCommon;
import dev.alrarex.lod.color.LookSpaces;
import dev.alrarex.lod.source.BlockColors;
import dev.alrarex.lod.stream.ComputeBudget;
import dev.alrarex.net.LodPayload;
import dev.alrarex.net.RegistryFingerprint;
import dev.alrarex.server.dev.FakeSessions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The serving side, for an integrated server opened to LAN and for a dedicated server.
 *
 * <p>This class only listens and gates; the work lives in the collaborators it strings
 * together: LodSessions runs the per-player negotiation, DimensionService the per-dimension
 * engines, LodDispatcher the sending, and ServerLookIds the look ids handed to the client.
 */
public final class LodServer implements AutoCloseable {
	/** How often, in server ticks, the server samples and takes player positions. */
	static final int POSITION_TICKS = 10;
	/** How long a dimension keeps its stores and threads after its last player left. */
	private static final long IDLE_CLOSE_NANOS = 60_000_000_000L;

	private final MinecraftServer server;
	private volatile ServerConfig config;
	private final Path configFile;
	private volatile ServerWorldId worldId;
	private volatile long fingerprint;
	private final LodSessions sessions;
	private final TickMonitor tickMonitor;
	/** True once {@link #open} completed. */
	private volatile boolean opened;
	private LookStore looks;
	private LookSpaces spaces;
	private BlockColors lookColors;
	private ExecutorService parsers;
	private ComputeBudget budget;
	private final Map<String, DimensionService> services = new ConcurrentHashMap<>();
	private final Map<UUID, LodDispatcher.PlayerView> positions = new ConcurrentHashMap<>();
	private final Set<UUID> active = ConcurrentHashMap.newKeySet();
	private LodDispatcher dispatcher;
	private int ticks;
	/** The fake LOD sessions of the {@code alrarex.serverFakeSessions} load-test harness. */
	private FakeSessions fakes;
	/** False once {@link #close} has begun; dimensions still opening check it as they finish. */
	private volatile boolean open;

	private LodServer(MinecraftServer server, ServerConfig config, Path configFile, TickMonitor ticks) {
		this.server = server;
		this.config = config;
		this.configFile = configFile;
		this.tickMonitor = ticks;
		this.sessions = new LodSessions(
			() -> {
				// Read while sessions negotiate, so it must cope with a world that is not resolved
				// yet; it reads this.config each time, so a reload is seen at once.
				ServerWorldId id = worldId; // null until open has resolved the world
				boolean serving = serving();
				// The first flag needs both a completed open and serving. The last flag marks
				// serving but not yet open, which are the sessions that tryOpen later hands to
				// resumeWaiting.
				return new LodSessions.ServerInfo(opened && serving, id == null ? "" : id.id(),
					fingerprint, this.config.limits(), !opened && serving);
			},
			transport,
			VoxelCommon.LOGGER::warn
		);
	}

	/**
	 * Called on the server thread as it starts. Opening is deferred until serving is real:
	 * at once for a dedicated server, at {@code Open to LAN} for an integrated one.
	 */
	public static LodServer start(MinecraftServer server, TickMonitor ticks) {
		FabricLoader loader = FabricLoader.getInstance();
		int cores = Runtime.getRuntime().availableProcessors();
		Path configFile = ServerConfig.locate(loader.getConfigDir());
		ServerConfig config = ServerConfig.load(configFile, cores,
			System.getProperty("alrarex.serverLod"), VoxelCommon.LOGGER::warn);

		LodServer lod = new LodServer(server, config, configFile, ticks);
		// An integrated server not yet on LAN stays unopened; tick and receive open it once
		// serving() turns true.
		if (lod.serving()) {
			lod.tryOpen();
		} else {
			VoxelCommon.LOGGER.info("Alrarex LOD server {}",
				!config.enabled() ? "off in the settings"
					: "waits for Open to LAN (integrated server; its own player keeps the in-process path)");
		}
		return lod;
	}

	/**
	 * Least time between two attempts to open after a failed one, so a failure is neither
	 * retried every tick nor left silent.
	 */
	private static final long OPEN_RETRY_NANOS = 30_000_000_000L;

	private final RetryGate openGate = new RetryGate(OPEN_RETRY_NANOS);

	/** Opens if due, and logs a failure at most once per retry interval instead of every tick. */
	private void tryOpen() {
		long now = System.nanoTime();
		// The opened check keeps a second open from ever running over a live one.
		if (opened || !openGate.due(now)) return;
		try {
			open();
		} catch (IOException | RuntimeException error) {
			// Torn down before the gate is told, so the next attempt starts from nothing whether
			// or not this failure is logged.
			abandonOpen();
			if (openGate.failed(now)) {
				VoxelCommon.LOGGER.error("Alrarex LOD server could not open ({}); it sends no LODs and tries again every {} s",
					error.toString(), OPEN_RETRY_NANOS / 1_000_000_000L, error);
			}
			return;
		}
		openGate.succeeded();
		// Sessions that arrived while the server was serving but not open are resumed only after a
		// successful open.
		sessions.resumeWaiting(this::dimensionOf);
	}

	/**
	 * Sets back whatever a failed open put partway in place, so opening again starts
	 * from nothing. Everything here is safe on the fields an open never reached.
	 */
	private void abandonOpen() {
		// Clearing open first makes a dimension open still in flight close its service instead of
		// adding it.
		open = false;
		opened = false;
		// The listener that open installed calls dispatcher.ended, and dispatcher is nulled just
		// below, so it is replaced with one that does nothing.
		sessions.listener(new LodSessions.Listener() {});
		if (dispatcher != null) dispatcher.close();
		dispatcher = null;
		if (parsers != null) parsers.shutdownNow();
		parsers = null;
		if (looks != null) looks.close();
		looks = null;
		budget = null;
		spaces = null;
		lookColors = null;
	}

	/** The dimension a player is standing in right now, or null if the player is not online. */
	private String dimensionOf(UUID player) {
		ServerPlayer target = server.getPlayerList().getPlayer(player);
		// The same id string that keys services and PlayerView.dimension.
		return target == null ? null : target.level().dimension().identifier().toString();
	}

	/** Resolves the world stores and opens the look table. Throws on a failed open, with the partial state torn down by the caller. */
	private void open() throws IOException {
		FabricLoader loader = FabricLoader.getInstance();
		// Resolved first, because the look store lives under worldId.directory().
		this.worldId = ServerWorldId.resolve(
			ServerWorldId.cacheRoot(loader.getGameDir()),
			server.getWorldPath(LevelResource.ROOT),
			server.getWorldData().getLevelName(),
			server.overworld().getSeed()
		);

		long started = System.nanoTime();
		// The fingerprint must exist before the look table, which ServerLookIds builds from it.
		this.fingerprint = RegistryFingerprint.of(server.registryAccess());
		long fingerprintMillis = (System.nanoTime() - started) / 1_000_000L;

		this.looks = LookStore.open(worldId.directory(), ServerLookIds.of(server.registryAccess(), fingerprint),
			VoxelCommon.LOGGER::warn);
		this.budget = new ComputeBudget(config.workers());
		// newFixedThreadPool rejects a count below one, so zero workers still gets one parser
		// thread. The budget takes the unclamped value.
		this.parsers = Executors.newFixedThreadPool(Math.max(1, config.workers()),
			Thread.ofPlatform().name("alrarex server chunk parser ", 0).daemon().factory());
		this.spaces = new LookSpaces(looks.table());
		Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
		this.lookColors = BlockColors.create(null).withLooks(spaces.forLevel(0), biomes::getId);
		this.dispatcher = new LodDispatcher(
			sessions, looks.table(), config, services::get, positions, transport, tickMonitor);

		// Installed only once the dispatcher exists, since ended calls it.
		sessions.listener(new LodSessions.Listener() {
			@Override
			public void started(UUID player, int session, String dimension) {
				active.add(player);
				// Take the position now rather than waiting for the next sampling tick.
				ServerPlayer target = server.getPlayerList().getPlayer(player);
				if (target != null) snapshot(target);
				ensureService(dimension);
			}

			@Override
			public void ended(UUID player) {
				active.remove(player);
				positions.remove(player);
				dispatcher.ended(player);
			}
		});

		VoxelCommon.LOGGER.info(
			"Alrarex LOD server on{}: world id {}{}, cache {}, registry fingerprint {} ({} ms), {} workers, radius up to {} chunks, saved chunks {}, terrain from the seed {}, {} KiB/s per player, {} KiB/s in total, look table {} entries",
			server.isDedicatedServer() ? "" : " for LAN guests",
			worldId.id(), worldId.adopted() ? " (taken over from a renamed folder)" : "",
			worldId.directory(), Long.toHexString(fingerprint), fingerprintMillis,
			config.workers(), config.maxRadiusChunks(),
			config.serveSavedChunks(), config.serveGeneratedTerrain(),
			config.playerKiBps(), config.globalKiBps(), looks.table().size());

		// Both flags are set last, so a throw anywhere above leaves them false for abandonOpen.
		// The fake sessions start after this because they need open to be true and the resources
		// above to be in place.
		this.open = true;
		this.opened = true;
		startFakeSessions();
	}

	/** The {@code alrarex.serverFakeSessions} harness: starts fake sessions flying from the overworld spawn. */
	private void startFakeSessions() {
		// Integer.getInteger gives 0 when the property is absent or not a number, so the harness
		// stays off.
		int fakeCount = Integer.getInteger("alrarex.serverFakeSessions", 0);
		if (fakeCount <= 0) return;
		try {
			ServerLevel overworld = server.overworld();
			String dimension = overworld.dimension().identifier().toString();
			ensureService(dimension); // someone is looking at the dimension being flown
			var spawn = overworld.getRespawnData().pos();
			var made = new FakeSessions(fakeCount, spawn.getX(), spawn.getZ(), dimension,
				(player, bytes) -> sessions.receive(player, dimension, bytes));
			WorldBorder border = overworld.getWorldBorder();
			// Set before start, so the transport routes replies to fake ids as soon as they begin
			// sending.
			this.fakes = made;
			made.start(() -> open, fake -> positions.put(fake.id(), new LodDispatcher.PlayerView(
				dimension, fake.x(), fake.z(),
				border.getMinX(), border.getMinZ(), border.getMaxX(), border.getMaxZ())));
			VoxelCommon.LOGGER.info("LOD server: {} fake LOD sessions flying from the spawn at {} blocks/s",
				fakeCount, FakeSessions.SPEED);
		} catch (RuntimeException error) {
			this.fakes = null;
			VoxelCommon.LOGGER.error("LOD server: the fake sessions could not start", error);
		}
	}

	/** Opens the dimension's engine off the server thread, the first time a player looks into it. */
	private void ensureService(String dimension) {
		// A dimension that is already open or still opening is skipped. A dimension that matches
		// no level opens nothing.
		if (services.containsKey(dimension) || openers.containsKey(dimension)) return;
		for (ServerLevel level : server.getAllLevels()) {
			if (!level.dimension().identifier().toString().equals(dimension)) continue;
			CompletableFuture<Void> done = new CompletableFuture<>();
			// Registered before the thread starts, so a second call during the open returns early
			// and close can wait on it.
			openers.put(dimension, done);
			Thread.ofVirtual().name("alrarex LOD open " + dimension).start(() -> {
				long started = System.nanoTime();
				try {
					// A quick dimension flap must not open a second engine while the first one
					// is still closing.
					awaitClosed(dimension);
					DimensionService service = DimensionService.start(level,
						lookColors, spaces, looks, config,
						budget.executor(parsers), budget,
						() -> playerChunks(dimension));
					// Checked after start, since the server may have begun stopping during the
					// open.
					if (open) {
						services.put(dimension, service);
						VoxelCommon.LOGGER.info("LOD server: {} opened off the server thread in {} ms",
							dimension, (System.nanoTime() - started) / 1_000_000L);
					} else {
						service.close(); // the server stopped while this dimension opened
					}
				} catch (IOException | RuntimeException error) {
					// One dimension that cannot open must not cost the others their LODs.
					VoxelCommon.LOGGER.error("LOD server: {} could not open; its players get no LODs", dimension, error);
				} finally {
					// Removed on failure too, so a later ensureService tries the dimension again.
					openers.remove(dimension);
					done.complete(null);
				}
			});
			return;
		}
	}

	/** Opens that are still running, by dimension. */
	private final Map<String, CompletableFuture<Void>> openers = new ConcurrentHashMap<>();

	/** Closes that are still running, by dimension; opening the dimension again waits for them. */
	private final Map<String, CompletableFuture<Void>> closers = new ConcurrentHashMap<>();

	/** Waits up to 30 s for a running close of the dimension to finish. */
	private void awaitClosed(String dimension) throws IOException {
		CompletableFuture<Void> closing = closers.get(dimension);
		if (closing == null) return;
		try {
			// On a timeout the open fails with an IOException and is logged. The dimension stays
			// closed until the next ensureService.
			closing.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while " + dimension + " was still closing", interrupted);
		} catch (ExecutionException | TimeoutException error) {
			throw new IOException("the previous service of " + dimension + " is still closing", error);
		}
	}

	/** The players' last-known chunk positions in a dimension: the pregeneration feed. */
	private List<int[]> playerChunks(String dimension) {
		// This includes fake sessions, which also write into positions.
		var chunks = new java.util.ArrayList<int[]>();
		for (var view : positions.values()) {
			if (view.dimension().equals(dimension)) {
				// Math.floor comes before the cast so negative coordinates land in the right
				// chunk. For example, x = -0.5 floors to -1, and -1 >> 4 = -1; a plain cast would
				// give 0 and chunk 0.
				chunks.add(new int[] { (int) Math.floor(view.x()) >> 4, (int) Math.floor(view.z()) >> 4 });
			}
		}
		return chunks;
	}

	/** The server tick: sampling, position snapshots, idle cleanup. Only retries opening while not open. */
	public void tick() {
		// Until open succeeds the tick does nothing else, because dispatcher and services are not
		// there yet.
		if (!opened) {
			// This runs every server tick; only the failing-but-serving case has a retry to
			// make, and the gate spaces those out by the retry interval.
			if (openGate.failing() && serving()) tryOpen();
			return;
		}
		// ticks counts only opened ticks. Every 10th tick, which is twice a second at the normal
		// 20 ticks per second.
		if (++ticks % POSITION_TICKS != 0) return;

		for (DimensionService service : services.values()) service.sampleServer();

		// Refresh the positions of the players with an active session.
		for (UUID player : active) {
			ServerPlayer target = server.getPlayerList().getPlayer(player);
			if (target != null) snapshot(target);
		}

		// ticks is already a multiple of 10 here, so this runs every 200 ticks, about every 10 s.
		if (ticks % (POSITION_TICKS * 20) == 0) closeIdle();
	}

	private void snapshot(ServerPlayer player) {
		ServerLevel level = player.level();
		WorldBorder border = level.getWorldBorder();
		positions.put(player.getUUID(), new LodDispatcher.PlayerView(
			level.dimension().identifier().toString(), player.getX(), player.getZ(),
			border.getMinX(), border.getMinZ(), border.getMaxX(), border.getMaxZ()));
	}

	/** Closes the dimensions nobody has been in for {@link #IDLE_CLOSE_NANOS}. */
	private void closeIdle() {
		for (var entry : services.entrySet()) {
			String dimension = entry.getKey();
			DimensionService service = entry.getValue();
			// Fake sessions count as occupants, since their positions are in the same map.
			boolean someone = positions.values().stream().anyMatch(view -> view.dimension().equals(dimension));
			if (someone) service.occupied();
			// The two-argument remove drops only this very service, so one that was replaced
			// meanwhile is left alone.
			if (!someone && service.idleNanos() >= IDLE_CLOSE_NANOS
				&& services.remove(dimension, service)) {
				// Close off the server thread so the tick does not wait for it.
				CompletableFuture<Void> done = new CompletableFuture<>();
				// Registered before the thread starts, so a reopen arriving at once finds it in
				// awaitClosed.
				closers.put(dimension, done);
				Thread.ofVirtual().name("alrarex LOD close " + dimension).start(() -> {
					try {
						service.close();
					} catch (RuntimeException error) {
						VoxelCommon.LOGGER.warn("LOD server: {} did not close cleanly", dimension, error);
					} finally {
						// The two-argument remove only drops this close's own entry.
						closers.remove(dimension, done);
						done.complete(null);
					}
				});
			}
		}
	}

	/** The socket output as the dispatcher sees it. */
	private final LodSessions.Transport transport = new LodSessions.Transport() {
		@Override
		public void send(UUID player, byte[] message) {
			send(player, message, () -> {});
		}

		@Override
		public void send(UUID player, byte[] message, Runnable written) {
			// Fake sessions are answered in-process.
			FakeSessions fake = fakes;
			if (fake != null && fake.owns(player)) {
				fake.receive(player, message);
				// written always runs: for fakes, for players who left, and for real sends once
				// the network future completes, so whatever waits on it is never left hanging.
				written.run();
				return;
			}
			ServerPlayer target = server.getPlayerList().getPlayer(player);
			if (target == null) {
				written.run(); // it left
				return;
			}
			ServerPlayNetworking.getSender(target).sendPacket(
				new LodPayload(message), future -> written.run());
		}
	};

	/** A LOD message from a client; tries to open first if serving but not yet open. */
	public void receive(ServerPlayer player, byte[] data) {
		// A client message can also trigger the retry, still spaced out by the gate.
		if (!opened && serving()) tryOpen();
		// Forwarded even when not open; the ServerInfo flags tell sessions whether to answer or
		// wait.
		sessions.receive(player.getUUID(), player.level().dimension().identifier().toString(), data);
	}

	/** A player changed dimension (portal, respawn). */
	public void dimensionChanged(ServerPlayer player) {
		sessions.dimensionChanged(player.getUUID(), player.level().dimension().identifier().toString());
	}

	public void disconnected(UUID player) {
		sessions.disconnected(player);
	}

	public ServerConfig config() {
		return config;
	}

	/**
	 * The serving switch itself. On a dedicated server always; within an integrated one
	 * only once it is published to LAN. Both need the setting enabled.
	 */
	public boolean serving() {
		return config.enabled() && (server.isDedicatedServer() || server.isPublished());
	}

	public boolean hold(boolean hold) {
		// Null before open and after a failed open. Returning false lets the caller report that
		// nothing was held.
		if (dispatcher == null) return false;
		dispatcher.operatorHold(hold);
		VoxelCommon.LOGGER.info("Alrarex LOD server: background work {} by an operator", hold ? "held" : "released");
		return true;
	}

	/** Rereads the settings (the command): live keys apply at once, the rest are reported. */
	public List<String> reload() {
		var problems = new ArrayList<String>();
		ServerConfig current = this.config;
		ServerConfig loaded = ServerConfig.load(configFile, current,
			System.getProperty("alrarex.serverLod"), problems::add);
		List<String> lines = new ArrayList<>(problems);
		List<String> live = current.changedKeys(loaded, true);
		List<String> later = current.changedKeys(loaded, false);
		// Only live keys change here. The others keep their current values until a restart, and
		// are only reported.
		this.config = current.withLiveValuesOf(loaded);
		if (dispatcher != null) dispatcher.reconfigure(this.config);
		lines.add(live.isEmpty() ? "No live setting changed." : "Applied: " + String.join(", ", live));
		if (!later.isEmpty()) lines.add("Needs a server restart: " + String.join(", ", later));
		VoxelCommon.LOGGER.info("Alrarex LOD server settings reloaded: {}", String.join(" | ", lines));
		return lines;
	}

	/** One status line per part. */
	public List<String> statusLines() {
		var lines = new ArrayList<String>();
		lines.add("Alrarex LOD serving " + (serving() ? "on" : "off") + ", " + sessions.statusLine());
		if (dispatcher != null) lines.add(dispatcher.statusLine());
		if (budget != null) lines.add("CPU tasks " + budget.active() + "/" + budget.limit()
			+ " across all dimensions and parsers");
		for (DimensionService service : services.values()) lines.add(service.shortStatus());
		// worldId is set before looks in open, so it is non-null here.
		if (looks != null) lines.add("looks " + looks.table().size() + ", world id " + worldId.id());
		return lines;
	}

	/** The log and dev-output line. */
	public String statusLine() {
		var line = new StringBuilder("LOD ").append(sessions.statusLine());
		if (dispatcher != null) line.append(", ").append(dispatcher.statusLine());
		if (budget != null) line.append(" | CPU ").append(budget.active()).append("/").append(budget.limit());
		if (fakes != null) line.append(" | ").append(fakes.statusLine());
		for (DimensionService service : services.values()) line.append(" | ").append(service.shortStatus());
		if (looks != null) line.append(" | looks ").append(looks.table().size());
		return line.toString();
	}

	@Override
	public void close() {
		// Cleared first so that openers finishing during the waits below close their own service.
		open = false;
		// Waits for running opens first, then for running closes.
		for (CompletableFuture<Void> opening : openers.values()) {
			try { opening.get(30, TimeUnit.SECONDS); } catch (Exception error) {
				VoxelCommon.LOGGER.warn("LOD server: a dimension still opening did not finish before the stop", error); }
		}
		for (CompletableFuture<Void> closing : closers.values()) {
			try { closing.get(30, TimeUnit.SECONDS); } catch (Exception error) {
				VoxelCommon.LOGGER.warn("LOD server: a dimension still closing did not finish before the stop", error); }
		}
		// The dispatcher reads services through services::get, so it stops before they close.
		if (dispatcher != null) dispatcher.close();
		for (DimensionService service : services.values()) {
			VoxelCommon.LOGGER.info("LOD server: {}", service.statusLine());
			try { service.close(); } catch (RuntimeException error) {
				VoxelCommon.LOGGER.warn("LOD server: {} did not close cleanly", service.dimension, error); }
		}
		services.clear();
		// The parser pool and the look store are shared by every service, so they go only after
		// all services have closed.
		if (parsers != null) parsers.shutdownNow();
		if (looks != null) looks.close();
		VoxelCommon.LOGGER.info("LOD server stopped: {}", sessions.statusLine());
	}
}

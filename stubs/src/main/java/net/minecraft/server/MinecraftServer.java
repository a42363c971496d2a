// Stand-in for Minecraft's MinecraftServer: a world folder, its registries, levels, players and commands, and the tasks for its thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft server");
    /** The console's permission level: every command. */
    private static final int CONSOLE_PERMISSION = 4;
    /** Twenty ticks a second. */
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Path worldFolder;
    private final RegistryAccess registries;
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread runningThread = Thread.currentThread();
    private final Commands commands;
    private volatile boolean running = true;

    /** A server run by the thread that makes it; its commands are built at once. */
    public MinecraftServer(Path worldFolder, RegistryAccess registries) {
        this.worldFolder = worldFolder;
        this.registries = registries;
        this.commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED
                : Commands.CommandSelection.INTEGRATED, new CommandBuildContext(registries));
        if (isDedicatedServer()) {
            // The game's save-all, a dedicated server's command.
            commands.getDispatcher().register(Commands.literal("save-all")
                    .requires(Commands.hasPermission(CONSOLE_PERMISSION)).executes(context -> {
                        context.getSource().sendSuccess(() -> Component.literal("Saving the game"), false);
                        saveAllChunks();
                        context.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
                        return 1;
                    }));
        }
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /** The world's saved settings; its name is the world folder's. */
    public WorldData getWorldData() {
        return () -> worldFolder.toAbsolutePath().normalize().getFileName().toString();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    /** Called by each level as it is made. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    /** Makes the world's overworld from a seed: the overworld's terrain over its biomes. */
    public void createLevels(long seed) {
        new ServerLevel(this, Level.OVERWORLD, BuiltinDimensionTypes.OVERWORLD, new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.overworld(registries.lookupOrThrow(Registries.BIOME)),
                Holder.direct(NoiseGeneratorSettings.overworld())), seed);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    /** Whether players from other machines can join. */
    public boolean isPublished() {
        return false;
    }

    /** Whether joining players must be signed in; the stand-in has no sign-in to check, so the choice changes nothing. */
    public void setUsesAuthentication(boolean usesAuthentication) {
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console as a command source: every permission, replies to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, CONSOLE_PERMISSION, false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    /** Writes every loaded chunk of every level to its region files. */
    public void saveAllChunks() {
        for (ServerLevel level : levels.values()) {
            LOGGER.info("Saving chunks for level '{}'", level.dimension().identifier());
            level.getChunkSource().saveAllChunks();
        }
    }

    public Thread getRunningThread() {
        return runningThread;
    }

    /** Queues a task for the server thread, which runs it in {@link #runAllTasks()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks in order, on the calling thread. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * Runs the server on the calling thread: started, then a tick every 50 ms and the queued tasks, until halted; then
     * the tasks queued before the halt (a leaving player's disconnect), and the stop, which saves every loaded chunk.
     */
    public void runServer() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        LOGGER.info("Done!");
        for (long next = System.nanoTime(); running; LockSupport.parkNanos(next - System.nanoTime())) {
            tickServer();
            runAllTasks();
            next += TICK_NANOS;
        }
        runAllTasks();
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        saveAllChunks();
    }

    /** One tick, between the tick-start and tick-end listeners. */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Asks the server to stop; with wait, and called from another thread, waits for the server thread to end. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && Thread.currentThread() != runningThread) {
            try {
                runningThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

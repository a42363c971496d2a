// Stand-in for Minecraft's client Main: a client that opens a singleplayer world from the seed on the command line (or,
// with --multiplayer, joins a dedicated server run in this process) and is played from lines typed on standard input,
// printing what the game would show: chat, screens and their widgets, the debug screen.
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.MoltenVk;

import java.io.Console;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.SharedConstants;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Main {
    private static final String HELP = "Lines: tick [n], frame [n], move <x> <y> <z> [yaw [pitch]], "
            + "load <chunkX> <chunkZ> [radius], unload <chunkX> <chunkZ> [radius], place <x> <y> <z> <block>, "
            + "/<command>, options, press <label>, screen, debug, quit";
    /** The player's permission level: the owner of a singleplayer world, an operator on the server. */
    private static final int OPERATOR = 4;
    private static final String PLAYER = "Player";

    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final UUID playerId;
    /** Client ticks and level frames so far, counted on the client thread. */
    private final AtomicLong ticks = new AtomicLong();
    private final AtomicLong frames = new AtomicLong();

    private Main(Minecraft minecraft, MinecraftServer server, UUID playerId) {
        this.minecraft = minecraft;
        this.server = server;
        this.playerId = playerId;
    }

    /**
     * {@code [--gameDir dir] [--world name] [--seed number] [--multiplayer]}: the singleplayer world is
     * {@code saves/<world>} of the game dir, the server's world {@code server/<world>}. The game runs until
     * {@code quit} or until a mod stops it; then the client leaves the world and the server stops.
     */
    public static void main(String[] args) {
        ReloadableResourceManager resources = new ReloadableResourceManager(Main.class.getClassLoader());
        RenderSystem.initRenderer(new GpuDevice(new DeviceInfo(1.0), new ShaderManager(resources), MoltenVk.deviceOnMacOs()));
        Minecraft minecraft = new Minecraft(resources, new ModelManager());
        Window window = minecraft.getWindow();
        minecraft.gameRenderer = new GameRenderer(
                new TextureTarget("Main", window.getWidth(), window.getHeight(), true), new Camera());

        boolean multiplayer = Arrays.asList(args).contains("--multiplayer");
        long seed = Long.parseLong(option(args, "--seed", "0"));
        Path world = minecraft.gameDirectory.toPath().resolve(multiplayer ? "server" : "saves")
                .resolve(option(args, "--world", "world"));
        MinecraftServer server = startServer(world, multiplayer, seed);
        ServerLevel overworld = server.overworld();
        UUID playerId = UUID.nameUUIDFromBytes(PLAYER.getBytes(StandardCharsets.UTF_8));
        ServerData entry = multiplayer ? new ServerData("Minecraft Server", "localhost", ServerData.Type.OTHER) : null;
        ClientLevel level = new ClientLevel(overworld.dimension(), overworld.dimensionType(), server.registryAccess(),
                overworld.getSeaLevel(), BiomeManager.obfuscateSeed(seed));
        minecraft.joinServer(server, entry, level, playerId, PLAYER);

        Main game = new Main(minecraft, server, playerId);
        ClientTickEvents.END_CLIENT_TICK.register(client -> game.ticks.incrementAndGet());
        LevelRenderEvents.END_MAIN.register(context -> game.frames.incrementAndGet());
        Thread console = new Thread(game::readConsole, "Client console");
        console.setDaemon(true);
        console.start();
        try {
            minecraft.run();
        } finally {
            minecraft.disconnect();
            server.halt(true);
        }
    }

    /** A server made, and then run, on its own thread, with its overworld from the seed. */
    private static MinecraftServer startServer(Path world, boolean dedicated, long seed) {
        CompletableFuture<MinecraftServer> made = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            MinecraftServer server;
            try {
                server = dedicated ? new DedicatedServer(world, VanillaRegistries.createLookup())
                        : new IntegratedServer(world, VanillaRegistries.createLookup());
                server.createLevels(seed);
            } catch (RuntimeException | Error error) {
                made.completeExceptionally(error);
                throw error;
            }
            made.complete(server);
            server.runServer();
        }, "Server thread");
        thread.start();
        return made.join();
    }

    /** Plays each typed line in order, once the one before it is done; a line from a pipe is echoed after "> ". */
    private void readConsole() {
        Console terminal = System.console();
        boolean echo = terminal == null || !terminal.isTerminal();
        for (String line; (line = IO.readln()) != null; ) {
            String typed = line.strip();
            if (typed.isEmpty()) continue;
            if (echo) print("> " + typed);
            if (typed.equals("quit")) {
                minecraft.execute(minecraft::stop);
                return;
            }
            try {
                play(typed);
            } catch (RuntimeException error) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                print("Could not do '" + typed + "': " + cause);
            }
        }
    }

    private void play(String typed) {
        String[] words = typed.split("\\s+");
        if (typed.startsWith("/")) {
            CommandSourceStack player = new CommandSourceStack(
                    message -> minecraft.execute(() -> print("[CHAT] " + message.getString())), OPERATOR, false);
            onServer(() -> {
                server.getCommands().performPrefixedCommand(player, typed);
                return null;
            });
            // The replies were queued for the client thread: a pass there shows them before the next line.
            onClient(() -> {
            });
            return;
        }
        switch (words[0]) {
            case "tick" -> await(ticks, count(words));
            case "frame" -> await(frames, count(words));
            case "move" -> move(words);
            case "load" -> load(words);
            case "unload" -> onClient(() -> square(words, pos -> minecraft.level.getChunkSource().drop(pos)));
            case "place" -> place(words);
            case "options" -> onClient(() -> {
                minecraft.gui.setScreen(new OptionsScreen(new PauseScreen(true), minecraft.options));
                printScreen();
            });
            case "press" -> onClient(() -> press(typed.substring("press".length()).strip()));
            case "screen" -> onClient(this::printScreen);
            case "debug" -> onClient(this::printDebug);
            default -> print(HELP);
        }
    }

    private static long count(String[] words) {
        return words.length > 1 ? Long.parseLong(words[1]) : 1;
    }

    /** Waits until the client has counted this many more ticks or frames. */
    private static void await(AtomicLong counter, long count) {
        long target = counter.get() + count;
        while (counter.get() < target) LockSupport.parkNanos(1_000_000L);
    }

    /** The player moves, and turns when given a facing; the server hears of it. */
    private void move(String[] words) {
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        double z = Double.parseDouble(words[3]);
        float[] facing = onClient(() -> {
            LocalPlayer player = minecraft.player;
            player.setPos(x, y, z);
            if (words.length > 4) {
                float pitch = words.length > 5 ? Float.parseFloat(words[5]) : 0f;
                player.absSnapRotationTo(Float.parseFloat(words[4]), pitch);
            }
            return new float[] {player.getYRot(), player.getXRot()};
        });
        onServer(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            return player.teleportTo(player.level(), x, y, z, Set.of(), facing[0], facing[1], true);
        });
    }

    /** The server sends the chunks of the square; the client receives them. */
    private void load(String[] words) {
        List<LevelChunk> sent = onServer(() -> {
            List<LevelChunk> chunks = new ArrayList<>();
            square(words, pos -> chunks.add(server.overworld().getChunk(pos.x(), pos.z())));
            return chunks;
        });
        onClient(() -> sent.forEach(chunk -> minecraft.level.getChunkSource().receive(chunk)));
    }

    /** The chunks within the radius (third number, 0 if none) of the chunk at the first two numbers. */
    private static void square(String[] words, Consumer<ChunkPos> each) {
        int x = Integer.parseInt(words[1]);
        int z = Integer.parseInt(words[2]);
        int radius = words.length > 3 ? Integer.parseInt(words[3]) : 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) each.accept(new ChunkPos(x + dx, z + dz));
        }
    }

    /** The block is set in the server's chunk, and the update reaches the client's level. */
    private void place(String[] words) {
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[4]));
        if (block == null) throw new IllegalArgumentException("no block " + words[4]);
        BlockState state = block.defaultBlockState();
        onServer(() -> server.overworld().getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, 3));
        onClient(() -> minecraft.level.setBlock(pos, state, 3));
    }

    /** Clicks the open screen's widget with that label (or, failing that, the first whose label starts with it). */
    private void press(String label) {
        Screen screen = minecraft.gui.screen();
        List<AbstractWidget> widgets = screen == null ? List.of() : widgets(screen);
        AbstractWidget found = widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElse(widgets.stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst()
                        .orElse(null));
        if (found == null) {
            print("No widget labelled '" + label + "'");
            return;
        }
        MouseButtonEvent click = new MouseButtonEvent(found.getX() + found.getWidth() / 2.0,
                found.getY() + found.getHeight() / 2.0, new MouseButtonInfo(0, 0));
        found.mouseClicked(click, false);
        found.mouseReleased(click);
        printScreen();
    }

    /**
     * The open screen: its title, the rows of its lists (all of them, as if scrolled through), then its other widgets
     * row by row; buttons in brackets, hidden widgets left out.
     */
    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            print("No screen open");
            return;
        }
        print("Screen: " + screen.getTitle().getString());
        if (screen instanceof ConfirmScreen confirm) print("  " + confirm.getMessage().getString());
        List<List<AbstractWidget>> rows = new ArrayList<>();
        Map<Integer, List<AbstractWidget>> others = new TreeMap<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                others.computeIfAbsent(widget.getY(), y -> new ArrayList<>()).add(widget);
            } else if (child instanceof ContainerEventHandler list) {
                for (GuiEventListener row : list.children()) rows.add(widgets((ContainerEventHandler) row));
            }
        }
        rows.addAll(others.values());
        for (List<AbstractWidget> row : rows) {
            row.sort(Comparator.comparingInt(AbstractWidget::getX));
            List<String> shown = new ArrayList<>();
            for (AbstractWidget widget : row) {
                if (!widget.visible) continue;
                String text = widget.getMessage().getString();
                if (widget instanceof StringWidget) shown.add(text);
                else shown.add("[" + text + "]" + (widget.active ? "" : " (inactive)"));
            }
            if (!shown.isEmpty()) print("  " + String.join("  ", shown));
        }
    }

    /** The widgets of a screen, those in its lists too. */
    private static List<AbstractWidget> widgets(ContainerEventHandler container) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : container.children()) {
            if (child instanceof AbstractWidget widget) widgets.add(widget);
            else if (child instanceof ContainerEventHandler inner) widgets.addAll(widgets(inner));
        }
        return widgets;
    }

    /** Opens the debug screen if it is closed, and prints its lines: the game's, then those of each entry shown. */
    private void printDebug() {
        if (!minecraft.debugEntries.isOverlayVisible()) minecraft.debugEntries.setOverlayVisible(true);
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        print("Debug screen");
        print("  Minecraft " + SharedConstants.getCurrentVersion().name() + " (" + minecraft.getFps() + " fps)");
        print(String.format(Locale.ROOT, "  XYZ: %.3f / %.3f / %.3f, facing yaw %.1f pitch %.1f", player.getX(),
                player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        print("  Chunks: " + level.getChunkSource().getLoadedChunksCount() + " held");
        for (Identifier id : minecraft.debugEntries.getCurrentlyEnabled()) {
            DebugScreenEntry entry = DebugScreenEntries.allEntries().get(id);
            if (entry == null || !entry.isAllowed(false)) continue;
            entry.display((group, lines) -> lines.forEach(line -> print("  " + line)), level,
                    level.getChunkSource().getChunkNow(player.chunkPosition().x(), player.chunkPosition().z()), null);
        }
    }

    private void onClient(Runnable action) {
        CompletableFuture.runAsync(action, minecraft::execute).join();
    }

    private <T> T onClient(Supplier<T> action) {
        return minecraft.submit(action).join();
    }

    /** Runs on the server thread and waits for it. */
    private <T> T onServer(Supplier<T> action) {
        return CompletableFuture.supplyAsync(action, server::execute).join();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private static String option(String[] args, String name, String fallback) {
        int at = Arrays.asList(args).indexOf(name);
        return at >= 0 && at + 1 < args.length ? args[at + 1] : fallback;
    }
}

// Stand-in for Minecraft's client (Minecraft): the running client's options, resources, level and player, its screens,
// its play connection to a server in this process, and the loop that runs queued tasks, ticks and frames on the client
// thread.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final float EYE_HEIGHT = 1.62f;
    private static final float FOV_DEGREES = 70.0f;
    private static final float NEAR_PLANE = 0.05f;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    /** Set once rendering is set up, which needs the GPU device. */
    public GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final ResourceManager resourceManager;
    private final ModelManager modelManager;
    private final Window window = new Window(854, 480);
    /** The window's swapchain. */
    private final VulkanGpuSurface swapchain = new VulkanGpuSurface(3);
    private final DeltaTracker deltaTracker = new DeltaTracker(System.currentTimeMillis());
    private final LanguageManager languageManager;
    private final PackRepository resourcePackRepository;
    private final FramerateLimitTracker framerateLimitTracker;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final ResourceLoadStateTracker reloadStateTracker = new ResourceLoadStateTracker();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    /** The play connection while joined: the server it reaches and both of its ends. */
    private MinecraftServer joinedServer;
    private ServerGamePacketListenerImpl serverConnection;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    private long frameTimeNs;
    private int fps;
    private int framesThisSecond;
    private long secondStartNanos = System.nanoTime();

    /**
     * The client of the game folder Fabric Loader names, run by the thread that makes it; the mods start once it is
     * the instance, before the resources load.
     */
    public Minecraft(ResourceManager resourceManager, ModelManager modelManager) {
        this.resourceManager = resourceManager;
        this.modelManager = modelManager;
        this.gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
        this.options = new Options(gameDirectory);
        this.framerateLimitTracker = new FramerateLimitTracker(options);
        this.languageManager = new LanguageManager(options.languageCode);
        this.resourcePackRepository = new PackRepository(gameDirectory.toPath().resolve("resourcepacks"));
        instance = this;
        Launcher.startClient();
        languageManager.onResourceManagerReload(resourceManager);
        resizeGui();
        updateTitle();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public boolean isEnforceUnicode() {
        return options.forceUnicodeFont().get();
    }

    /** Lays the GUI out again at the scale the options ask for and the window allows. */
    public void resizeGui() {
        int scale = window.calculateScale(options.guiScale().get(), isEnforceUnicode());
        gui.resize(Math.ceilDiv(window.getWidth(), scale), Math.ceilDiv(window.getHeight(), scale));
    }

    /** How the player last moved the focus; the stand-in draws no focus, so it is not kept. */
    public void setLastInputType(InputType type) {
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** The entry of the server the client joined, or null in singleplayer. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * Joins a level of a server running in this process, as the game's login does: the server gets a player at its
     * spawn and the play connection, whose payloads reach the server on its thread and this client on the client
     * thread; then the server's and the client's join listeners hear of it. An integrated server becomes this client's
     * singleplayer world, any other the multiplayer server of the entry. The level is the client's, made for the
     * server level's dimension.
     */
    public void joinServer(MinecraftServer server, ServerData entry, ClientLevel joined, UUID id, String name) {
        disconnect();
        ServerPlayer serverPlayer = new ServerPlayer(server.getLevel(joined.dimension()), id, name);
        BlockPos spawn = serverPlayer.level().getRespawnData().pos();
        serverPlayer.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        ServerGamePacketListenerImpl toClient = new ServerGamePacketListenerImpl(serverPlayer,
                (channel, data) -> execute(() -> ClientPlayNetworking.receive(this, channel, data)));
        server.getPlayerList().getPlayers().add(serverPlayer);
        PacketSender toServer = new PacketSender(PayloadTypeRegistry.serverboundPlay(),
                (channel, data) -> server.execute(() -> ServerPlayNetworking.receive(serverPlayer, channel, data)));
        ClientPlayNetworking.connected(toServer, ServerPlayNetworking::receives);
        singleplayerServer = server instanceof IntegratedServer integrated ? integrated : null;
        currentServer = singleplayerServer == null ? entry : null;
        joinedServer = server;
        serverConnection = toClient;
        connection = new ClientPacketListener(joined.registryAccess());
        level = joined;
        levelRenderer.setLevel(joined);
        player = new LocalPlayer(joined, id, name);
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        server.execute(() -> ServerPlayConnectionEvents.JOIN.invoker()
                .onPlayReady(toClient, ServerPlayNetworking.getSender(serverPlayer), server));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, toServer, this);
    }

    /** Leaves the joined server, if any: both ends' disconnect listeners hear of it, and the client drops its level. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        ClientPlayNetworking.disconnected();
        MinecraftServer server = joinedServer;
        ServerGamePacketListenerImpl leaving = serverConnection;
        server.execute(() -> {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(leaving, server);
            server.getPlayerList().getPlayers().remove(leaving.player);
        });
        level = null;
        levelRenderer.setLevel(null);
        player = null;
        singleplayerServer = null;
        currentServer = null;
        joinedServer = null;
        serverConnection = null;
        connection = null;
    }

    /** Reloads the resource packs: the language is read again; the rest is read on demand, so this completes at once. */
    public CompletableFuture<Void> reloadResourcePacks() {
        languageManager.onResourceManagerReload(resourceManager);
        reloadStateTracker.finishReload();
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the task on the client thread: now when called there, else at the next pass of the loop. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks queued from other threads, in order, on the calling thread. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, this::execute);
    }

    /** The game loop: passes until {@link #stop()}, then Fabric API's client-stopping listeners run. */
    public void run() {
        while (running) {
            runTick(true);
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public void stop() {
        running = false;
    }

    /** One pass of the loop: the queued tasks, the ticks due, then a frame, then a wait to keep to the frame rate limit. */
    private void runTick(boolean advanceGameTime) {
        long start = System.nanoTime();
        runAllTasks();
        int ticks = deltaTracker.advanceTime(System.currentTimeMillis());
        if (advanceGameTime) {
            for (int i = 0; i < Math.min(10, ticks); i++) tick();
        }
        renderFrame(advanceGameTime);
        long rest = NANOS_PER_SECOND / framerateLimitTracker.getFramerateLimit() - (System.nanoTime() - start);
        if (rest > 0) LockSupport.parkNanos(rest);
    }

    /** One client tick: the open screen and the level, then Fabric API's end-of-tick listeners. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * One frame, counted. Once rendering is set up: the main target takes the window's size, a swapchain image is
     * acquired, the level is drawn seen from the player's eyes, the main target is blitted to the image (the frame time
     * runs from the acquire to here), then the work is submitted and the image presented.
     */
    public void renderFrame(boolean advanceGameTime) {
        long start = System.nanoTime();
        if (gameRenderer != null) {
            RenderTarget main = gameRenderer.mainRenderTarget();
            if (main.width != window.getWidth() || main.height != window.getHeight()) {
                main.resize(window.getWidth(), window.getHeight());
            }
            swapchain.acquireNextTexture();
            long acquired = System.nanoTime();
            if (level != null && player != null) {
                extractCamera(levelRenderState.cameraRenderState);
                levelRenderer.renderLevel(gameRenderer, levelRenderState);
            }
            swapchain.blit(gameRenderer.mainRenderTarget().getColorTextureView());
            frameTimeNs = System.nanoTime() - acquired;
            RenderSystem.getDevice().createCommandEncoder().submit();
            swapchain.present();
        }
        framesThisSecond++;
        if (start - secondStartNanos >= NANOS_PER_SECOND) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStartNanos = start;
        }
    }

    /** The camera at the player's eyes, looking where the player looks, with this frame's fog. */
    private void extractCamera(CameraRenderState camera) {
        RenderTarget target = gameRenderer.mainRenderTarget();
        int renderDistance = options.getEffectiveRenderDistance();
        camera.pos.set(player.getX(), player.getY() + EYE_HEIGHT, player.getZ());
        camera.yRot = player.getYRot();
        camera.cameraEntityPartialTicks = gameRenderer.mainCamera().getCameraEntityPartialTicks(deltaTracker);
        camera.depthFar = renderDistance * 16 * 4.0f;
        camera.projectionMatrix.setPerspective((float) Math.toRadians(FOV_DEGREES), target.width / (float) target.height,
                NEAR_PLANE, camera.depthFar);
        camera.viewRotationMatrix.rotationX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180.0f));
        camera.fogData = fogRenderer.setupFog(gameRenderer.mainCamera(), renderDistance, deltaTracker, level);
        camera.initialized = true;
    }

    /** The CPU time of the last frame. */
    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    /** Frames drawn in the last whole second. */
    public int getFps() {
        return fps;
    }

    /** Shows the window title; the stand-in has no window to put it on, so it is logged. */
    public void updateTitle() {
        LOGGER.info("Window title: {}", createTitle());
    }

    private String createTitle() {
        return "Minecraft " + SharedConstants.getCurrentVersion().name();
    }
}

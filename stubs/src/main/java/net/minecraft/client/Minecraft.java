// Stand-in for Minecraft's client (Minecraft): the running client's options, resources, level and player, its screens,
// and the loop that runs queued tasks, ticks and frames on the client thread.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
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
    private InputType lastInputType = InputType.NONE;
    private volatile boolean running = true;
    private long frameTimeNs;
    private int fps;
    private int framesThisSecond;
    private long secondStartNanos = System.nanoTime();

    /** The client of the game folder Fabric Loader names, run by the thread that makes it. */
    public Minecraft(ResourceManager resourceManager, ModelManager modelManager) {
        this.resourceManager = resourceManager;
        this.modelManager = modelManager;
        this.gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
        this.options = new Options(gameDirectory);
        this.framerateLimitTracker = new FramerateLimitTracker(options);
        this.languageManager = new LanguageManager(options.languageCode);
        this.resourcePackRepository = new PackRepository(gameDirectory.toPath().resolve("resourcepacks"));
        instance = this;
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

    public void setLastInputType(InputType type) {
        lastInputType = type;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** The in-process server of a singleplayer world, or null when playing on another server. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** The entry of the server the client joined, or null in singleplayer. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    /** Reloads the resource packs; the stand-in's resources are read on demand, so this completes at once. */
    public CompletableFuture<Void> reloadResourcePacks() {
        reloadStateTracker.startReload();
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
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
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

    /** One frame: the level seen from the player's eyes, once rendering is set up; timed and counted. */
    private void renderFrame(boolean advanceGameTime) {
        long start = System.nanoTime();
        if (level != null && player != null && gameRenderer != null) {
            extractCamera(levelRenderState.cameraRenderState);
            levelRenderer.renderLevel(gameRenderer, levelRenderState);
        }
        frameTimeNs = System.nanoTime() - start;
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

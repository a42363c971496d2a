package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * A repeatable performance run: wait for the world, steady the camera, warm up, turn at a constant rate while timing
 * every frame, write a report, and quit.
 *
 * <p>Conditions are put into a known state. On the integrated server the player is moved to the pose position, in flight
 * where allowed, at noon, with clear weather.
 *
 * <p>Several poses run through the same bench: each runs warm-up, window and report, and when the last window ends the
 * driver summarizes all poses on one {@code INFO} line and asks the client to stop.
 */
final class Benchmark {
    /** Report schema version; bump on incompatible field changes. */
    static final String SCHEMA = "alrarex-bench/1";

    /** Start yaw, degrees; the window sweeps it by {@code benchYawDegPerSec * benchSeconds}. */
    static final float START_YAW = (float) Double.parseDouble(System.getProperty("alrarex.benchStartYaw", "0"));

    /** Pitch, degrees (0 = horizon, 90 = straight down). */
    static final float PITCH = (float) Double.parseDouble(System.getProperty("alrarex.benchPitch", "0"));

    /**
     * Travel during the window as {@code x,y,z} per second of elapsed measurement time. Empty keeps the pose spot for the
     * whole window.
     */
    static final DevFlags.BenchPos MOVE = parseMove(System.getProperty("alrarex.benchMove", ""));

    /** Longest wait for pending GPU results and the end capture before the report is written anyway. */
    private static final long FINISH_TIMEOUT_NANOS = 15_000_000_000L;

    /** Interval between {@code INFO} status lines while warming up. */
    private static final long WARMUP_LOG_NANOS = 10_000_000_000L;

    /** Where the {@linkplain GpuFrameTimer GPU timer} sits in the frame; same phrase in every report. */
    private static final String GPU_METHOD =
            "RenderPearl timestamp queries (vkCmdWriteTimestamp2, ALL_COMMANDS) at Minecraft.renderFrame start and before the swapchain blit, polled without waiting";

    /**
     * Per pose the order is WARMUP, then START_CAPTURE only when capturing, then READY, MEASURING
     * and FINISHING, then WARMUP for the next pose or DONE. WAITING_FOR_WORLD occurs once, before
     * the first pose.
     */
    private enum State {WAITING_FOR_WORLD, WARMUP, START_CAPTURE, READY, MEASURING, FINISHING, DONE}

    private final DevFlags flags;
    private final BenchPlan plan;
    private final boolean capture;

    private State state = State.WAITING_FOR_WORLD;

    /** Nanotime at world join; origin of the run's elapsed time in the summary. */
    private long joinNanos;

    /** Timestamp common to all report files of this session. */
    private String runStamp;

    /** The local player's id, used to find its server-side counterpart. */
    private UUID playerId;

    /** The pose currently being run. */
    private int poseIndex;

    /** All of the {@linkplain #poseIndex current pose} that is not the plan; rebuilt at every pose start. */
    private Window window;

    /** Nanotime when the current frame's {@code renderFrame} began on the render thread; 0 outside the window. */
    private long renderFrameStartNanos;

    /** A GPU span was begun this frame and has not been ended yet. */
    private boolean gpuFrameOpen;

    /**
     * Client frames since construction, counted in every state; the capture handshake compares
     * against it.
     */
    private long frameCount;

    // A requested capture runs at the start of a later client frame, outside any renderFrame; its completion callback
    // may arrive frames later.
    private boolean captureRequested;
    private long captureRequestFrame;
    /**
     * Written from the capture callback, which may run on another thread.
     */
    private volatile boolean captureDone;

    /** Everything belonging to one pose run. Replaced wholesale at each pose start, so no flag here needs resetting. */
    private final class Window {
        /** Identity and the aim start: exactly what the plan knows about the pose. */
        final BenchPose pose;
        final float startYaw;
        /** Pitch, degrees, applied through the whole pose. */
        final float pitch;
        /** Nanotime when this pose began; warm-up runs from here. */
        final long beganNanos;
        /** Decides when warm-up ends, from the registered readiness checks, a per-pose minimum and a maximum. */
        final WarmupGate gate;
        /** Nanotime of the last warm-up status {@code INFO} line. */
        long lastWarmupLog;
        long measureStartNanos;
        long lastFrameStartNanos;
        long finishStartNanos;
        /**
         * Created in prepareMeasurement and null during warm-up; the render hooks reach them only
         * through a renderFrame begun while MEASURING.
         */
        FrameTimes frames;
        FrameTimes renderWork;
        FrameTimes swapchainAndPresent;
        int framesWithScreen;
        GpuFrameTimer gpu;
        /** Why {@linkplain #gpu} is missing; null while it exists. */
        String gpuUnavailable;
        GcRecorder gcRecorder;
        /**
         * Two totals, collection count then milliseconds, read at measurement start.
         */
        long[] gcAtStart;
        Map<String, Object> environmentAtStart;
        List<String> otherClientsAtStart;
        /** Registry snapshot taken at window end. */
        Map<String, Object> extra;
        final List<String> screenshots = new ArrayList<>();
        final Map<String, Object> run = new LinkedHashMap<>();
        /** Travel applied since measurement start; stays 0 without {@linkplain #MOVE}. */
        double moveX, moveY, moveZ;

        /** The conditions fixed at every pose start that every later stage needs back. */
        Window(BenchPose pose, long beganNanos, int index) {
            this.pose = pose;
            this.startYaw = pose.startYaw(START_YAW);
            this.pitch = pose.pitch(PITCH);
            this.beganNanos = beganNanos;
            this.lastWarmupLog = beganNanos;
            this.gate = new WarmupGate(
                    flags.benchWarmup(),
                    beganNanos,
                    flags.benchWarmup().minSeconds(index));
        }

        /** The yaw the window ends on: {@linkplain #startYaw start} plus {@code yawDegPerSec * seconds}. */
        float endYaw() {
            // For example start 0, 30 deg/s and 12 s give 360, which aim wraps to 0 but the report
            // keeps as 360.
            return (float) (startYaw + flags.benchYawDegPerSec() * flags.benchSeconds());
        }
    }

    Benchmark(DevFlags flags) {
        this.flags = flags;
        this.plan = new BenchPlan(flags.poses(), flags.multiPose());
        this.capture = flags.captureOnce();
        // Registers the vanilla readiness checks.
        BenchReadiness.register(new VanillaReadiness());
    }

    /**
     * Advances the state machine one client frame. Called at the start of each client frame with
     * {@code now} = {@code System.nanoTime()}.
     */
    void onFrameStart(long now) {
        Minecraft minecraft = Minecraft.getInstance();

        frameCount++;
        // A request made during frame N stores N, so the capture runs at the start of frame N+1
        // and never inside the frame that asked for it.
        if (captureRequested && frameCount > captureRequestFrame) {
            captureBetweenFrames(minecraft);
        }

        switch (state) {
            case WAITING_FOR_WORLD -> {
                // Waits until no screen is open, so the run does not start behind a menu.
                if (minecraft.player != null && minecraft.level != null && minecraft.gui.screen() == null) enterWorld(minecraft, now);
            }
            case WARMUP -> warmup(minecraft, now);
            case START_CAPTURE -> {
                // The start aim is held while the start capture is pending.
                aim(minecraft.player, window.startYaw);
                if (captureDone) prepareMeasurement(minecraft);
            }
            // Measurement starts one frame after prepareMeasurement, so the allocations and
            // environment collection done there fall outside every measured frame interval.
            case READY -> startMeasuring(minecraft, now);
            case MEASURING -> measureFrame(minecraft, now);
            case FINISHING -> {
                // Holds the end aim while GPU results and the capture settle.
                aim(minecraft.player, window.endYaw());
                if (window.gpu != null) window.gpu.poll();
                boolean gpuSettled = window.gpu == null || window.gpu.pendingCount() == 0;
                boolean captured = !capture || captureDone;
                // After FINISH_TIMEOUT_NANOS the report is written with whatever GPU results and
                // screenshots have arrived by then.
                if ((gpuSettled && captured) || now - window.finishStartNanos > FINISH_TIMEOUT_NANOS) finishPose(minecraft, now);
            }
            case DONE -> {
            }
        }
    }

    /** {@code Minecraft.renderFrame} began on the render thread. */
    void onRenderFrameStart() {
        if (state != State.MEASURING) return;
        renderFrameStartNanos = System.nanoTime();
        if (window.gpu == null) return;
        window.gpu.begin();
        gpuFrameOpen = true;
    }

    /**
     * {@code Minecraft.renderFrame} finished on the render thread.
     *
     * <p>The wall time is split into {@linkplain Minecraft#getFrameTimeNs render work} and the rest of the frame.
     */
    void onRenderFrameEnd() {
        // Zero marks that no renderFrame began inside the window; clearing it below allows at most
        // one sample per begun frame.
        if (renderFrameStartNanos == 0L) return;
        long wall = System.nanoTime() - renderFrameStartNanos;
        renderFrameStartNanos = 0L;
        long work = Minecraft.getInstance().getFrameTimeNs();
        // Both series skip the same frames, so cpuRender and cpuSwapchainAndPresent always have
        // equal counts.
        if (work <= 0L || work > wall) return; // no usable sample this frame
        window.renderWork.add(work);
        // Swapchain acquire, submit and present: the rest of the frame's wall time.
        window.swapchainAndPresent.add(Math.max(1L, wall - work));
    }

    /**
     * Right before the swapchain blit.
     *
     * <p>The {@linkplain GpuFrameTimer GPU time} this ends is therefore the render work up to the swapchain blit, read
     * back without waiting.
     */
    void onBeforeSwapchainBlit() {
        // Both the blit hook and the submit hook end the span. The flag makes whichever comes
        // first close it and the other a no-op, and keeps end() from running without a matching
        // begin().
        if (!gpuFrameOpen) return;
        gpuFrameOpen = false;
        window.gpu.end();
    }

    /** {@code Minecraft.renderFrame} reached its submit: closes the frame's GPU span if it is still open. */
    void onRenderFrameSubmit() {
        onBeforeSwapchainBlit();
    }

    /** Takes a requested capture at the start of a frame, between two renderFrame calls. */
    private void captureBetweenFrames(Minecraft minecraft) {
        captureRequested = false;
        // Kept here because the callback may complete frames later, after beginPose has replaced
        // the window; the path must land in the pose that asked for it.
        Window current = window;
        // The second argument tells the plan whether this is the start-of-window capture or the
        // end-of-window one.
        String label = plan.screenshotLabel(poseIndex, state == State.START_CAPTURE);
        DevScreenshots.capture(minecraft.gameRenderer.mainRenderTarget(), label, path -> {
            if (path != null) {
                synchronized (current.screenshots) { current.screenshots.add(path.toString()); }
            }
            // Set even when the capture yields no path, so START_CAPTURE and FINISHING never wait
            // for a screenshot that will not come.
            captureDone = true;
        });
    }

    private void enterWorld(Minecraft minecraft, long now) {
        joinNanos = now;
        runStamp = Util.getFilenameFormattedDateTime();
        playerId = minecraft.player.getUUID();
        if (minecraft.getSingleplayerServer() == null) {
            VoxelClient.LOGGER.warn("Bench: no integrated server, position, time and weather are not controlled");
        }
        VoxelClient.LOGGER.info("Bench: in world; {} pose(s) {}, warm-up {} (max {} s per pose), then {} s at {} deg/s each",
                plan.size(), describePoses(), flags.benchWarmup().describe(), flags.benchWarmup().maxSeconds(),
                flags.benchSeconds(), flags.benchYawDegPerSec());
        beginPose(minecraft, 0, now);
    }

    private String describePoses() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) names.add(plan.pose(i).describe());
        return String.join(", ", names);
    }

    private void beginPose(Minecraft minecraft, int index, long now) {
        poseIndex = index;
        window = new Window(plan.pose(index), now, index);
        state = State.WARMUP;
        // This flag lives on the Benchmark, not in the Window, so replacing the window does not
        // reset it.
        captureDone = false;
        // GC recording is optional; without it the report has no extra.gc.
        try {
            window.gcRecorder = GcRecorder.start();
        } catch (RuntimeException | LinkageError error) {
            VoxelClient.LOGGER.warn("Bench: GC notifications unavailable, no extra.gc: {}", String.valueOf(error));
        }
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null) prepareServer(server, playerId, window);
        // Aim before warm-up so the warm-up builds the view that will be measured.
        aim(minecraft.player, window.startYaw);
        // A pose list names the label in the name already, so only where the pose stands follows it.
        VoxelClient.LOGGER.info("Bench: {}{}, warm-up {}", plan.name(poseIndex), window.pose.where(),
                flags.benchWarmup().covered()
                        ? "until covered (" + flags.benchWarmup().describe() + ", min " + flags.benchWarmup().minSeconds(index)
                        + " s, max " + flags.benchWarmup().maxSeconds() + " s)"
                        : "fixed " + flags.benchWarmup().fixedSeconds() + " s");
    }

    /**
     * Server-side conditions for a pose: teleport to its position, in flight where allowed, then noon and clear weather.
     */
    private static void prepareServer(IntegratedServer server, UUID playerId, Window window) {
        DevFlags.BenchPos pos = window.pose.pos();
        float yaw = window.startYaw;
        float pitch = window.pitch;
        // Runs on the server thread; the player is looked up there by id because the client's
        // player object is not the server's.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                VoxelClient.LOGGER.warn("Bench: server player not found, conditions not set");
                return;
            }
            if (pos != null) {
                // An empty relative set makes the coordinates and rotation absolute.
                player.teleportTo(player.level(), pos.x(), pos.y(), pos.z(), Set.of(), yaw, pitch, true);
                // Creative fly keeps the spot against gravity; without mayfly (survival) this is a no-op.
                if (player.getAbilities().mayfly && !player.getAbilities().flying) {
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                }
                VoxelClient.LOGGER.info("Bench: teleported to {}, {}, {} (flying={})", pos.x(), pos.y(), pos.z(), player.getAbilities().flying);
            }
            // Suppressed output keeps the time and weather commands from echoing into chat.
            CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
            // 6000 ticks is noon in the game's day cycle.
            server.getCommands().performPrefixedCommand(source, "time set 6000");
            server.getCommands().performPrefixedCommand(source, "weather clear");
        });
    }

    private void warmup(Minecraft minecraft, long now) {
        // Hold the start aim throughout warm-up.
        aim(minecraft.player, window.startYaw);
        WarmupGate.Result result = window.gate.update(now, BenchReadinessRegistry.checkAll(BenchReadiness.registered()));
        if (result == null) {
            // Still warming up: log progress at intervals.
            if (now - window.lastWarmupLog >= WARMUP_LOG_NANOS) {
                window.lastWarmupLog = now;
                VoxelClient.LOGGER.info("Bench: {} warming up {} s: {}",
                        plan.name(poseIndex), Math.round((now - window.beganNanos) / 1e9), window.gate.statusLine());
            }
            return;
        }
        String line = plan.name(poseIndex) + " warm-up ended after " + result.seconds() + " s ("
                + result.ended().name().toLowerCase(Locale.ROOT) + ": " + result.reason() + "): " + window.gate.statusLine();
        // Only a warm-up that ended as held logs at INFO; any other ending is logged as a warning.
        if (result.held()) VoxelClient.LOGGER.info("Bench: {}", line);
        else VoxelClient.LOGGER.warn("Bench: {}", line);
        if (capture) {
            // Screenshot of the warmed-up start view before measuring.
            state = State.START_CAPTURE;
            requestCapture();
        } else {
            prepareMeasurement(minecraft);
        }
    }

    private void prepareMeasurement(Minecraft minecraft) {
        state = State.READY;
        Window w = window;
        aim(minecraft.player, w.startYaw);

        // Capacity sized for about 400 fps, with a floor of 1024 samples: 30 s gives 12000, 2 s
        // gives 1024.
        int expected = Math.max(1024, flags.benchSeconds() * 400);
        w.frames = new FrameTimes(expected);
        w.renderWork = new FrameTimes(expected);
        w.swapchainAndPresent = new FrameTimes(expected);
        try {
            // The GPU timer can be switched off to rule it out as a factor.
            if (!flags.benchGpuTimer()) throw new IllegalStateException("disabled by -Dalrarex.benchGpuTimer=false");
            w.gpu = GpuFrameTimer.create(expected);
        } catch (RuntimeException | LinkageError error) {
            w.gpu = null;
            w.gpuUnavailable = String.valueOf(error);
            VoxelClient.LOGGER.warn("Bench: GPU timestamps unavailable, CPU frame time only: {}", w.gpuUnavailable);
        }
        w.environmentAtStart = BenchEnvironment.collect(minecraft);
        if (w.gcRecorder != null) w.gcRecorder.beforeWindow();
        w.otherClientsAtStart = BenchEnvironment.otherClients();
        w.run.put("playerStart", playerState(minecraft));
        VoxelClient.LOGGER.info("Bench: {} measuring {} s ({} other Minecraft clients running)",
                plan.name(poseIndex), flags.benchSeconds(), w.otherClientsAtStart.size());
    }

    private void startMeasuring(Minecraft minecraft, long now) {
        state = State.MEASURING;
        Window w = window;
        w.measureStartNanos = now;
        // Seeds the first interval, which is taken in the next frame.
        w.lastFrameStartNanos = now;
        w.gcAtStart = BenchEnvironment.gcTotals();
        if (w.gcRecorder != null) w.gcRecorder.windowStart();
        aim(minecraft.player, w.startYaw);
    }

    private void measureFrame(Minecraft minecraft, long now) {
        Window w = window;
        // Each sample is the interval between successive client frame starts; the first one runs
        // from the frame in which startMeasuring ran.
        w.frames.add(now - w.lastFrameStartNanos);
        if (minecraft.gui.screen() != null) w.framesWithScreen++;
        w.lastFrameStartNanos = now;
        if (w.gpu != null) w.gpu.poll();

        long elapsed = now - w.measureStartNanos;
        // The frame that crosses the limit has already been recorded above; from here on only the
        // end aim is held and no further intervals are added.
        if (elapsed >= flags.benchSeconds() * 1_000_000_000L) {
            state = State.FINISHING;
            w.finishStartNanos = now;
            if (w.gcRecorder != null) w.gcRecorder.windowEnd();
            // Snapshot at window end, so later frames do not change the counters.
            w.extra = BenchStatsRegistry.snapshotAll(BenchStats.registered());
            aim(minecraft.player, w.endYaw());
            if (capture) requestCapture(); // end-of-window screenshot
            return;
        }

        // Travel and turn follow the elapsed measurement time.
        if (MOVE != null) {
            // Travel is recomputed from elapsed time, not accumulated: 2 blocks/s on x at 1.5 s
            // into the window gives moveX = 3.0.
            w.moveX = MOVE.x() * elapsed / 1e9;
            w.moveY = MOVE.y() * elapsed / 1e9;
            w.moveZ = MOVE.z() * elapsed / 1e9;
        }
        // The turn is likewise absolute: start 0, 45 deg/s and 2 s elapsed give yaw 90.
        aim(minecraft.player, (float) (w.startYaw + flags.benchYawDegPerSec() * elapsed / 1e9));
    }

    /**
     * Asks for one capture. The client frame counter at request time is the handshake: the capture itself runs at the
     * start of a later frame.
     */
    private void requestCapture() {
        captureDone = false;
        captureRequested = true;
        captureRequestFrame = frameCount;
    }

    /** The constant-travel vector, or null without {@code -Dalrarex.benchMove}; unparsable input is logged and ignored. */
    private static DevFlags.BenchPos parseMove(String text) {
        // Null or blank means no travel, so aim holds the pose spot.
        if (text == null || text.isBlank()) return null;
        try {
            return DevFlags.BenchPos.parse(text);
        } catch (IllegalArgumentException error) {
            VoxelClient.LOGGER.warn("Ignoring -Dalrarex.benchMove={}: {}", text, error.getMessage());
            return null;
        }
    }

    /** Statistics done: write the report, then start the next pose or log the summary and end the run. */
    private void finishPose(Minecraft minecraft, long now) {
        Window w = window;
        // Own stamp per report, next to the session stamp.
        String reportStamp = Util.getFilenameFormattedDateTime();
        Path file = FabricLoader.getInstance().getGameDir().resolve("bench")
                .resolve(plan.reportFileName(runStamp, reportStamp, poseIndex)).toAbsolutePath();
        Map<String, Object> report;
        try {
            report = buildReport(minecraft, w, file);
        } catch (RuntimeException error) {
            // DONE is set before failing so no later frame re-enters this method.
            state = State.DONE;
            VoxelClient.LOGGER.error("Bench: report failed", error);
            DevExit.fail("benchmark report could not be built: " + error);
            return;
        }
        // The whole report on one log line, for readers of the log.
        VoxelClient.LOGGER.info("BENCH {}", BenchJson.compact(report));
        try {
            BenchJson.write(file, report);
            VoxelClient.LOGGER.info("Bench: {} report written to {}", plan.name(poseIndex), file);
        } catch (IOException error) {
            state = State.DONE;
            VoxelClient.LOGGER.error("Bench: could not write {}", file, error);
            DevExit.fail("benchmark report could not be written: " + error);
            return;
        }
        // Only closed with no queries pending; otherwise it is left open.
        if (w.gpu != null && w.gpu.pendingCount() == 0) w.gpu.close();
        plan.record(outcome(w, report, file));

        // The next pose starts in this same frame, with this frame's time as its warm-up origin.
        if (!plan.last(poseIndex)) {
            beginPose(minecraft, poseIndex + 1, now);
            return;
        }

        state = State.DONE;
        VoxelClient.LOGGER.info(plan.summaryLine((now - joinNanos) / 1e9));
        // End the session instead of leaving it idling in the world.
        DevExit.requestStop("benchmark complete");
    }

    private BenchPlan.Outcome outcome(Window w, Map<String, Object> report, Path file) {
        // These casts depend on the value types buildReport stores under frames.avgFps,
        // onePercentLowFps and count; changing those types there makes this throw
        // ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> frames = (Map<String, Object>) report.get("frames");
        WarmupGate.Result warmup = w.gate.result();
        return new BenchPlan.Outcome(poseIndex, w.pose.label(), file.getFileName().toString(),
                (Double) frames.get("avgFps"), (Double) frames.get("onePercentLowFps"),
                (Integer) frames.get("count"), warmup == null ? 0.0 : warmup.seconds(),
                warmup == null ? "?" : warmup.ended().name().toLowerCase(Locale.ROOT)
                        + (warmup.waived().isEmpty() ? "" : " (waived " + String.join(", ", warmup.waived()) + ")"));
    }

    /** Assembles the schema version {@link #SCHEMA} report of {@code w}'s pose. */
    private Map<String, Object> buildReport(Minecraft minecraft, Window w, Path file) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", SCHEMA);
        report.put("timestamp", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        report.put("file", file.toString());

        Map<String, Object> run = w.run;
        WarmupGate.Result warmup = w.gate.result();
        run.put("benchSeconds", flags.benchSeconds());
        // Covered warm-up reports the measured duration, or null without a gate result; fixed
        // warm-up reports the configured seconds.
        run.put("warmupSeconds", flags.benchWarmup().covered()
                ? (warmup == null ? null : warmup.seconds()) : (double) flags.benchWarmup().fixedSeconds());
        run.put("yawDegPerSec", flags.benchYawDegPerSec());
        run.put("pitchDeg", w.pitch);
        run.put("startYawDeg", w.startYaw);
        run.put("endYawDeg", w.endYaw());
        DevFlags.BenchPos pos = w.pose.pos();
        run.put("benchPos", pos == null ? null : List.of(pos.x(), pos.y(), pos.z()));
        run.put("benchMove", MOVE == null ? null : List.of(MOVE.x(), MOVE.y(), MOVE.z()));
        // Seconds from world join to the start of this pose's measurement.
        run.put("pose", plan.poseFields(poseIndex, w.startYaw, w.pitch, (w.measureStartNanos - joinNanos) / 1e9));
        run.put("warmup", w.gate.report());
        run.put("playerEnd", playerState(minecraft));
        // Frames measured while a screen was open, so affected runs can be spotted.
        run.put("framesWithScreenOpen", w.framesWithScreen);
        // The capture callback adds to this list under the same lock, so it is copied while the
        // lock is held.
        synchronized (w.screenshots) { run.put("screenshots", List.copyOf(w.screenshots)); }
        report.put("run", run);

        FrameStats cpu = FrameStats.of(w.frames.toArray());
        Map<String, Object> frames = new LinkedHashMap<>();
        frames.put("measure", "wall clock (System.nanoTime) between successive Minecraft.runTick starts");
        frames.put("count", cpu.count());
        frames.put("seconds", FrameStats.round(cpu.totalSeconds(), 3));
        frames.put("avgFps", FrameStats.round(cpu.avgFps(), 2));
        frames.put("onePercentLowFps", FrameStats.round(cpu.onePercentLowFps(), 2));
        frames.put("pointOnePercentLowFps", FrameStats.round(cpu.pointOnePercentLowFps(), 2));
        frames.put("frameMs", cpu.frameMsMap());
        report.put("frames", frames);

        // cpuRender is the render work inside renderFrame; cpuSwapchainAndPresent is the rest of its wall time
        // (see onRenderFrameEnd).
        if (w.renderWork.size() > 0) {
            Map<String, Object> work = new LinkedHashMap<>();
            work.put("measure", "Minecraft.getFrameTimeNs(): renderFrame CPU time from after the swapchain acquire to after the blit, excluding submit, present and the frame limiter");
            work.put("count", w.renderWork.size());
            work.put("frameMs", FrameStats.of(w.renderWork.toArray()).frameMsMap());
            report.put("cpuRender", work);
        }
        if (w.swapchainAndPresent.size() > 0) {
            Map<String, Object> wait = new LinkedHashMap<>();
            wait.put("measure", "wall time of Minecraft.renderFrame minus cpuRender: swapchain acquire, submit (MoltenVK encodes here), present; several ms here with small cpuRender and gpu means the frame rate was paced by presentation, not by rendering");
            wait.put("count", w.swapchainAndPresent.size());
            wait.put("frameMs", FrameStats.of(w.swapchainAndPresent.toArray()).frameMsMap());
            report.put("cpuSwapchainAndPresent", wait);
        }

        if (w.gpu != null) {
            report.put("gpu", w.gpu.report(GPU_METHOD));
        } else {
            Map<String, Object> none = new LinkedHashMap<>();
            none.put("available", false);
            none.put("reason", w.gpuUnavailable);
            report.put("gpu", none);
        }

        // Environment at measurement start plus JVM and window state at the end.
        Map<String, Object> environment = new LinkedHashMap<>(w.environmentAtStart);
        Map<String, Object> jvm = new LinkedHashMap<>(BenchEnvironment.jvm());
        long[] gc = BenchEnvironment.gcTotals();
        // gc[0] is the collection count and gc[1] the collection time in milliseconds. The end
        // totals are read when the report is built, so they also cover the finishing wait after
        // the window.
        jvm.put("gcCountDuringMeasure", gc[0] - w.gcAtStart[0]);
        jvm.put("gcMillisDuringMeasure", gc[1] - w.gcAtStart[1]);
        environment.put("jvmAtEnd", jvm);
        environment.put("windowAtEnd", BenchEnvironment.window(minecraft.getWindow()));
        environment.put("otherClientsAtStart", w.otherClientsAtStart);
        environment.put("otherClientsAtEnd", BenchEnvironment.otherClients());
        report.put("environment", environment);

        // GC activity during the window, for matching against frame spikes.
        Map<String, Object> extra = w.extra != null ? w.extra : BenchStatsRegistry.snapshotAll(BenchStats.registered());
        if (w.gcRecorder != null) {
            try {
                extra.put("gc", w.gcRecorder.report(w.measureStartNanos, w.frames.toArray()));
            } catch (RuntimeException error) {
                // On failure the recorder is closed and its error takes the place of the gc data
                // in the report.
                w.gcRecorder.close();
                extra.put("gc", Map.of("error", String.valueOf(error)));
            }
        }
        report.put("extra", extra);
        return report;
    }

    private static Map<String, Object> playerState(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Without a local player the entry is null.
        if (player == null) return null;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", FrameStats.round(player.getX(), 2));
        map.put("y", FrameStats.round(player.getY(), 2));
        map.put("z", FrameStats.round(player.getZ(), 2));
        map.put("dimension", player.level().dimension().identifier().toString());
        map.put("gameMode", minecraft.gameMode == null ? null : minecraft.gameMode.getPlayerMode().getName());
        map.put("flying", player.getAbilities().flying);
        return map;
    }

    private void aim(LocalPlayer player, float yaw) {
        // No window exists before the first pose begins, so nothing is aimed while waiting for the
        // world.
        if (player == null || window == null) return;
        DevFlags.BenchPos pos = window.pose.pos();
        if (pos != null) {
            // Reset every frame with velocity cleared, so client physics cannot drift the player
            // off the pose spot plus the travel so far. Without a pose position the player is left
            // where it is.
            player.setPos(pos.x() + window.moveX, pos.y() + window.moveY, pos.z() + window.moveZ);
            player.setDeltaMovement(Vec3.ZERO);
        }
        float pitch = window.pitch;
        // Yaw is wrapped but keeps its sign: 450 becomes 90, -30 stays -30. The report's endYawDeg
        // uses the unwrapped value from endYaw().
        yaw %= 360f;
        // Old and new rotation are set alike, so no interpolation eases the aim in over a few frames.
        player.setYRot(yaw);
        player.yRotO = yaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
        player.yHeadRot = yaw;
        player.yHeadRotO = yaw;
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
    }

}

/*
 * Runs a scripted tour of the LOD settings UI and live rendering from the client tick, and takes a
 * screenshot at each stop. install() reads a system property and turns each requested name into
 * Step records in a deque. tick() first waits for the world and for LOD coverage, then snapshots
 * the config and options. After that it runs one step at a time: it performs the step's action,
 * counts ticks until the ready check passes after the minimum wait or the timeout runs out, and
 * captures a screenshot. Steps share the stableTicks counter through selectionComplete(). The
 * options step adds more steps to the front of the queue while it runs, and when the queue is
 * empty finish() restores the snapshot and stops the game.
 */
package dev.alrarex.config;

import dev.alrarex.VoxelClient;
import dev.alrarex.client.LodClient;
import dev.alrarex.client.LodStatus;
import dev.alrarex.client.ResourceReloads;
import dev.alrarex.compat.ClientVersion;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.InputType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * Walks through the steps named by {@code -Dalrarex.openLodSettings} ({@code true}
 * means the options and settings screens), taking a screenshot after each step.
 *
 * <p>Configuration changes go directly to the config store rather than through the
 * screen. The settings, language and GUI scale are restored before the game quits.
 */
public final class LodSettingsDev {
    private static final int TICKS_PER_SECOND = 20;

    /** Wait for the player and the world to settle. */
    private static final int START_AFTER_TICKS = 100;

    /** Longest wait for full LOD coverage before starting anyway. */
    private static final int COVERAGE_TIMEOUT_TICKS = 3 * 60 * TICKS_PER_SECOND;

    /** Minimum settle time for a step, capped by its timeout. */
    private static final int SETTLE_TICKS = 15;

    /** Time given to a tooltip to appear. */
    private static final int TOOLTIP_TICKS = 40;

    /**
     * Number of consecutive readiness checks with zero missing tiles that selectionComplete()
     * needs before it reports the selection as settled.
     */
    private static final int STABLE_TICKS = 40;
    /**
     * Upper bound for steps that wait on live LOD state, 90 seconds or 1800 ticks; after it the
     * step is screenshotted anyway with a warning.
     */
    private static final int LIVE_TIMEOUT_TICKS = 90 * TICKS_PER_SECOND;

    /**
     * Pending steps in run order; planOptionsScales adds to the front, and every other planning
     * call adds to the back.
     */
    private final Deque<Step> steps = new ArrayDeque<>();
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Config snapshot taken when the walk starts; restoreSettings relies on it, so no step may
     * restore before tick() has set started.
     */
    private ConfigStore.Snapshot original;
    private int originalGuiScale;
    private String originalLanguage;
    private boolean originalPauseOnLostFocus;
    /**
     * Starts as an already completed future so that an isDone check passes before any language
     * switch has happened.
     */
    private CompletableFuture<Void> languageReload = CompletableFuture.completedFuture(null);
    /**
     * Counts only ticks with a loaded level and player; START_AFTER_TICKS and
     * COVERAGE_TIMEOUT_TICKS are both measured on this counter from the first such tick.
     */
    private long worldTicks;
    /**
     * Reload count read when a refinement close step begins; its ready check waits for the counter
     * to move past this value.
     */
    private int refinementReloadBefore;
    private boolean started;
    private boolean finished;
    private Step current;
    private long stepTicks;
    /**
     * Consecutive zero-missing-tile checks within the current step; it is reset whenever a new
     * step starts.
     */
    private long stableTicks;

    /**
     * A screenshot of null means the step only changes state; minTicks is counted before the ready
     * check is even consulted.
     */
    private record Step(String label, Runnable action, BooleanSupplier ready, int minTicks, int timeoutTicks,
            String screenshot) {
        Step(String label, Runnable action, BooleanSupplier ready, int timeoutTicks, String screenshot) {
            // The minimum wait is the settle time unless the timeout is shorter; a timeout of 1
            // gives min 1, and a timeout of 600 gives min 15.
            this(label, action, ready, Math.min(SETTLE_TICKS, timeoutTicks), timeoutTicks, screenshot);
        }
    }

    private LodSettingsDev() {}

    /** Arms the walk when the property asks for it; false, as the walk needs the LOD client. */
    public static boolean install() {
        // An unset property trims to empty and disarms the walk just as "false" does.
        String value = System.getProperty("alrarex.openLodSettings", "").trim();
        if (value.isEmpty() || value.equals("false")) {
            return false;
        }

        // "true" expands to the two UI tours; any other value is a comma list such as
        // "live,f3,ru", and each entry is trimmed and lowercased before planning.
        List<String> names = value.equals("true") ? List.of("options", "settings") : List.of(value.split(","));
        LodSettingsDev dev = new LodSettingsDev();
        for (String name : names) {
            dev.plan(name.trim().toLowerCase(Locale.ROOT));
        }
        // The tick handler is registered once for the whole walk; tick() ignores every call after
        // finish() has set finished.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> dev.tick());
        VoxelClient.LOGGER.info("Dev settings walk-through armed: {}", names);
        // Returns false in both paths.
        return false;
    }

    private void plan(String name) {
        switch (name) {
            case "options" -> {
                // The per-scale steps are planned when this step runs, once the
                // window's largest GUI scale is known.
                steps.add(new Step("options", this::planOptionsScales, () -> true, 1, null));
            }
            case "settings" -> {
                // Each of the three GUI steps is held for SETTLE_TICKS before its screenshot; the
                // scroll steps act on the screen the previous step opened.
                gui("settings-top", () -> minecraft.gui.setScreen(settingsScreen()));
                gui("settings-middle", () -> scroll(0.5));
                gui("settings-bottom", () -> scroll(1.0));
                // Focus the radius control and give its tooltip time to appear.
                steps.add(new Step("settings-tooltip", () -> {
                    LodSettingsScreen screen = settingsScreen();
                    minecraft.gui.setScreen(screen);
                    screen.focusRadiusForDev();
                }, () -> true, TOOLTIP_TICKS, TOOLTIP_TICKS, "settings-tooltip"));
                gui("settings-note", () -> {
                    // The screen is rebuilt after the radius change so that it shows the new
                    // config value.
                    change(c -> c.withRadiusChunks(512));
                    minecraft.gui.setScreen(settingsScreen());
                });
                // Puts back the snapshot so that the 512-chunk radius does not leak into later
                // steps.
                steps.add(new Step("settings-back", this::restoreSettings, () -> true, 1, null));
            }
            case "live" -> {
                live("live-1-default", () -> minecraft.gui.setScreen(null));
                live("live-2-quality-low", () -> change(c -> c.withQuality(LodConfig.Quality.LOW)));
                live("live-3-distance-96", () -> change(c -> c.withRadiusChunks(96)));
                live("live-4-back-fog-light", () -> {
                    // Restoring first means fog is the only change from the starting config, not
                    // layered on top of low quality and a 96-chunk radius.
                    restoreSettings();
                    change(c -> c.withDistantFog(LodConfig.FogStrength.LIGHT));
                });
                live("live-5-fog-off", () -> change(c -> c.withDistantFog(LodConfig.FogStrength.OFF)));
                steps.add(new Step("restore", this::restoreSettings, () -> true, 1, null));
            }
            case "refinement" -> {
                if (!ClientVersion.blockRefinementSupported()) {
                    VoxelClient.LOGGER.info("Dev settings walk-through: "
                            + "block refinement is unavailable on this Minecraft version");
                    // Nothing is queued for this name, so later names in the list still run.
                    break;
                }
                live("refinement-before", () -> minecraft.gui.setScreen(null));
                steps.add(new Step("refinement-off-open", () -> {
                    minecraft.gui.setScreen(settingsScreen());
                    change(c -> c.withChunkDissolve(false));
                }, () -> true, 60, 60, "refinement-off-open"));
                refinementReload("refinement-off-reloaded");
                steps.add(new Step("refinement-on-open", () -> {
                    minecraft.gui.setScreen(settingsScreen());
                    change(c -> c.withChunkDissolve(true));
                }, () -> true, 60, 60, "refinement-on-open"));
                refinementReload("refinement-on-reloaded");
            }
            case "packfar" -> {
                live("packfar-1-full", () -> {
                    minecraft.gui.setScreen(null);
                    change(c -> c.withPackFarDetail(LodConfig.PackFarDetail.FULL));
                });
                live("packfar-2-balanced", () ->
                        change(c -> c.withPackFarDetail(LodConfig.PackFarDetail.BALANCED)));
                live("packfar-3-low", () -> change(c -> c.withPackFarDetail(LodConfig.PackFarDetail.LOW)));
                steps.add(new Step("restore", this::restoreSettings, () -> true, 1, null));
            }
            case "toggle" -> {
                // With LODs off, the missing-tile count reads -1.
                steps.add(new Step("toggle-off", () -> {
                    minecraft.gui.setScreen(null);
                    change(c -> c.withEnabled(false));
                }, () -> LodClient.missingTiles() == -1, 60, 400, "toggle-off"));
                live("toggle-on", () -> change(c -> c.withEnabled(true)));
            }
            case "clear" -> {
                // Wait until the settings screen knows the cache size.
                steps.add(new Step("clear-before", () -> {
                    minecraft.gui.setScreen(settingsScreen());
                    scroll(0.5);
                }, () -> minecraft.gui.screen() instanceof LodSettingsScreen s
                        && s.cacheSizeKnownForDev(), SETTLE_TICKS, 600, "clear-before"));
                gui("clear-confirm", () -> {
                    if (minecraft.gui.screen() instanceof LodSettingsScreen s
                            && s.clearButtonForDev() != null) {
                        click(s.clearButtonForDev());
                    }
                });
                steps.add(new Step("clear-after", () -> {
                    // Press the confirmation's yes button.
                    Screen screen = minecraft.gui.screen();
                    if (screen == null) {
                        return;
                    }
                    for (AbstractWidget widget : Screens.getWidgets(screen)) {
                        // The button is matched by the translation key of its message rather than
                        // its displayed text, so the match does not depend on the active language.
                        if (widget.getMessage().getContents() instanceof TranslatableContents key
                                && key.getKey().equals("alrarex.settings.clearCache.confirmYes")) {
                            click(widget);
                            return;
                        }
                    }
                    VoxelClient.LOGGER.warn("Dev settings: no confirmation button on {}",
                            screen.getClass().getSimpleName());
                }, () -> selectionComplete() && minecraft.gui.screen() instanceof LodSettingsScreen s
                        && s.cacheSizeKnownForDev(), 60, LIVE_TIMEOUT_TICKS, "clear-after"));
            }
            // No screenshot; this only switches language, so any steps listed after it run in
            // Russian until finish().
            case "ru" -> steps.add(new Step("ru", () -> switchLanguage("ru_ru"),
                    () -> languageReload.isDone(), 1200, null));
            case "f3" -> steps.add(new Step("f3", () -> {
                // Close screens and make sure the HUD is showing.
                minecraft.gui.setScreen(null);
                if (minecraft.gui.hud.isHidden()) {
                    minecraft.gui.hud.toggle();
                }
                change(c -> c.withDebugOverlay(true));
                // Enables the debug overlay both in the LOD config and on the game's own debug
                // entries.
                minecraft.debugEntries.setOverlayVisible(true);
            }, () -> true, 60, "f3"));
            default -> VoxelClient.LOGGER.warn("Dev settings walk-through: unknown step {}", name);
        }
    }

    /**
     * A refinement-switch half: close the open screen, then wait for a resource
     * reload to have completed and for the LOD selection to be complete.
     */
    private void refinementReload(String label) {
        // The action records the reload count before it closes the screen, so only a reload that
        // happens after the close can satisfy the check.
        steps.add(new Step(label, this::closeRefinementScreen,
                () -> ResourceReloads.count() > refinementReloadBefore && selectionComplete(),
                60, LIVE_TIMEOUT_TICKS, label));
    }

    private void closeRefinementScreen() {
        refinementReloadBefore = ResourceReloads.count();
        Screen open = minecraft.gui.screen();
        if (open != null) {
            // onClose() is called before the screen is cleared so the screen's own close handling
            // runs instead of the screen just being dropped.
            open.onClose();
        }
        minecraft.gui.setScreen(null);
    }

    private void planOptionsScales() {
        // Scale 0 asks the window for its automatic scale, which is used here as the largest scale
        // the current window can fit.
        int max = minecraft.getWindow().calculateScale(0, minecraft.isEnforceUnicode());
        List<Step> planned = new ArrayList<>();
        // Scales run from 1 up to the window maximum, capped at 4; with a maximum of 3 this plans
        // options-gui1 to options-gui3.
        for (int scale = 1; scale <= Math.min(4, max); scale++) {
            int s = scale;
            planned.add(guiStep("options-gui" + s, () -> openOptions(s)));
        }
        planned.add(guiStep("options-auto", () -> openOptions(0)));
        // Focus first for the tooltip, then click.
        planned.add(new Step("options-tooltip", () -> focusSettingsButton(false),
                () -> true, TOOLTIP_TICKS, TOOLTIP_TICKS, "options-tooltip"));
        planned.add(guiStep("options-click", () -> focusSettingsButton(true)));
        planned.add(guiStep("options-return", this::closeSettingsAndCountButtons));
        // Adding in reverse to the front keeps the planned order and places all of these steps
        // before whatever was already queued after the options step.
        for (int i = planned.size() - 1; i >= 0; i--) {
            steps.addFirst(planned.get(i));
        }
    }

    private void openOptions(int guiScale) {
        minecraft.options.guiScale().set(guiScale);
        // The GUI is resized before the screen is built so that the new screen lays out at the new
        // scale.
        minecraft.resizeGui();
        minecraft.gui.setScreen(ClientVersion.optionsFromPause(new PauseScreen(true), minecraft.options));
    }

    /** A left click: press and release at the widget's centre on the current screen. */
    private void click(AbstractWidget widget) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        // Centre of the widget; a widget at x 100 with width 20 is clicked at x 110.0.
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0));
        // The press and release go straight to the screen's handlers, so no real cursor movement
        // is needed.
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        VoxelClient.LOGGER.info("Dev settings: clicked \"{}\" on {}, now showing {}",
                widget.getMessage().getString(), screen.getClass().getSimpleName(),
                minecraft.gui.screen() == null ? "no screen" : minecraft.gui.screen().getClass().getSimpleName());
    }

    private void switchLanguage(String code) {
        minecraft.gui.setScreen(null);
        minecraft.options.languageCode = code;
        minecraft.getLanguageManager().setSelected(code);
        // The returned future is what the "ru" step's ready check polls.
        languageReload = minecraft.reloadResourcePacks();
    }

    private void closeSettingsAndCountButtons() {
        if (minecraft.gui.screen() instanceof LodSettingsScreen settings) {
            settings.onClose();
        }
        Screen screen = minecraft.gui.screen();
        // Count the widgets OptionsButton recognises.
        long buttons = screen == null ? 0 : Screens.getWidgets(screen).stream()
                .filter(widget -> OptionsButton.find(List.of(widget)) != null)
                .count();
        VoxelClient.LOGGER.info("Dev settings: back on {} with {} icon button(s)",
                screen == null ? "no screen" : screen.getClass().getSimpleName(), buttons);
    }

    private void restoreSettings() {
        ConfigStore.get().restore(original);
        ConfigStore.get().save();
        // The same hook that change() calls, so restoring notifies the LOD client just as an edit
        // does.
        LodClient.settingsScreenClosed();
    }

    /** Focuses the settings icon button, or clicks it. */
    private void focusSettingsButton(boolean click) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            // The button is matched by its translated label text, so the comparison holds in
            // whatever language is currently loaded.
            if (widget instanceof SpriteIconButton
                    && widget.getMessage().getString().equals(
                            Component.translatable("alrarex.settings.button").getString())) {
                if (!click) {
                    // Keyboard input mode so the focused widget shows its tooltip.
                    minecraft.setLastInputType(InputType.KEYBOARD_TAB);
                    screen.setFocused(widget);
                    return;
                }
                double x = widget.getX() + widget.getWidth() / 2.0;
                double y = widget.getY() + widget.getHeight() / 2.0;
                MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0));
                // Log the hit-test state before clicking.
                Optional<GuiEventListener> hit = screen.getChildAt(x, y);
                VoxelClient.LOGGER.info("Dev settings: clicking the Options icon button at {} {} ({}x{} GUI): active {}, mouse over {}, in children {}, child at the point {}",
                        widget.getX(), widget.getY(), screen.width, screen.height,
                        widget.isActive(),
                        widget.isMouseOver(x, y), screen.children().contains(widget),
                        hit.map(child -> child == widget ? "the button"
                                : child.getClass().getSimpleName()).orElse("none"));
                boolean handled = screen.mouseClicked(event, false);
                screen.mouseReleased(event);
                VoxelClient.LOGGER.info("Dev settings: click handled {}, now showing {}", handled,
                        minecraft.gui.screen() == null ? "no screen"
                                : minecraft.gui.screen().getClass().getSimpleName());
                return;
            }
        }
        VoxelClient.LOGGER.warn("Dev settings: no Options icon button found on {}",
                screen.getClass().getSimpleName());
    }

    private LodSettingsScreen settingsScreen() {
        return new LodSettingsScreen(ClientVersion.optionsFromPause(new PauseScreen(true), minecraft.options));
    }

    private void gui(String label, Runnable action) {
        steps.add(guiStep(label, action));
    }

    private static Step guiStep(String label, Runnable action) {
        // GUI steps are ready at once and wait only SETTLE_TICKS, since their min and timeout are
        // equal.
        return new Step(label, action, () -> true, SETTLE_TICKS, label);
    }

    private void live(String label, Runnable action) {
        // Live steps need selectionComplete(); with the 15-tick minimum and 40 stable checks, the
        // earliest screenshot comes 54 ticks after the action.
        steps.add(new Step(label, action, this::selectionComplete, LIVE_TIMEOUT_TICKS, label));
    }

    private void scroll(double fraction) {
        if (minecraft.gui.screen() instanceof LodSettingsScreen screen) {
            screen.scrollTo(fraction);
        }
    }

    private void change(UnaryOperator<LodConfig> edit) {
        // Every edit is saved at once, so the config file reflects the walk until finish() or a
        // restore step puts the snapshot back.
        ConfigStore.get().change(edit);
        ConfigStore.get().save();
        LodClient.settingsScreenClosed();
    }

    private boolean selectionComplete() {
        // Has a side effect: it must be called at most once per tick, or the 40-check window would
        // shrink.
        stableTicks = LodClient.missingTiles() == 0 ? stableTicks + 1 : 0;
        return stableTicks >= STABLE_TICKS;
    }

    private void tick() {
        if (finished || minecraft.level == null || minecraft.player == null) {
            return;
        }
        worldTicks++;
        if (!started) {
            if (worldTicks < START_AFTER_TICKS) {
                return;
            }
            // Wait for full LOD coverage, but not forever.
            if (!LodStatus.fullCoverage() && worldTicks < COVERAGE_TIMEOUT_TICKS) {
                return;
            }
            started = true;
            // Keep the game running while the window is unfocused.
            originalPauseOnLostFocus = minecraft.options.pauseOnLostFocus;
            minecraft.options.pauseOnLostFocus = false;
            // The snapshot is taken only now, after settling, so the values saved are those in
            // effect when the walk begins.
            original = ConfigStore.get().snapshot();
            originalGuiScale = minecraft.options.guiScale().get();
            originalLanguage = minecraft.options.languageCode;
            VoxelClient.LOGGER.info("Dev settings walk-through starting (LOD coverage {})",
                    LodStatus.fullCoverage());
        }
        if (current == null) {
            // An empty queue at this point means every step is done.
            current = steps.poll();
            if (current == null) {
                finish();
                return;
            }
            stepTicks = 0;
            stableTicks = 0;
            VoxelClient.LOGGER.info("Dev settings step {}", current.label());
            // The action runs on the tick the step starts; readiness is first checked on the
            // following tick.
            current.action().run();
            return;
        }
        stepTicks++;
        // Short-circuiting means the ready check, and so the stable counter, is consulted only
        // once the minimum wait has passed.
        boolean ready = stepTicks >= current.minTicks() && current.ready().getAsBoolean();
        // Returns until the step is ready or the timeout is reached; a step that times out still
        // gets its screenshot.
        if (!ready && stepTicks < current.timeoutTicks()) {
            return;
        }
        if (!ready) {
            VoxelClient.LOGGER.warn("Dev settings step {}: not settled after {} ticks", current.label(), stepTicks);
        }
        if (current.screenshot() != null) {
            grab(current.screenshot());
        }
        current = null;
    }

    private void grab(String label) {
        // The timestamp prefix keeps repeated runs from overwriting each other.
        String name = Util.getFilenameFormattedDateTime() + "_lodsettings-" + label + ".png";
        // This path is used only for the log message.
        Path file = FabricLoader.getInstance().getGameDir().resolve("screenshots").resolve(name).toAbsolutePath();
        Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(), name,
                minecraft.gameRenderer.mainRenderTarget(), 1, message -> VoxelClient.LOGGER.info("Dev screenshot: {}", file));
    }

    private void finish() {
        finished = true;
        List<String> restored = new ArrayList<>();
        // Settings are restored unconditionally, while language, pause-on-focus and GUI scale are
        // written back only when they differ from the values saved at start.
        restoreSettings();
        restored.add("settings");
        if (!minecraft.options.languageCode.equals(originalLanguage)) {
            minecraft.options.languageCode = originalLanguage;
            restored.add("language");
        }
        if (minecraft.options.pauseOnLostFocus != originalPauseOnLostFocus) {
            minecraft.options.pauseOnLostFocus = originalPauseOnLostFocus;
            restored.add("pause on lost focus");
        }
        if (minecraft.options.guiScale().get() != originalGuiScale) {
            minecraft.options.guiScale().set(originalGuiScale);
            // Resizes after resetting the scale so that the GUI lays out at the restored value
            // before the game stops.
            minecraft.resizeGui();
            restored.add("GUI scale");
        }
        if (!restored.isEmpty()) {
            minecraft.options.save();
        }
        VoxelClient.LOGGER.info("Dev settings walk-through complete{}; quitting",
                restored.isEmpty() ? "" : ", restored " + restored);
        // Stops the game once restoration and the options save are done.
        minecraft.stop();
    }
}

package dev.alrarex.config;

import com.mojang.serialization.Codec;

import dev.alrarex.client.GcAdvice;
import dev.alrarex.client.LodClient;
import dev.alrarex.client.LodStatus;
import dev.alrarex.compat.ClientVersion;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.InputType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The LOD settings screen, opened from the Options screen.
 *
 * <p>Settings are grouped into labelled sections, each section a run of rows. Closing the screen
 * saves every change.
 */
public final class LodSettingsScreen extends OptionsSubScreen {
    /**
     * Prefix of every translation key this screen uses; section, option and value keys are
     * appended to it.
     */
    private static final String KEY = "alrarex.settings.";

    /** The radius, in chunks, above which the note under the radius slider is shown. */
    static final int NOTE_ABOVE_CHUNKS = 256;

    /** How often, in ticks, the cache size is measured again while the screen is open. */
    private static final int CACHE_REFRESH_TICKS = 100;

    /**
     * Captured when the screen is built, so that onClose can compare them with the values at close
     * and decide whether resources must be reloaded.
     */
    private final ConfigStore store = ConfigStore.get();
    private final boolean enabledAtOpen = store.current().enabled();
    private final boolean dissolveAtOpen = store.current().chunkDissolve();

    /** The radius slider, kept so it can be focused. */
    private @Nullable OptionInstance<Integer> radius;

    private @Nullable StringWidget radiusNote;

    /** The memory cap last shown under the radius slider, so {@link #tick} refreshes it on change. */
    private int shownMemoryLimit = -1;

    private @Nullable StringWidget cacheLabel;
    private @Nullable Button clearButton;
    /**
     * Negative means unknown: the size has not been measured yet, or the last measurement failed.
     * Zero means a known empty cache, which disables the clear button.
     */
    private long cacheBytes = -2;
    private int ticks;
    /**
     * Set while a measurement is in flight so that tick and showCacheSize never start a second
     * one.
     */
    private boolean cacheRequested;

    public LodSettingsScreen(Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, Component.translatable(KEY + "title"));
    }

    @Override
    protected void addOptions() {
        LodConfig c = store.current();
        int cores = Runtime.getRuntime().availableProcessors();

        list.addHeader(header("general"));
        list.addSmall(toggle("enabled", c.enabled(), LodConfig::withEnabled),
                choice("quality", LodConfig.Quality.values(), c.quality(), LodConfig.Quality::id,
                        LodConfig::withQuality));
        list.addBig(choice("packQuality", LodConfig.PackQuality.values(), c.packQuality(),
                LodConfig.PackQuality::id, LodConfig::withPackQuality));
        list.addBig(choice("packFarDetail", LodConfig.PackFarDetail.values(), c.packFarDetail(),
                LodConfig.PackFarDetail::id, LodConfig::withPackFarDetail));
        // A note under the radius slider, shown past NOTE_ABOVE_CHUNKS; a memory-capped world
        // replaces it with the limited radius (see {@link #updateRadiusNote}).
        radius = radiusOption(c.radiusChunks());
        list.addBig(radius);
        radiusNote = new TextCell(310,
                20, Component.translatable(KEY + "radius.note").withStyle(ChatFormatting.YELLOW), font);
        list.addBig(radiusNote);
        // Must run after radiusNote is assigned, because updateRadiusNote returns early while the
        // note is null.
        updateRadiusNote(c.radiusChunks());

        list.addHeader(header("generation"));
        list.addSmall(toggle("savedChunks", c.useSavedChunks(), LodConfig::withUseSavedChunks),
                toggle("exactGeneration", c.exactGeneration(), LodConfig::withExactGeneration));
        list.addBig(choice("exactDistance", LodConfig.ExactDistance.values(), c.exactDistance(),
                LodConfig.ExactDistance::id, LodConfig::withExactDistance));
        list.addSmall(toggle("serverLods", c.serverLods(), LodConfig::withServerLods));
        // Capped to what the machine's cores allow.
        list.addBig(intSlider("threads",
                1,
                LodConfig.maxThreads(cores),
                Math.min(c.generationThreads(), LodConfig.maxThreads(cores)),
                v -> Component.literal(Integer.toString(v)),
                LodConfig::withGenerationThreads));
        list.addBig(choice("generationSpeed", LodConfig.GenerationSpeed.values(), c.generationSpeed(),
                LodConfig.GenerationSpeed::id, LodConfig::withGenerationSpeed));
        Component genHint = generationHint();
        // With no advice there is no note row at all.
        if (genHint != null) {
            TextCell note = new TextCell(310, 20, genHint.copy().withStyle(
                    ChatFormatting.YELLOW), font);
            note.setTooltip(Tooltip.create(generationHintTooltip()));
            list.addBig(note);
        }

        list.addHeader(header("memory"));
        list.addBig(intSlider("gpuMemory", LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB, c.gpuMemoryGiB(),
                v -> Component.translatable(KEY + "gpuMemory.value", v),
                LodConfig::withGpuMemoryGiB));
        // The cache size and the clear button share one row.
        cacheLabel = new TextCell(150, 20, Component.empty(), font);
        clearButton =
                Button.builder(Component.translatable(KEY + "clearCache"), button -> confirmClear())
                        .tooltip(Tooltip.create(
                                LodClient.observedCache()
                                        ? Component.translatable(KEY + "clearCache.observedTooltip",
                                                formatBytes(LodClient.observedCacheCapBytes()))
                                        : Component.translatable(KEY + "clearCache.tooltip")))
                        .width(150)
                        .build();
        list.addSmall(cacheLabel, clearButton);
        // Runs only once both cache widgets exist. It also starts the first measurement when a
        // cache directory is present.
        showCacheSize();

        list.addHeader(header("look"));
        list.addSmall(choice("fog", LodConfig.FogStrength.values(), c.distantFog(), LodConfig.FogStrength::id,
                        LodConfig::withDistantFog),
                toggle("antiAliasing", c.antiAliasing(), LodConfig::withAntiAliasing));
        // The chunk dissolve is offered only where block refinement is supported.
        if (ClientVersion.blockRefinementSupported()) {
            list.addSmall(
                    toggle("rippleFilter", c.rippleFilter(), LodConfig::withRippleFilter),
                    toggle("chunkDissolve", c.chunkDissolve(), LodConfig::withChunkDissolve));
        } else {
            list.addSmall(
                    toggle("rippleFilter", c.rippleFilter(), LodConfig::withRippleFilter));
        }

        list.addHeader(header("debug"));
        list.addSmall(
                toggle("tintLevels", c.tintLevels(), LodConfig::withTintLevels),
                toggle("horizonCulling", c.horizonCulling(), LodConfig::withHorizonCulling));
        list.addSmall(toggle("debugOverlay", c.debugOverlay(), LodConfig::withDebugOverlay));
    }

    /**
     * A hint about the JVM's garbage collector or heap; null when there is nothing to advise.
     */
    private static @Nullable Component generationHint() {
        GcAdvice advice = GcAdvice.current();
        // An empty hint means nothing to advise.
        if (advice.hint().isEmpty()) {
            return null;
        }
        // A collector with no option to name gets the heap hint instead.
        if (collectorArgument(advice.collector()) == null) {
            return Component.translatable(KEY + "gc.heap", heapGb(advice));
        }
        return Component.translatable(KEY + "gc.collector", advice.collector().displayName());
    }

    /** The advice that {@link #generationHint} prints, written out the way it has to be done. */
    private static Component generationHintTooltip() {
        GcAdvice advice = GcAdvice.current();
        String argument = collectorArgument(advice.collector());
        return argument != null
                ? Component.translatable(KEY + "gc.collector.tooltip", argument)
                : Component.translatable(KEY + "gc.heap.tooltip");
    }

    /** The HotSpot option that selects {@code collector}, or null when there is none to name. */
    private static @Nullable String collectorArgument(GcAdvice.Collector collector) {
        return switch (collector) {
            case SERIAL -> "-XX:+UseSerialGC";
            case PARALLEL -> "-XX:+UseParallelGC";
            default -> null;
        };
    }

    /** The maximum heap in GiB, to one decimal place. */
    private static String heapGb(GcAdvice advice) {
        // Locale.ROOT keeps the decimal point independent of the user's locale. For example,
        // 4294967296 bytes gives "4.0".
        return String.format(Locale.ROOT, "%.1f", advice.maxHeapBytes() / (double) (1L << 30));
    }

    @Override
    public void tick() {
        super.tick();
        // Refresh the note when the memory cap changes.
        if (LodStatus.memoryLimitedRadiusChunks() != shownMemoryLimit) {
            updateRadiusNote(store.current().radiusChunks());
        }
        // Measure the cache again periodically while the screen is open.
        if (++ticks % CACHE_REFRESH_TICKS == 0 && !cacheRequested) {
            requestCacheSize();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        store.save();
        LodClient.settingsScreenClosed();
        // Reload resources when the mod was switched, or the chunk dissolve changed while enabled.
        LodConfig closingAt = store.current();
        // && binds tighter than ||. A reload happens when the mod was switched on or off, or when,
        // with refinement supported and the mod enabled at close, the dissolve setting differs
        // from its value at open.
        if (closingAt.enabled() != enabledAtOpen
                || ClientVersion.blockRefinementSupported()
                        && closingAt.enabled()
                        && closingAt.chunkDissolve() != dissolveAtOpen) {
            minecraft.reloadResourcePacks();
        }
    }

    /** Flushed when the Options screen removes us, not only on the sub-screen's own Done. */
    @Override
    public void removed() {
        // Saving here as well covers closing paths that do not go through onClose.
        super.removed();
        store.save();
    }

    /** Scrolls the section list to a fraction of its range. */
    void scrollTo(double fraction) {
        if (list != null) {
            list.setScrollAmount(fraction * list.maxScrollAmount());
        }
    }

    /** The cache-clear button, for development use. */
    @Nullable Button clearButtonForDev() {
        return clearButton;
    }

    /** Whether the cache size is known. */
    boolean cacheSizeKnownForDev() {
        return cacheBytes >= 0;
    }

    /** Focuses the radius slider along the path keyboard navigation would build. */
    void focusRadiusForDev() {
        // Does nothing until the list and the slider exist.
        if (list == null || radius == null) return;
        AbstractWidget slider = list.findOption(radius);
        if (slider == null) return;
        for (GuiEventListener child : list.children()) {
            // The row holding the slider is the middle link of the focus path screen → list → row
            // → slider.
            if (child instanceof ContainerEventHandler entry && entry.children().contains(slider)) {
                // Marked as keyboard input so the focus is drawn as such.
                minecraft.setLastInputType(InputType.KEYBOARD_TAB);
                ComponentPath.path(this, ComponentPath.path(list, ComponentPath.path(entry, ComponentPath.leaf(slider))))
                        .applyFocus(true);
                return;
            }
        }
    }

    private static Component header(String section) {
        return Component.translatable(KEY + "section." + section)
                .withStyle(ChatFormatting.UNDERLINE, ChatFormatting.BOLD);
    }

    @FunctionalInterface
    private interface BooleanEdit {
        LodConfig apply(LodConfig config, boolean value);
    }

    @FunctionalInterface
    private interface ValueEdit<T> {
        LodConfig apply(LodConfig config, T value);
    }

    /** Edits always go through {@link ConfigStore#change}. */
    private void change(UnaryOperator<LodConfig> edit) {
        store.change(edit);
    }

    private OptionInstance<Boolean> toggle(String name, boolean value, BooleanEdit edit) {
        return OptionInstance.createBoolean(
                KEY + name,
                OptionInstance.cachedConstantTooltip(tooltip(name)),
                value,
                v -> change(c -> edit.apply(c, v)));
    }

    private <E extends Enum<E>> OptionInstance<E> choice(
            String name, E[] values, E value, Function<E, String> id, ValueEdit<E> edit) {
        // An id the codec does not know decodes to the option's initial value rather than failing.
        Codec<E> codec = Codec.STRING.xmap(s -> {
            for (E e : values) if (id.apply(e).equals(s)) return e;
            return value;
        }, id);
        return new OptionInstance<>(
                KEY + name,
                OptionInstance.cachedConstantTooltip(tooltip(name)),
                (caption, v) -> Component.translatable(KEY + name + "." + id.apply(v)),
                new OptionInstance.Enum<>(List.of(values), codec),
                value,
                v -> change(c -> edit.apply(c, v)));
    }

    private OptionInstance<Integer> intSlider(
            String name,
            int min,
            int max,
            int value,
            Function<Integer, Component> label,
            ValueEdit<Integer> edit) {
        return new OptionInstance<>(
                KEY + name,
                OptionInstance.cachedConstantTooltip(tooltip(name)),
                (caption, v) -> Options.genericValueLabel(caption, label.apply(v)),
                new OptionInstance.IntRange(min, max),
                Math.clamp(value, min, max),
                v -> change(c -> edit.apply(c, v)));
    }

    /** The radius slider, stepping over {@link RadiusSteps} (see {@link RadiusSlider}). */
    private OptionInstance<Integer> radiusOption(int value) {
        return new OptionInstance<>(
                KEY + "radius",
                OptionInstance.cachedConstantTooltip(tooltip("radius")),
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable("options.chunks", v)),
                new RadiusSlider(value),
                value,
                v -> {
                    change(c -> c.withRadiusChunks(v));
                    // Keeps the note in step with the slider without waiting for the next tick.
                    updateRadiusNote(v);
                });
    }

    private void updateRadiusNote(int chunks) {
        if (radiusNote == null) return;
        // A memory cap replaces the usual note with the limited radius.
        int limited = LodStatus.memoryLimitedRadiusChunks();
        // Recorded so that tick refreshes the note only when the cap changes.
        shownMemoryLimit = limited;
        if (limited >= 0) {
            radiusNote.setMessage(Component.translatable(KEY + "radius.memory", limited)
                    .withStyle(ChatFormatting.YELLOW));
            radiusNote.visible = true;
        } else {
            radiusNote.setMessage(Component.translatable(KEY + "radius.note")
                    .withStyle(ChatFormatting.YELLOW));
            // Shown only above the threshold; at exactly 256 chunks it stays hidden.
            radiusNote.visible = chunks > NOTE_ABOVE_CHUNKS;
        }
    }

    private static Component tooltip(String name) {
        return Component.translatable(KEY + name + ".tooltip");
    }

    private void showCacheSize() {
        if (cacheLabel == null || clearButton == null) {
            return;
        }
        boolean connected = LodClient.worldCacheDirectory() != null;
        // The button is disabled without a cache directory or when the cache is known to be empty.
        // An unknown size leaves it active.
        clearButton.active = connected && cacheBytes != 0;
        Component text;
        // Order matters: no world is reported first, then no cache directory, then an unmeasured
        // size.
        if (minecraft.level == null) {
            text = Component.translatable(KEY + "cache.noWorld");
        } else if (!connected) {
            text = Component.translatable(KEY + "cache.multiplayer");
        } else if (cacheBytes < 0) {
            text = Component.translatable(KEY + cacheValueKey(), Component.translatable(KEY + "cache.calculating"));
            if (!cacheRequested) {
                requestCacheSize();
            }
        } else {
            text = Component.translatable(KEY + cacheValueKey(), formatBytes(cacheBytes));
        }
        cacheLabel.setMessage(text.copy().withStyle(ChatFormatting.GRAY));
    }

    private static String cacheValueKey() {
        return LodClient.observedCache() ? "cache.observed" : "cache.value";
    }

    private void requestCacheSize() {
        if (LodClient.worldCacheDirectory() == null) {
            return;
        }
        cacheRequested = true;
        // The size arrives off the render thread, so fields and widgets are touched only inside
        // minecraft.execute. An error leaves the size unknown.
        LodClient.worldCacheBytes().whenComplete((bytes, error) -> minecraft.execute(() -> {
            // Cleared before showCacheSize so that it is free to request again.
            cacheRequested = false;
            cacheBytes = error == null ? bytes : -2;
            showCacheSize();
        }));
    }

    private void confirmClear() {
        // An unknown size is shown as "?" in the confirmation.
        Component size = cacheBytes >= 0 ? formatBytes(cacheBytes) : Component.literal("?");
        minecraft.gui.setScreen(new ConfirmScreen(
                (confirmed) -> {
                    if (confirmed) {
                        // Drop the shown figure at once; the clear itself runs off-thread.
                        cacheBytes = -2;
                        LodClient.clearWorldCache()
                                .whenComplete((n, e) -> minecraft.execute(this::requestCacheSize));
                    }

                    // Returns to this screen whether the user confirms or cancels.
                    minecraft.gui.setScreen(this);
                },
                Component.translatable(KEY + "clearCache.confirmTitle"),
                Component.translatable(
                        KEY + (LodClient.observedCache()
                                ? "clearCache.observedConfirmMessage"
                                : "clearCache.confirmMessage"),
                        size),
                Component.translatable(KEY + "clearCache.confirmYes"),
                CommonComponents.GUI_CANCEL));
    }

    /** A size in whole KiB or MiB, or in GiB to one decimal place. */
    static Component formatBytes(long bytes) {
        // Examples: 500 bytes reads as 1 KiB (500 >> 10 is 0, raised to 1), 0 reads as 0 KiB, 3
        // GiB reads as 3072 MiB, and 11811160064 bytes reads as "11.0" GiB.
        if (bytes < 1L << 20) {
            // At least 1 KiB once something exists: a nonzero file must never read as empty.
            return Component.translatable(KEY + "size.kib", Math.max(bytes == 0 ? 0 : 1, bytes >> 10));
        }
        if (bytes < 10L << 30) {
            return Component.translatable(KEY + "size.mib", bytes >> 20);
        }
        return Component.translatable(KEY + "size.gib", String.format(Locale.ROOT, "%.1f", bytes / (double) (1L << 30)));
    }

    /**
     * A radius slider that steps over {@link RadiusSteps}' ladder (16-chunk steps near the player,
     * 256 at the far end) instead of over every chunk.
     *
     * <p>An initial value off the ladder is kept while the slider rests on the step nearest to it;
     * only a move to a different step replaces it with a ladder value.
     */
    record RadiusSlider(int initial) implements OptionInstance.SliderableValueSet<Integer> {
        @Override
        public double toSliderValue(Integer value) {
            return RadiusSteps.toFraction(value);
        }

        @Override
        public Integer fromSliderValue(double slider) {
            int step = RadiusSteps.fromFraction(slider);
            // Keeps an off-ladder start value while the slider sits on its nearest step. For
            // example, initial 100 is nearest 96, so the position for 96 returns 100.
            return step == RadiusSteps.at(RadiusSteps.nearest(initial)) ? initial : step;
        }

        @Override
        public Optional<Integer> next(Integer current) {
            // Never empty. At the ends of the ladder, at() clamps, so next(4096) is 4096 and
            // previous(32) is 32.
            return Optional.of(RadiusSteps.next(current));
        }

        @Override
        public Optional<Integer> previous(Integer current) {
            return Optional.of(RadiusSteps.previous(current));
        }

        public boolean applyValueImmediately() {
            // With false, the value is applied when the slider is released, not on every drag
            // step, so change and updateRadiusNote run once per drag.
            return false;
        }

        @Override
        public Optional<Integer> validateValue(Integer value) {
            // Accepts 8 to 4096 inclusive; anything else is rejected.
            return value >= 8 && value <= 4096 ? Optional.of(value) : Optional.empty();
        }

        public Codec<Integer> codec() {
            return Codec.INT;
        }
    }

    /**
     * A {@link StringWidget} that keeps its fixed cell width whatever its text, and draws the text
     * wrapped to at most two lines, centred and vertically centred in the row, so a note never
     * reaches the next entry.
     */
    private static final class TextCell extends StringWidget {
        private static final int MAX_LINES = 2;

        private final int cellWidth;

        TextCell(int width, int height, Component message, Font font) {
            super(width, height, message, font);
            this.cellWidth = width;
        }

        @Override
        public void setMessage(Component message) {
            super.setMessage(message);
            // StringWidget resizes to the text; put the fixed cell width back.
            setWidth(cellWidth);
        }

        /** Draws at most {@link #MAX_LINES}, centred and vertically centred in the row. */
        public void visitLines(ActiveTextCollector output) {
            Font font = getFont();
            List<FormattedCharSequence> lines = font.split(getMessage(), getWidth());
            int shown = Math.min(MAX_LINES, lines.size());
            // Each line is 9 pixels tall. Two lines in a 20-pixel row start 1 pixel down; one line
            // starts 5 pixels down.
            int blockHeight = shown * 9;
            int y = getY() + (getHeight() - blockHeight) / 2;
            for (int i = 0; i < shown; i++) {
                FormattedCharSequence line = lines.get(i);
                // A line wider than the cell starts at the cell's left edge, never to its left.
                int x = getX() + Math.max(0, (getWidth() - font.width(line)) / 2);
                output.accept(x, y + i * 9, line);
            }
        }
    }
}

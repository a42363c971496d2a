// Stand-in for Minecraft's Options: the client settings the mod reads and sets, saved to options.txt in the game folder.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Holds the option instances with fixed defaults and writes seven key:value lines on save; nothing
 * here reads options.txt back, so each start begins from these defaults.
 */
public class Options {
    private final int renderDistance = 12;
    private final File optionsFile;
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma",
            OptionInstance.cachedConstantTooltip(Component.empty()),
            (caption, value) -> genericValueLabel(caption, Component.literal(Math.round(value * 100) + "%")),
            value -> value >= 0.0 && value <= 1.0 ? Optional.of(value) : Optional.empty(), 0.5, value -> {});
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale",
            OptionInstance.cachedConstantTooltip(Component.empty()),
            (caption, value) -> genericValueLabel(caption, Component.literal(value == 0 ? "Auto" : Integer.toString(value))),
            new OptionInstance.IntRange(0, 4), 0, value -> {});
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit",
            OptionInstance.cachedConstantTooltip(Component.empty()),
            (caption, value) -> genericValueLabel(caption, Component.literal(Integer.toString(value))),
            new OptionInstance.IntRange(10, 260), 120, value -> {});
    private final OptionInstance<Boolean> forceUnicodeFont = OptionInstance.createBoolean("options.forceUnicodeFont",
            OptionInstance.cachedConstantTooltip(Component.empty()), false, value -> {});
    public String languageCode = "en_us";
    public boolean pauseOnLostFocus = true;
    public List<String> resourcePacks = new ArrayList<>();

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    /**
     * Always 12 in this stub, unlike Minecraft, which derives it from the render distance option
     * and any server limit.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    /** 0 is automatic: the largest scale the window allows. */
    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    /** "caption: value". */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    /** Takes the repository's selected packs as the option and saves; the client then reloads its resources. */
    public void updateResourcePacks(PackRepository repository) {
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
        save();
        Minecraft.getInstance().reloadResourcePacks();
    }

    public void save() {
        List<String> lines = List.of(
                "gamma:" + gamma.get(),
                "guiScale:" + guiScale.get(),
                "maxFps:" + framerateLimit.get(),
                "forceUnicodeFont:" + forceUnicodeFont.get(),
                "lang:" + languageCode,
                "pauseOnLostFocus:" + pauseOnLostFocus,
                "resourcePacks:" + resourcePacks);
        try {
            Files.write(optionsFile.toPath(), lines);
        } catch (IOException e) {
            // Unlike Minecraft, which logs a failed save, this stub throws.
            throw new UncheckedIOException(e);
        }
    }
}

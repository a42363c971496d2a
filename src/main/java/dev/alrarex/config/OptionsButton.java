package dev.alrarex.config;

import dev.alrarex.VoxelClient;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Adds the LOD settings to the game's own options menu, as a small icon button placed left of the
 * menu's first slider, or in the screen's top-left corner when there is no room.
 */
public final class OptionsButton {
    /** The button's sprite. */
    static final Identifier ICON = Identifier.fromNamespaceAndPath("alrarex", "icon/settings");
    /** The button's translation key, also how an installed button is found again. */
    static final String MESSAGE = "alrarex.settings.button";

    static final int SIZE = 20;
    static final int GAP = 4;
    /** Where the button lands when the slider cannot serve as an anchor (see {@link #position}). */
    static final int MARGIN = 4;

    private OptionsButton() {}

    public static void install() {
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            // Only the game's own options screen gets the button.
            if (!(screen instanceof OptionsScreen options)) return;
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            // The first slider on the options screen anchors the button.
            AbstractWidget slider = null;
            for (AbstractWidget widget : widgets) {
                if (widget instanceof OptionInstance.OptionInstanceSliderButton) {
                    slider = widget;
                    break;
                }
            }
            // -1 tells position that there is no slider, which puts the button in the corner.
            int[] at = position(
                    slider == null ? -1 : slider.getX(),
                    slider == null ? -1 : slider.getY(),
                    slider == null ? 0 : slider.getHeight());
            AbstractWidget existing = find(widgets);
            // A button already present is only moved, so re-initialising the screen never adds a
            // second one.
            if (existing != null) {
                existing.setPosition(at[0], at[1]);
                return;
            }
            SpriteIconButton button = SpriteIconButton.builder(
                            Component.translatable(MESSAGE), b -> open(minecraft, options), true)
                    .sprite(ICON, 16, 16)
                    .size(SIZE, SIZE)
                    .withTootip()
                    .build();
            button.setPosition(at[0], at[1]);
            // Added to the screen's widget list so that it is drawn and receives input.
            widgets.add(button);
        });
    }

    private static void open(Minecraft minecraft, OptionsScreen options) {
        VoxelClient.LOGGER.info(
                "Options icon button pressed: opening the LOD settings over {}",
                minecraft.gui.screen() == null
                        ? "no screen"
                        : minecraft.gui.screen().getClass().getSimpleName());
        minecraft.gui.setScreen(new LodSettingsScreen(options));
    }

    /** The already-installed button, found by its translation key rather than by its position. */
    public static AbstractWidget find(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            // Matched by translation key because the button's position changes with the layout.
            if (widget instanceof SpriteIconButton && widget.getMessage().getContents() instanceof TranslatableContents tc
                    && MESSAGE.equals(tc.getKey())) {
                return widget;
            }
        }
        return null;
    }

    /** The top-left corner (x, y) the button sits at for a slider at the given bounds. */
    static int[] position(int sliderX, int sliderY, int sliderHeight) {
        // Example: a slider at x 160, y 40 and height 20 puts the button at (136, 40). A taller
        // slider of height 24 puts it at y 42, centring it.
        int x = sliderX - GAP - SIZE;
        // A slider at x 20 would put the button at x −4, past the margin, so it falls back to (4,
        // 4).
        if (sliderX < 0 || x < MARGIN) return new int[] {MARGIN, MARGIN};
        return new int[] {x, sliderY + (sliderHeight - SIZE) / 2};
    }
}

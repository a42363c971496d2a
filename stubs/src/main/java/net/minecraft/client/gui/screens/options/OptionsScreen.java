// Stand-in for Minecraft's OptionsScreen: the game's options menu, with its frame-rate slider and a Done button.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        // Minecraft's options menu has no frame-rate slider, which sits in its video settings; the
        // stub's menu has only this slider and Done.
        addRenderableWidget(options.framerateLimit().createButton(options, width / 2 - 155, 42, 150));
        AbstractWidget done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).width(200).build());
        done.setPosition(width / 2 - 100, height - 27);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}

// Stand-in for Minecraft's OptionsSubScreen: an options page with a list of option rows and a Done button back to the screen it came from.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = addRenderableWidget(new OptionsList(minecraft, width, this));
        addOptions();
        Button done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).width(200).build());
        done.setPosition(width / 2 - 100, height - 27);
    }

    protected abstract void addOptions();

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void removed() {
        options.save();
    }
}

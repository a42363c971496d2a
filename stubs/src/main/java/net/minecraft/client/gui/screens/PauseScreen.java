// Stand-in for Minecraft's PauseScreen: the game menu, with Back to Game and Options (the callers open only the full menu).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        Button back = addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> onClose()).width(204).build());
        back.setPosition(width / 2 - 102, height / 4 + 8);
        Button options = addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).width(98).build());
        options.setPosition(width / 2 - 102, height / 4 + 56);
    }
}

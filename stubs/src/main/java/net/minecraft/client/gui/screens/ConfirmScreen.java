// Stand-in for Minecraft's ConfirmScreen: a question with a yes and a no button, each answering the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    protected void init() {
        // Both buttons take clicks at once; Minecraft's ConfirmScreen can hold them inactive for a
        // set number of ticks.
        Button yes = addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).build());
        yes.setPosition(width / 2 - 155, height / 6 + 96);
        Button no = addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).build());
        no.setPosition(width / 2 + 5, height / 6 + 96);
    }

    /** Escape answers no. */
    @Override
    public void onClose() {
        callback.accept(false);
    }
}

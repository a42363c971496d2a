// Stand-in for Minecraft's Gui: the in-game HUD and the screen open over it, laid out at the GUI size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private int width;
    private int height;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The open screen, or null in game. */
    public Screen screen() {
        return screen;
    }

    /** Closes the open screen and opens the next one (or none), laying it out at the GUI size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(minecraft, width, height);
    }

    /** The GUI size changed: the open screen is laid out anew. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.init(minecraft, width, height);
    }
}

// Stand-in for Minecraft's Screen: a titled menu that lays out its widgets when opened and passes clicks to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    /** The screen's own widgets, in the order added; what Fabric API's {@code Screens.getWidgets} hands out. */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /** Children that are not single widgets, such as lists. */
    private final List<GuiEventListener> containers = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens the screen at a size: the widgets are built anew, then Fabric API's after-init listeners run. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        containers.clear();
        setFocused(null);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T child) {
        if (child instanceof AbstractWidget widget) widgets.add(widget);
        else containers.add(child);
        return child;
    }

    /** The mutable list of this screen's widgets: one added here is shown and takes clicks. */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        List<GuiEventListener> children = new ArrayList<>(widgets);
        children.addAll(containers);
        return children;
    }

    public void tick() {
    }

    /** Escape or Done: back to the game. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** The screen was replaced. */
    public void removed() {
    }
}

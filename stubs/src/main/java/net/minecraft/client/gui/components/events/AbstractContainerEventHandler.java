// Stand-in for Minecraft's AbstractContainerEventHandler: a container that remembers its focused child.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus to the child (or nowhere), taking it from the one that had it. */
    @Override
    public void setFocused(GuiEventListener child) {
        if (focused != null && focused != child) focused.setFocused(false);
        focused = child;
        if (child != null) child.setFocused(true);
    }
}

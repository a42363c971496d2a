// Stand-in for Minecraft's AbstractContainerEventHandler: a container that remembers its focused child.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus to the child (or nowhere); the stand-in draws no focus, so the child itself is not told. */
    @Override
    public void setFocused(GuiEventListener child) {
        focused = child;
    }
}

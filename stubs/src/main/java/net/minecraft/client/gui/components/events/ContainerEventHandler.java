// Stand-in for Minecraft's ContainerEventHandler: a listener holding child listeners; a click goes to the child under the mouse.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.input.MouseButtonEvent;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    default Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(x, y)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Optional<GuiEventListener> child = getChildAt(event.x(), event.y());
        if (child.isEmpty() || !child.get().mouseClicked(event, doubleClick)) return false;
        // No drag state is kept here, unlike Minecraft's version, which starts dragging on a left
        // click; a release then goes only to the focused child.
        setFocused(child.get());
        return true;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.mouseReleased(event);
    }
}

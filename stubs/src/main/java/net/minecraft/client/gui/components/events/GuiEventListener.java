// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse input.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }
}

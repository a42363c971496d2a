// Stand-in for Minecraft's ComponentPath: a chain of containers down to one listener, along which focus is set.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    void applyFocus(boolean focused);

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler component, ComponentPath childPath) {
        return new Path(component, childPath);
    }

    /** The listener at the end; the stand-in draws no focus, so it is not told. */
    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused ? childPath.component() : null);
            childPath.applyFocus(focused);
        }
    }
}

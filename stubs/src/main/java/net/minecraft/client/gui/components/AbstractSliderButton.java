// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value in [0, 1], set from where it is clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle's half width: the value runs between the ends less this margin. */
    private static final int HANDLE_HALF_WIDTH = 4;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double fraction = (event.x() - (getX() + HANDLE_HALF_WIDTH)) / (double) (getWidth() - 2 * HANDLE_HALF_WIDTH);
        double next = Math.clamp(fraction, 0.0, 1.0);
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        onRelease(event);
        return true;
    }

    /** The drag ended. */
    public void onRelease(MouseButtonEvent event) {
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}

// Stand-in for Minecraft's CycleButton: a button that steps through its values on each press and tells its listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;

    public CycleButton(int x, int y, int width, int height, List<T> values, T value,
            Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, valueStringifier.apply(value));
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = Math.max(0, values.indexOf(value));
    }

    public T getValue() {
        return values.get(index);
    }

    /** The next value, wrapping round to the first. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Each press always steps forward, whatever the modifier keys; Minecraft's CycleButton
        // steps back to the previous value when Shift is held.
        index = (index + 1) % values.size();
        T value = getValue();
        setMessage(valueStringifier.apply(value));
        onValueChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }
}

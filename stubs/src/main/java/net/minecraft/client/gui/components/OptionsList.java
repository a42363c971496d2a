// Stand-in for Minecraft's OptionsList: the scrolling list of an options sub-screen, in rows of one wide or two narrow widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class OptionsList extends AbstractContainerEventHandler {
    private static final int ROW_HEIGHT = 25;
    private static final int BIG_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;

    private final Minecraft minecraft;
    private final int width;
    private final int top;
    private final int bottom;
    private final List<Entry> entries = new ArrayList<>();
    private final Map<OptionInstance<?>, AbstractWidget> optionWidgets = new HashMap<>();
    private double scrollAmount;

    /** The list between the screen's 32-pixel header and footer. */
    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        this.minecraft = minecraft;
        this.width = width;
        this.top = 32;
        this.bottom = screen.height - 32;
    }

    public void addHeader(Component title) {
        addEntry(List.of(new StringWidget(BIG_WIDTH, ROW_HEIGHT - 5, title, minecraft.font)), BIG_WIDTH);
    }

    public void addBig(OptionInstance<?> option) {
        addEntry(List.of(widgetFor(option, BIG_WIDTH)), BIG_WIDTH);
    }

    public void addBig(AbstractWidget widget) {
        addEntry(List.of(widget), BIG_WIDTH);
    }

    public void addSmall(OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i += 2) {
            addEntry(i + 1 < options.length
                    ? List.of(widgetFor(options[i], SMALL_WIDTH), widgetFor(options[i + 1], SMALL_WIDTH))
                    : List.of(widgetFor(options[i], SMALL_WIDTH)), SMALL_WIDTH);
        }
    }

    public void addSmall(AbstractWidget left, AbstractWidget right) {
        addEntry(right == null ? List.of(left) : List.of(left, right), SMALL_WIDTH);
    }

    /** The widget the list made for the option, or null if the option is not listed. */
    public AbstractWidget findOption(OptionInstance<?> option) {
        return optionWidgets.get(option);
    }

    private AbstractWidget widgetFor(OptionInstance<?> option, int widgetWidth) {
        AbstractWidget widget = option.createButton(minecraft.options, 0, 0, widgetWidth);
        optionWidgets.put(option, widget);
        return widget;
    }

    /** A row of widgets side by side from the list's left edge, each {@code cellWidth} wide with a 10-pixel gap. */
    private void addEntry(List<AbstractWidget> widgets, int cellWidth) {
        int x = width / 2 - BIG_WIDTH / 2;
        for (AbstractWidget widget : widgets) {
            widget.setPosition(x, 0);
            x += cellWidth + 10;
        }
        entries.add(new Entry(widgets));
        reposition();
    }

    @Override
    public List<Entry> children() {
        return entries;
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        return x >= 0 && x < width && y >= top && y < bottom;
    }

    public double maxScrollAmount() {
        return Math.max(0, entries.size() * ROW_HEIGHT + 4 - (bottom - top - 4));
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
        reposition();
    }

    private void reposition() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).moveTo(top + 4 + i * ROW_HEIGHT - (int) scrollAmount);
        }
    }

    /** One row: its widgets are its children. */
    public static final class Entry extends AbstractContainerEventHandler {
        private final List<AbstractWidget> widgets;
        private int y;

        Entry(List<AbstractWidget> widgets) {
            this.widgets = widgets;
        }

        void moveTo(int rowTop) {
            y = rowTop;
            for (AbstractWidget widget : widgets) widget.setPosition(widget.getX(), rowTop + 2);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // Only the row's vertical band is tested, so any x counts; Minecraft's list entry also
            // needs the mouse within the row's left and right edges.
            return mouseY >= y && mouseY < y + ROW_HEIGHT;
        }
    }
}

// Stand-in for Minecraft's StringWidget: a line of text on a screen, as wide as its text.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int width, int height, Component message, Font font) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        setWidth(font.width(message));
    }

    /** Hands the text drawn, one line centred in the widget's box, to the output. */
    public void visitLines(ActiveTextCollector output) {
        List<FormattedCharSequence> lines = font.split(getMessage(), Integer.MAX_VALUE);
        FormattedCharSequence line = lines.getFirst();
        output.accept(getX() + (getWidth() - font.width(line)) / 2, getY() + (getHeight() - font.lineHeight) / 2, line);
    }
}

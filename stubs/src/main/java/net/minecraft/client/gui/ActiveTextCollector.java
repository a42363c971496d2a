// Stand-in for Minecraft's ActiveTextCollector: takes each line of text a widget draws, at its position.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

@FunctionalInterface
public interface ActiveTextCollector {
    void accept(int x, int y, FormattedCharSequence text);
}

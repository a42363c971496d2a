// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, put together in the current language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.IllegalFormatException;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args.clone();
    }

    public String getKey() {
        return key;
    }

    /** The translation with "%s" and "%n$s" replaced by the arguments and "%%" by "%"; a missing key shows as itself. */
    @Override
    public String text() {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, Arrays.stream(args)
                    .map(arg -> arg instanceof Component component ? component.getString() : arg).toArray());
        } catch (IllegalFormatException malformed) {
            return format;
        }
    }
}

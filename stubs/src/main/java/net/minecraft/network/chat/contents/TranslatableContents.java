// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, put together in the current language.
package net.minecraft.network.chat.contents;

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
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 == format.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
            if (format.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else if (format.charAt(i + 1) == 's') {
                out.append(argument(next++));
                i++;
            } else if (end > i + 1 && format.startsWith("$s", end)) {
                out.append(argument(Integer.parseInt(format, i + 1, end, 10) - 1));
                i = end + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) return "";
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }
}

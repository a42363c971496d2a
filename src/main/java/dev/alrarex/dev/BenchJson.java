package dev.alrarex.dev;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * The benchmark report as JSON. Maps become objects, collections and arrays become arrays,
 * numbers and booleans stay themselves (a non-finite number becomes null), and anything else is
 * written as its string.
 */
final class BenchJson {

    private BenchJson() {
    }

    /** The report on one line, for the log. */
    static String compact(final Map<String, Object> report) {
        final StringBuilder out = new StringBuilder();
        value(out, report, null, 0);
        return out.toString();
    }

    /** Writes the report indented by two spaces, creating its directory. */
    static void write(final Path file, final Map<String, Object> report) throws IOException {
        final StringBuilder out = new StringBuilder();
        value(out, report, "  ", 0);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, out.append('\n'));
    }

    /** Appends one value; {@code indent} null writes everything on one line. */
    private static void value(final StringBuilder out, final Object value, final String indent, final int depth) {
        if (value == null || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number number) {
            final double asDouble = number.doubleValue();
            out.append(Double.isFinite(asDouble) ? number.toString() : "null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                first = separate(out, first, indent, depth + 1);
                string(out, String.valueOf(entry.getKey()));
                out.append(indent == null ? ":" : ": ");
                value(out, entry.getValue(), indent, depth + 1);
            }
            close(out, first, indent, depth, '}');
        } else if (value instanceof Collection<?> || value.getClass().isArray()) {
            out.append('[');
            boolean first = true;
            final Object[] items = value instanceof Collection<?> list ? list.toArray() : boxed(value);
            for (final Object item : items) {
                first = separate(out, first, indent, depth + 1);
                value(out, item, indent, depth + 1);
            }
            close(out, first, indent, depth, ']');
        } else {
            string(out, value.toString());
        }
    }

    private static Object[] boxed(final Object array) {
        final Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    /** Starts a member or element: a comma after the first, then a new line when indenting. */
    private static boolean separate(final StringBuilder out, final boolean first, final String indent, final int depth) {
        if (!first) {
            out.append(',');
        }
        newLine(out, indent, depth);
        return false;
    }

    /** Ends an object or array; an empty one stays on its line. */
    private static void close(final StringBuilder out, final boolean empty, final String indent, final int depth,
            final char bracket) {
        if (!empty) {
            newLine(out, indent, depth);
        }
        out.append(bracket);
    }

    private static void newLine(final StringBuilder out, final String indent, final int depth) {
        if (indent != null) {
            out.append('\n').append(indent.repeat(depth));
        }
    }

    private static void string(final StringBuilder out, final String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }
}

package dev.alrarex.dev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for Alrarex's dev-only index resources. An index that is absent simply yields no
 * entries; a read error is logged, never thrown.
 */
public final class DevIndex {
    private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    private DevIndex() {
    }

    /** Concatenates all index files of one name, in classpath order, dropping blanks, {@code #} comments and duplicates. */
    public static List<String> lines(final ClassLoader classes, final String index) {
        final List<String> out = new ArrayList<>();
        try {
            // Every resource of this name the loader can see, not just the first.
            final Enumeration<URL> indexes = classes.getResources(index);
            while (indexes.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        indexes.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    // Lines are stripped before the "#" test, so an indented comment is dropped
                    // too; a duplicate keeps the place of its first occurrence.
                    reader.lines().map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                            .filter(line -> !out.contains(line)).forEach(out::add);
                }
            }
        } catch (final IOException error) {
            // One failing resource ends the scan; lines already collected are still returned.
            LOGGER.warn("The dev-only index {} could not be read", index, error);
        }
        return out;
    }
}

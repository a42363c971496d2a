// Stand-in for Vitrail's PackFile: the chosen shader pack and whether it is on, kept as "pack=" and "enabled=" lines.
package dev.vitrail.settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public record PackFile(String name, boolean enabled) {
    /** The file's choice; no file means no pack. */
    public static PackFile read(Path file) throws IOException {
        String name = "";
        boolean enabled = false;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (line.startsWith("pack=")) {
                    name = line.substring("pack=".length()).trim();
                } else if (line.startsWith("enabled=")) {
                    enabled = Boolean.parseBoolean(line.substring("enabled=".length()).trim());
                }
            }
        }
        return new PackFile(name, enabled);
    }

    public static void write(Path file, PackFile choice) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, List.of("pack=" + choice.name, "enabled=" + choice.enabled));
    }

    public PackFile withChoice(String pack, boolean on) {
        return new PackFile(pack, on);
    }
}

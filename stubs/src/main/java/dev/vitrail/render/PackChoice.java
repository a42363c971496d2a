// Stand-in for Vitrail's PackChoice: the pack session read from <game dir>/vitrail/pack.txt, with the pack's saved and forced settings
// and the pack itself, loaded from <game dir>/shaderpacks/<name>.
package dev.vitrail.render;

import dev.vitrail.pack.ShaderPack;
import dev.vitrail.settings.PackFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class PackChoice {
    private static volatile Optional<Session> session = Optional.empty();
    private static int loads;

    private PackChoice() {
    }

    public static Path packFile(Path gameDirectory) {
        return gameDirectory.resolve("vitrail").resolve("pack.txt");
    }

    /** Reads the choice again: a session while a named pack is enabled and loads, none otherwise. */
    public static void reload(Path gameDirectory) throws IOException {
        session = Optional.empty();
        PackFile choice = PackFile.read(packFile(gameDirectory));
        if (!choice.enabled() || choice.name().isEmpty()) {
            return;
        }
        Path directory = gameDirectory.resolve("vitrail");
        Path settings = directory.resolve(choice.name() + ".txt");
        ShaderPack pack = ShaderPack.load(gameDirectory.resolve("shaderpacks").resolve(choice.name()), ++loads);
        session = Optional.of(new Session(choice.name(), settings, new Saved(settings(settings)),
                settings(directory.resolve("options.txt")), pack));
    }

    public static Optional<Session> session() {
        return session;
    }

    /** "key=value" lines; no file means no settings. */
    private static Map<String, String> settings(Path file) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                int split = line.indexOf('=');
                if (split > 0) {
                    values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
                }
            }
        }
        return Map.copyOf(values);
    }

    /** The pack's file name, its settings file, the settings saved there, those options.txt forces, and the pack. */
    public record Session(String packFileName, Path settingsFile, Saved saved, Map<String, String> forced, ShaderPack pack) {
    }

    public record Saved(Map<String, String> values) {
    }
}

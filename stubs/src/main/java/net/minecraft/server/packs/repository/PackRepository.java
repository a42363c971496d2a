// Stand-in for Minecraft's PackRepository: the resource packs found (the built-in one and those in a folder) and which are selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    private static final String BUILT_IN = "vanilla";

    private final Path folder;
    private final Set<String> available = new LinkedHashSet<>(List.of(BUILT_IN));
    private final List<String> selected = new ArrayList<>(List.of(BUILT_IN));

    /** Packs in the folder are known by "file/" and their file name. */
    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /** Scans the folder again; selected packs that are gone are dropped. */
    public void reload() {
        available.clear();
        available.add(BUILT_IN);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.sorted().forEach(file -> available.add("file/" + file.getFileName()));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        selected.retainAll(available);
    }

    /** Selects a known pack on top of the others; false if unknown or already selected. */
    public boolean addPack(String id) {
        if (!available.contains(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public boolean removePack(String id) {
        return selected.remove(id);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}

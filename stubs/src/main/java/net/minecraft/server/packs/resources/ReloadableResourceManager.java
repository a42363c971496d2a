// Stand-in for Minecraft's ReloadableResourceManager: reads assets/<namespace>/<path> from the class path; a missing file is absent.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public final class ReloadableResourceManager implements ResourceManager {
    private final ClassLoader loader;

    public ReloadableResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        return loader.getResource(name) == null ? Optional.empty()
                : Optional.of(new Resource(() -> loader.getResourceAsStream(name)));
    }

    /** The folders under assets/ of the class path's folders. */
    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        try {
            for (URL assets : Collections.list(loader.getResources("assets"))) {
                // Only assets folders on the file system count here, so namespaces inside a jar on
                // the class path are skipped, whereas Minecraft's manager gathers namespaces from
                // every loaded pack.
                if (!assets.getProtocol().equals("file")) continue;
                try (Stream<Path> folders = Files.list(Path.of(assets.toURI()))) {
                    folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString())
                            .forEach(namespaces::add);
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return namespaces;
    }
}

// Stand-in for Minecraft's ReloadableResourceManager: reads assets/<namespace>/<path> from the class path; a missing file is absent.
package net.minecraft.server.packs.resources;

import java.util.Optional;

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
}

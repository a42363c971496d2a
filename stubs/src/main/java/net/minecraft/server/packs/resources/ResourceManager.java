// Stand-in for Minecraft's ResourceManager: the files of the loaded resource packs, by identifier.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** The namespaces the packs hold files in. */
    Set<String> getNamespaces();
}

// Stand-in for Minecraft's ShaderManager: shader text read from assets/<namespace>/shaders/<path>.vsh|.fsh, cached.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderManager implements ShaderSource {
    private final ResourceManager resources;
    private final Map<ShaderSourceKey, String> loaded = new ConcurrentHashMap<>();

    public ShaderManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** The shader's text, or null when no pack has it. */
    @Override
    public String get(Identifier id, ShaderType type) {
        // Unlike the game, which reads all shader files at each resource reload, this stub reads a
        // file only on its first request. Texts stay cached for the life of the manager, with no
        // reload to drop them.
        ShaderSourceKey key = new ShaderSourceKey(id, type);
        String known = loaded.get(key);
        if (known != null) {
            return known;
        }
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(),
                "shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) {
            return null;
        }
        ImmutableMap.Builder<ShaderSourceKey, String> output = ImmutableMap.builder();
        loadShader(file, resource.get(), type, output);
        loaded.putAll(output.build());
        return loaded.get(key);
    }

    private static void loadShader(Identifier location, Resource resource, ShaderType type,
            ImmutableMap.Builder<ShaderSourceKey, String> output) {
        String path = location.getPath();
        Identifier id = Identifier.fromNamespaceAndPath(location.getNamespace(),
                path.substring("shaders/".length(), path.lastIndexOf('.')));
        try (InputStream stream = resource.open()) {
            output.put(new ShaderSourceKey(id, type), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot read shader " + location, error);
        }
    }

    /** A shader by its id and stage. */
    public record ShaderSourceKey(Identifier id, ShaderType type) {
    }
}

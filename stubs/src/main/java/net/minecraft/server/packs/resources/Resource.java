// Stand-in for Minecraft's Resource: a file of a resource pack that can be opened.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public final class Resource {
    /** Opens the file's contents. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final IoSupplier stream;

    public Resource(IoSupplier stream) {
        this.stream = stream;
    }

    public InputStream open() throws IOException {
        return stream.get();
    }
}

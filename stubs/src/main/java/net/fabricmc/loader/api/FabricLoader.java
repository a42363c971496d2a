// Stand-in for Fabric Loader's FabricLoader: the game and config folders (the working directory and its config folder).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Folders.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    /** The loader of a game started in the working directory. */
    final class Folders implements FabricLoader {
        private static final Folders INSTANCE = new Folders(Path.of("").toAbsolutePath());

        private final Path gameDir;

        private Folders(Path gameDir) {
            this.gameDir = gameDir;
        }

        @Override
        public Path getGameDir() {
            return gameDir;
        }

        @Override
        public Path getConfigDir() {
            return gameDir.resolve("config");
        }
    }
}

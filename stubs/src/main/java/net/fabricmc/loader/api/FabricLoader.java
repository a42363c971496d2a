// Stand-in for Fabric Loader's FabricLoader: the game's folders, its side, dev mode and the ids of the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launch.current;
    }

    Path getGameDir();

    Path getConfigDir();

    EnvType getEnvironmentType();

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    /**
     * The loader as a launcher set it up; until one does, a client in the working directory with no mods and no dev mode.
     * The components are named for the methods they answer.
     */
    record Launch(Path getGameDir, Path getConfigDir, EnvType getEnvironmentType, boolean isDevelopmentEnvironment,
            Set<String> modIds) implements FabricLoader {
        private static volatile FabricLoader current = new Launch(Path.of("").toAbsolutePath(),
                Path.of("").toAbsolutePath().resolve("config"), EnvType.CLIENT, false, Set.of());

        public Launch {
            modIds = Set.copyOf(modIds);
        }

        /** Makes this the loader {@link FabricLoader#getInstance()} answers with. */
        public void install() {
            current = this;
        }

        @Override
        public boolean isModLoaded(String id) {
            return modIds.contains(id);
        }
    }
}

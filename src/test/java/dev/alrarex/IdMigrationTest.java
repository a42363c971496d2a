/*
 * Checks IdMigration.migrate, which carries config files and the game-folder tree over from the
 * "macos_voxel" names to the "alrarex" names. It takes the game folder, the config folder, a line
 * sink and a Mover. The first test uses the atomic mover and sees which files move and which stay.
 * The second test uses a mover that only lets moves out of a temporary path succeed, so the tree
 * has to be copied next to its destination and then put in place.
 */
package dev.alrarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdMigrationTest {
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void oldNamesAreMovedAndAnExistingDestinationIsNeverOverwritten(@TempDir Path game) throws IOException {
        Path config = game.resolve("config");
        write(config.resolve("macos_voxel.json"), "client");
        write(config.resolve("macos_voxel_server.json"), "old server");
        write(config.resolve("alrarex-server.json"), "new server");
        write(game.resolve("macos-voxel/cache/tile"), "tile");
        write(game.resolve("macos-voxel/native/library"), "native");
        // An empty destination holds nothing to lose, so it is replaced.
        Files.createDirectories(game.resolve("alrarex/cache"));

        // The expected count of 2 agrees with two things moving here: the client config and the
        // "macos-voxel" tree. The old server config stays where it was because
        // "alrarex-server.json" already exists.
        assertEquals(2, IdMigration.migrate(game, config, line -> {}, IdMigration.ATOMIC));
        assertEquals("client", Files.readString(config.resolve("alrarex.json")));
        assertEquals("new server", Files.readString(config.resolve("alrarex-server.json")));
        assertEquals("old server", Files.readString(config.resolve("macos_voxel_server.json")));
        assertEquals("tile", Files.readString(game.resolve("alrarex/cache/tile")));
        assertFalse(Files.exists(game.resolve("macos-voxel")));
    }

    @Test
    void onAnotherVolumeTheOldTreeIsCopiedIntoPlaceThenDeleted(@TempDir Path game) throws IOException {
        write(game.resolve("macos-voxel/cache/tile"), "tile");
        // Any move whose source does not end with TEMPORARY_SUFFIX fails as a move across volumes.
        // Only the final step, from the temporary copy into place, gets through to the atomic
        // mover.
        IdMigration.Mover acrossVolumes = (from, to) -> {
            if (!from.getFileName().toString().endsWith(IdMigration.TEMPORARY_SUFFIX)) {
                throw new AtomicMoveNotSupportedException(from.toString(), to.toString(), "another volume");
            }
            IdMigration.ATOMIC.move(from, to);
        };

        assertEquals(1, IdMigration.migrate(game, game.resolve("config"), line -> {}, acrossVolumes));
        assertEquals("tile", Files.readString(game.resolve("alrarex/cache/tile")));
        assertFalse(Files.exists(game.resolve("macos-voxel")));
        // After the copy is moved into place and the old tree is deleted, no temporary copy may be
        // left beside the destination.
        assertFalse(Files.exists(game.resolve("alrarex/cache" + IdMigration.TEMPORARY_SUFFIX)));
    }
}

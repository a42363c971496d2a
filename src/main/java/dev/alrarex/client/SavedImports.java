package dev.alrarex.client;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.List;

/// The saved-chunk importers of one connection. A null factory imports
/// nothing; otherwise the first importer covers the starting radius and each
/// growth of the LOD distance starts another one for the new ring.
final class SavedImports implements AutoCloseable {
    /// Starts one importer over the ring between the two radii (0 as inner
    /// radius covers the whole disc).
    @FunctionalInterface
    interface Factory {
        SavedChunkImporter start(int innerRadiusChunks, int radiusChunks);
    }

    private final Factory factory;
    private final List<SavedChunkImporter> importers = new ArrayList<>();
    private int radiusChunks;

    /**
     * With a null factory `radiusChunks` stays 0, no importer starts, and `settingsChanged` never
     * starts one.
     */
    SavedImports(Factory factory, int startingRadiusChunks) {
        this.factory = factory;
        if (factory != null) {
            this.radiusChunks = startingRadiusChunks;
            // The first importer covers the whole disc, with inner radius 0.
            importers.add(factory.start(0, radiusChunks));
        }
    }

    /// Imports the added ring when the LOD distance grows; earlier importers
    /// keep running.
    void settingsChanged(LodSettings next) {
        // `radiusChunks` only holds the largest radius imported so far. Example: after 32, then
        // 24, then 40, only the ring from 32 to 40 is imported again.
        if (factory == null || !next.importSaved()
                || next.radiusChunks() <= radiusChunks) {
            return;
        }
        // The importer excludes its inner boundary while the earlier one included its outer
        // boundary, so the rings do not overlap.
        importers.add(factory.start(radiusChunks, next.radiusChunks()));
        VoxelClient.LOGGER.info(
                "LOD distance grew from {} to {} chunks: importing the saved chunks of the new ring",
                radiusChunks, next.radiusChunks());
        radiusChunks = next.radiusChunks();
    }

    /// Import progress summed over all importers, or empty when none started.
    String progress() {
        // The text starts with a comma; with no importer an empty string is returned instead.
        if (importers.isEmpty()) return "";
        long completed = 0;
        long found = 0;
        long candidates = 0;
        for (SavedChunkImporter importer : importers) {
            completed += importer.completed();
            found += importer.found();
            candidates += importer.candidates();
        }
        return ", import " + found + " loaded, "
                + completed + "/" + candidates + " checked";
    }

    /// Closes every started importer.
    @Override
    public void close() {
        // Importers are closed in start order and stay in the list.
        for (SavedChunkImporter importer : importers) importer.close();
    }
}

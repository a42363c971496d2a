package dev.alrarex.server;

import dev.alrarex.lod.TileKey;

import java.util.List;
import java.util.function.Consumer;

/**
 * The tile-side services a protocol session works against.
 */
interface TileService {

    /**
     * A wanted tile paired with a distance; how implementations of frame use the distance is
     * theirs to decide.
     */
    record Request(TileKey key, double distance) {}

    /** Whether there is anything to ship for the key. */
    boolean servable(TileKey key);

    /** The newest finished artifact for the key. */
    Built current(TileKey key);

    /** Whether the tile is out of date. */
    boolean outdated(TileKey key);

    /** Handles one frame of wanted tiles and held keys; finished artifacts go to {@code delivered}. */
    void frame(List<Request> wanted, List<TileKey> held, boolean holdBackground,
               Consumer<Built> delivered);
}

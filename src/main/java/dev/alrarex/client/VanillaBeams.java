package dev.alrarex.client;

import dev.alrarex.VoxelClient;
import dev.alrarex.lod.BeaconBeam;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class VanillaBeams {

    /**
     * At the normal 20 ticks per second this is 8 seconds.
     */
    static final long GRACE_TICKS = 160;

    enum State {
        /// The column is handed to the LODs; vanilla draws nothing for it anyway.
        OUT_OF_RANGE,
        NO_CHUNK,
        NO_BLOCK_ENTITY,
        /// Matching block entity whose beam vanilla has not computed yet.
        PENDING,
        /// Vanilla has beam sections and draws the column itself.
        VANILLA,
        /// Vanilla draws nothing either, and the LODs do not draw it.
        INACTIVE;

        boolean drawnByVanilla() {
            // INACTIVE also counts as vanilla's, so the LODs skip a beacon vanilla shows as off.
            return this == VANILLA || this == INACTIVE;
        }
    }

    interface Check {
        boolean draws(BeaconBeam beam, double horizontalDistance);
    }

    /**
     * Read once when the class loads.
     */
    private static final boolean LOG = Boolean.getBoolean("alrarex.beaconLog");

    /// Game time at which a beacon block entity was first seen without beam sections.
    private final Map<BlockEntity, Long> pendingSince = new WeakHashMap<>();

    /**
     * Last logged state per block position, so a line is written only on a change. Entries are
     * never removed.
     */
    private final Map<Long, State> logged = new HashMap<>();

    void log(BeaconBeam beam, double horizontalDistance, State state) {
        if (!LOG) {
            return;
        }
        long position = BlockPos.asLong(beam.x(), beam.y(), beam.z());
        var previous = logged.put(position, state);
        if (previous == state) {
            return;
        }
        VoxelClient.LOGGER.info(String.format(Locale.ROOT,
                "Beacon beam %d %d %d at %.1f blocks: %s -> %s, drawn by %s",
                beam.x(), beam.y(), beam.z(), horizontalDistance, previous, state,
                state.drawnByVanilla() ? (state == State.VANILLA ? "vanilla" : "nobody (vanilla: inactive)") : "the LODs"));
    }

    State state(ClientLevel level, int renderDistanceBlocks, BeaconBeam beam, double horizontalDistance) {
        // Written negated so a NaN distance also counts as out of range.
        if (!(horizontalDistance < renderDistanceBlocks)) {
            return State.OUT_OF_RANGE;
        }
        // >> 4 turns block into chunk coordinates. With false, nothing is loaded and an absent
        // chunk gives null.
        var chunk = level.getChunkSource().getChunk(beam.x() >> 4, beam.z() >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return State.NO_CHUNK;
        }
        var entity = chunk.getBlockEntity(new BlockPos(beam.x(), beam.y(), beam.z()),
                LevelChunk.EntityCreationType.CHECK);
        if (entity instanceof BeaconBlockEntity beacon && !entity.isRemoved()) {
            if (!beacon.getBeamSections().isEmpty()) {
                return State.VANILLA;
            }
            var now = level.getGameTime();
            // The first sighting time stays even after the beam gains sections. If they go empty
            // again later, the beacon is INACTIVE at once. A replaced entity is a new key and
            // restarts the grace period.
            var since = pendingSince.computeIfAbsent(entity, ignored -> now);
            // A beacon still without sections after the grace period counts as inactive.
            return now - since <= GRACE_TICKS ? State.PENDING : State.INACTIVE;
        }
        return State.NO_BLOCK_ENTITY;
    }
}

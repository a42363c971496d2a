/*
 * Tests LookLog, which keeps a LookTable in a file in a directory and keeps an ids file per
 * fingerprint. Entries are replayed when the log is reopened, and a torn trailing block is cut
 * with one message while later appends survive. A change of ids renumbers state and biome indices
 * by name. A log whose ids file is gone is moved aside and a fresh one starts. Each test opens the
 * log with an Ids record and collects warnings in messages.
 */
package dev.alrarex.lod.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.lod.color.LookTable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookLogTest {

    record Ids(long fingerprint, List<String> stateNames, List<String> biomeNames)
            implements LookLog.Ids {
    }

    private static final Ids OLD = new Ids(1, List.of("stone", "dirt", "grass"), List.of("plains", "desert"));

    @TempDir
    Path dir;

    private final List<String> messages = new ArrayList<>();

    private LookLog open(Ids ids) throws IOException {
        // The limit of 1024 is passed through unchanged on every open.
        return LookLog.open(dir, ids, messages::add, 1024);
    }

    private static void assertLook(LookTable table, int handle, int kind, int a, int b, int c) {
        assertEquals(List.of(kind, a, b, c),
                List.of(table.kind(handle), table.a(handle), table.b(handle), table.c(handle)), "look " + handle);
    }

    @Test
    void appendedBlocksReplayOnOpen() throws IOException {
        try (LookLog log = open(OLD)) {
            LookTable table = log.table();
            int grass = table.base(2, 0, LookTable.FACE_TOP);
            int sand = table.base(1, 1, LookTable.FACE_SIDE);
            // Handles start at 1, so persisting up to handle 2 makes persisted 3; size and
            // persisted count one slot more than the highest handle.
            log.persistUpTo(sand);
            assertEquals(3, log.persisted());
            // Asking past the end is accepted, and the blend and shade added after it still come
            // back on reopen.
            log.persistUpTo(sand + 5);
            // The blend of handles 1 and 2 becomes handle 3, and the shade of 3 becomes handle 4
            // with its factor stored as raw float bits.
            table.shade(table.blend(grass, sand), 0.5f);
        }
        try (LookLog log = open(OLD)) {
            LookTable table = log.table();
            assertEquals(5, table.size());
            assertEquals(5, log.persisted());
            assertLook(table, 1, LookTable.BASE, 2, 0, LookTable.FACE_TOP);
            assertLook(table, 2, LookTable.BASE, 1, 1, LookTable.FACE_SIDE);
            assertLook(table, 3, LookTable.BLEND, 1, 2, 0);
            assertLook(table, 4, LookTable.SHADE, 3, 0, Float.floatToRawIntBits(0.5f));
        }
        assertTrue(messages.isEmpty(), messages::toString);
    }

    @Test
    void tornLastBlockIsCutAndLaterAppendsSurvive() throws IOException {
        try (LookLog log = open(OLD)) {
            log.table().base(0, 0, LookTable.FACE_TOP);
        }
        Path file = dir.resolve(LookLog.FILE);
        long whole = Files.size(file);
        // These appended bytes do not make a whole block, so the next open cuts the file back to
        // length whole and reports it once.
        Files.write(file, new byte[] {0, 0, 0, 40, 1, 5, 0}, StandardOpenOption.APPEND);

        try (LookLog log = open(OLD)) {
            assertEquals(2, log.table().size());
            assertEquals(whole, Files.size(file));
            // The entry written after the cut lands as handle 2 and survives the next open.
            log.table().base(1, 0, LookTable.FACE_TOP);
        }
        assertEquals(1, messages.size());
        assertTrue(messages.getFirst().contains("torn"), messages::toString);
        try (LookLog log = open(OLD)) {
            assertEquals(3, log.table().size());
            assertLook(log.table(), 2, LookTable.BASE, 1, 0, LookTable.FACE_TOP);
        }
    }

    @Test
    void changedIdsRenumberLooksByName() throws IOException {
        try (LookLog log = open(OLD)) {
            LookTable table = log.table();
            // Under OLD this is dirt in desert; under pack it becomes state 1 and biome 0.
            table.base(1, 1, LookTable.FACE_TOP);
            // Stone is not in pack, so it is appended as state 2; plains moves to biome 1.
            table.base(0, 0, LookTable.FACE_SIDE);
            // State 7 lies outside OLD's three names and keeps the number 7, while its biome is
            // still renumbered.
            table.base(7, 0, LookTable.FACE_WATER);
        }
        Ids pack = new Ids(2, List.of("grass", "dirt"), List.of("desert", "plains"));
        try (LookLog log = open(pack)) {
            LookTable table = log.table();
            assertEquals(4, table.size());
            assertLook(table, 1, LookTable.BASE, 1, 0, LookTable.FACE_TOP);
            assertLook(table, 2, LookTable.BASE, 2, 1, LookTable.FACE_SIDE);
            assertLook(table, 3, LookTable.BASE, 7, 1, LookTable.FACE_WATER);
        }
        // Only the new fingerprint's ids file is left, and it lists pack's states followed by
        // stone.
        assertFalse(Files.exists(LookLog.idsFile(dir, 1)));
        LookRenumber.Names names = LookRenumber.readIds(
                Files.readAllBytes(LookLog.idsFile(dir, 2)), 2, "ids");
        assertEquals(List.of("grass", "dirt", "stone"), names.states());
        assertEquals(List.of("desert", "plains"), names.biomes());

        // Reopening with the same ids needs no renumbering, so no message may appear.
        messages.clear();
        try (LookLog log = open(pack)) {
            assertEquals(4, log.table().size());
            assertLook(log.table(), 2, LookTable.BASE, 2, 1, LookTable.FACE_SIDE);
        }
        assertTrue(messages.isEmpty(), messages::toString);
    }

    @Test
    void unusableLogIsMovedAsideAndANewOneStarts() throws IOException {
        try (LookLog log = open(OLD)) {
            log.table().base(0, 0, LookTable.FACE_TOP);
        }
        // Without the ids file for fingerprint 1 the log cannot be renumbered, so it is moved
        // aside and a table of size 1 starts.
        Files.delete(LookLog.idsFile(dir, 1));
        try (LookLog log = open(new Ids(2, OLD.stateNames(), OLD.biomeNames()))) {
            assertEquals(1, log.table().size());
        }
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("looks.dat.broken-")).count());
        }
        assertTrue(Files.exists(LookLog.idsFile(dir, 2)));
        // The fresh log and its ids file for fingerprint 2 are reused as they are on the next
        // open.
        try (LookLog log = open(new Ids(2, OLD.stateNames(), OLD.biomeNames()))) {
            assertEquals(1, log.table().size());
        }
    }
}

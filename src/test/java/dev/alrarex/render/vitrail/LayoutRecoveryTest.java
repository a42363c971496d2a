/*
 * Tests that LayoutRecovery.pick asks for layouts of tiles in view and of tiles shed earlier while
 * capping each tick at a maximum, so dropped work returns over later ticks instead of vanishing.
 */
package dev.alrarex.render.vitrail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.alrarex.lod.TileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutRecoveryTest {
    @Test
    void shedJobsAreAskedAgainAtMostMaxATickAndNoneIsLost() {
        ArrayDeque<TileKey> shed = new ArrayDeque<>();
        // Five shed tiles plus the visible one make six tiles in need, which two ticks of three
        // account for.
        for (int x = 1; x <= 5; x++) shed.add(new TileKey(0, x, 0));
        // One tile in view lacks a layout too.
        List<TileKey> visible = List.of(new TileKey(0, 0, 0));
        // Drains like LayoutBuilder.takeDropped: at most n keys leave the shed list.
        LayoutRecovery recovery = new LayoutRecovery();
        List<TileKey> asked = new ArrayList<>();
        for (int tick = 0; tick < 2; tick++) {
            // Every tile is taken to still lack a layout, and the drainer hands back at most n
            // keys, removing each from the shed queue.
            List<TileKey> picked = recovery.pick(visible, key -> true, n -> {
                List<TileKey> out = new ArrayList<>();
                while (out.size() < n && !shed.isEmpty()) out.add(shed.poll());
                return out;
            }, VitrailLodRenderer.REBUILDS_PER_TICK);
            assertEquals(3, picked.size());
            asked.addAll(picked);
        }
        assertEquals(6, asked.size());
    }
}

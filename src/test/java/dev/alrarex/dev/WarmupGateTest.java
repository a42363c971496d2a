/*
 * Drives WarmupGate with hand-made times in nanoseconds and lists of checks, calling update once
 * per step. update returns null while the warm-up goes on and a Result once it ends. The cases
 * cover ending after the checks held for the settle, giving up at the maximum, waiving a check
 * whose patience ran out, and a fixed-length warm-up that reports whether the checks held at its
 * end.
 */
package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WarmupGateTest {
    private static final long SECOND = 1_000_000_000L;
    /**
     * The three-argument Check form. MISSING's detail reappears in the timeout reason.
     */
    private static final List<WarmupGate.Check> MISSING = List.of(new WarmupGate.Check("lod", false, "2 tiles missing"));
    private static final List<WarmupGate.Check> COVERED = List.of(new WarmupGate.Check("lod", true, "none missing"));

    @Test
    void waitsForTheConditionsThenPassesOnceTheyHeldForTheSettle() {
        WarmupGate gate = new WarmupGate(BenchWarmup.parse("covered+2", 30), 0, 3);
        // With "covered+2", checks covered from 2 s have held the 2-second settle only at 4 s, so
        // the calls at 2 s and 3 s still return null and seconds reads 4.0.
        assertNull(gate.update(SECOND, MISSING));
        assertNull(gate.update(2 * SECOND, COVERED));
        assertNull(gate.update(3 * SECOND, COVERED));
        WarmupGate.Result result = gate.update(4 * SECOND, COVERED);
        assertEquals(WarmupGate.Ended.COVERED, result.ended());
        assertTrue(result.held());
        assertEquals(4.0, result.seconds());
    }

    @Test
    void givesUpAtTheMaximumWhileAConditionIsMissing() {
        WarmupGate gate = new WarmupGate(BenchWarmup.parse("covered", 30), 0, 3);
        // With a maximum of 30, the call at 29 s still waits and the call at 30 s times out. The
        // reason names the failing check and its detail.
        assertNull(gate.update(29 * SECOND, MISSING));
        WarmupGate.Result result = gate.update(30 * SECOND, MISSING);
        assertEquals(WarmupGate.Ended.TIMEOUT, result.ended());
        assertFalse(result.held());
        assertEquals("not covered after 30 s: lod (2 tiles missing)", result.reason());
    }

    @Test
    void waivesAConditionWithPatienceOnceTheRequiredOnesHeldThatLong() {
        WarmupGate gate = new WarmupGate(BenchWarmup.parse("covered+0", 240), 0, 0);
        // lodQuiet fails throughout but carries 60, and it is waived at the 60-second update. At 0
        // s nothing ends even though covered+0 asks for no settle. held is false because lodQuiet
        // never held.
        List<WarmupGate.Check> busy = List.of(COVERED.getFirst(), new WarmupGate.Check("lodQuiet", false, "3 queued", 60, false));
        assertNull(gate.update(0, busy));
        WarmupGate.Result result = gate.update(60 * SECOND, busy);
        assertEquals(WarmupGate.Ended.COVERED, result.ended());
        assertEquals(List.of("lodQuiet"), result.waived());
        assertFalse(result.held());
    }

    @Test
    void aFixedWarmupEndsOnTimeAndSaysWhetherTheConditionsHeld() {
        WarmupGate gate = new WarmupGate(BenchWarmup.parse("5", 240), 0, 10);
        // A fixed warm-up of 5 waits at 4 s even though every check is covered, then ends at 5 s
        // whatever the checks say. held reports only the MISSING list seen at that moment.
        assertNull(gate.update(4 * SECOND, COVERED));
        WarmupGate.Result result = gate.update(5 * SECOND, MISSING);
        assertEquals(WarmupGate.Ended.FIXED, result.ended());
        assertFalse(result.held());
    }
}

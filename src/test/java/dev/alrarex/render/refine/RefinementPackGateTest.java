/*
 * Tests two parts of refinement bookkeeping: RefinementPackGate, which gathers per-role compile
 * reports keyed by a numeric pack-load generation, and RefinementGenerations, which numbers each
 * compile of a pipeline and keeps the last one that produced something.
 */
package dev.alrarex.render.refine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RefinementPackGateTest {
    @Test
    void aPackLoadIsReadyOnceEveryRoleCompiledInItsOwnGeneration() {
        RefinementPackGate gate = new RefinementPackGate();
        // Three of the four roles do not make generation 3 ready; the translucent report completes
        // it.
        for (String role : new String[] {"solid", "cutout", "lod"}) gate.report("3", role, true);
        assertFalse(gate.ready("3"));
        gate.report("3", "translucent", true);
        assertTrue(gate.ready("3") && gate.transparentReady("3"));
        assertFalse(gate.ready("2"));

        // A failing report for generation 2 arrives after 3 has started, so it must leave 3's
        // state alone.
        gate.report("2", "solid", false);
        assertTrue(gate.ready("3"), "an older load's report is ignored");
        // A translucent report alone is enough for transparentReady of a new generation, while
        // ready with no argument stays false until every role is in.
        gate.report("4", "translucent", true);
        assertFalse(gate.ready(), "a newer load starts over");
        assertTrue(gate.transparentReady("4"));
        // The generation must parse as a number; "five" counts against the current load.
        gate.report("five", "solid", true);
        assertFalse(gate.transparentReady("4"), "a malformed generation refuses the load");
        gate.report("5", "translucent", true);
        // A failure in one role after a success in another still refuses the load.
        gate.report("5", "solid", false);
        assertFalse(gate.transparentReady("5"), "a failed role refuses the load");
    }

    @Test
    void aCompilePublishesItsGenerationOnlyWhenItYieldsAPipeline() {
        RefinementGenerations generations = new RefinementGenerations();
        Object pipeline = new Object();
        Object other = new Object();
        // accepted outside any compile has no compile to belong to and throws.
        assertThrows(IllegalStateException.class, () -> generations.accepted(pipeline, RefinementTarget.SODIUM, 1));

        // Inside the callback, target answers with the compile's own target instead of calling the
        // fallback.
        generations.compile(pipeline, RefinementTarget.SODIUM, () -> {
            assertEquals(RefinementTarget.SODIUM, generations.target(pipeline, () -> RefinementTarget.NONE));
            generations.accepted(pipeline, RefinementTarget.SODIUM, 1);
            return "compiled";
        });
        // A callback returning null publishes nothing, so the result still shows generation 1 with
        // SODIUM even though this compile took generation 2.
        generations.compile(pipeline, RefinementTarget.PACK_LOD, () -> null);
        assertEquals(new RefinementGenerations.Result(1, RefinementTarget.SODIUM, 1), generations.result(pipeline));

        // Numbers come from one counter for all pipelines in the order compiles start: the outer
        // compile is 3 and the nested one 4, and the outer accepted call still lands on pipeline
        // after the nested compile returns.
        generations.compile(pipeline, RefinementTarget.SODIUM, () -> {
            generations.compile(other, RefinementTarget.PACK_LOD, () -> "nested");
            generations.accepted(pipeline, RefinementTarget.SODIUM, 1);
            return "compiled";
        });
        assertEquals(new RefinementGenerations.Result(3, RefinementTarget.SODIUM, 1), generations.result(pipeline));
        // other yielded a pipeline but never called accepted, so it is published with NONE and -1.
        assertEquals(new RefinementGenerations.Result(4, RefinementTarget.NONE, -1), generations.result(other));
        // Outside a compile, target reports the published NONE rather than the fallback.
        assertEquals(RefinementTarget.NONE, generations.target(other, () -> RefinementTarget.PACK_LOD));
    }
}

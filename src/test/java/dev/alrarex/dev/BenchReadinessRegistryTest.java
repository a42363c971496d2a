/*
 * Checks that checkAll turns each BenchReadiness into a WarmupGate.Check in input order. A check
 * that throws is recorded as not ready, with the exception's toString as its detail, and the
 * checks after it still run.
 */
package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class BenchReadinessRegistryTest {
    /**
     * Adapts a Supplier to BenchReadiness, so each test decides inline whether check returns a
     * status or throws.
     */
    private record Condition(String name, Supplier<BenchReadiness.Status> status) implements BenchReadiness {
        @Override
        public Status check() {
            return status.get();
        }
    }

    @Test
    void aThrowingCheckIsFailedAndNotReadyWhileTheOthersAreStillChecked() {
        List<WarmupGate.Check> checks = BenchReadinessRegistry.checkAll(List.of(
                new Condition("broken", () -> { throw new IllegalStateException("no level"); }),
                new Condition("vanilla", () -> BenchReadiness.Status.ready("chunks loaded"))));
        // Only the throwing entry has true as its last field, and both entries carry 0.
        assertEquals(List.of(
                new WarmupGate.Check("broken", false, "java.lang.IllegalStateException: no level", 0, true),
                new WarmupGate.Check("vanilla", true, "chunks loaded", 0, false)), checks);
    }
}

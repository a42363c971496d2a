package dev.alrarex.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of {@link BenchReadiness} conditions in dev, and the one place they are
 * checked for the {@link WarmupGate}.
 */
final class BenchReadinessRegistry {

    /** Copy-on-write, so a check round never sees a registration half done. */
    private static final List<BenchReadiness> CONDITIONS = new CopyOnWriteArrayList<>();

    private BenchReadinessRegistry() {
    }

    static void register(BenchReadiness readiness) {
        CONDITIONS.add(readiness);
    }

    static List<BenchReadiness> all() {
        return List.copyOf(CONDITIONS);
    }

    /**
     * Checks every condition once. A check that throws must not end the warm-up for the others:
     * it counts as not ready and failed, with the error as its detail.
     */
    static List<WarmupGate.Check> checkAll(List<BenchReadiness> conditions) {
        List<WarmupGate.Check> checks = new ArrayList<>(conditions.size());
        for (BenchReadiness condition : conditions) {
            int patience = condition.patienceSeconds();
            try {
                BenchReadiness.Status status = condition.check();
                checks.add(new WarmupGate.Check(condition.name(), status.ready(), status.detail(), patience, false));
            } catch (RuntimeException error) {
                checks.add(new WarmupGate.Check(condition.name(), false, String.valueOf(error), patience, true));
            }
        }
        return checks;
    }
}

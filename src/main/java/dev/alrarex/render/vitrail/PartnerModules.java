/*
 * Holds modules per pipeline and stage, closing a module when a different one replaces it or its
 * pipeline is discarded, while take hands one back unclosed. Pipelines are matched by identity,
 * and each pipeline's stage map comes from the supplied factory.
 */
package dev.alrarex.render.vitrail;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PartnerModules<P, K, M> {

    private final Map<P, Map<K, M>> kept = new IdentityHashMap<>();
    private final Consumer<M> closer;
    private final Supplier<Map<K, M>> stages;

    public PartnerModules(Consumer<M> closer, Supplier<Map<K, M>> stages) {
        this.closer = closer;
        this.stages = stages;
    }

    /** Keeping the same module again never closes it; a different module displaced
     *  from the stage is closed. */
    public void keep(P pipeline, K stage, M module) {
        var previous = kept.computeIfAbsent(pipeline, ignored -> stages.get()).put(stage, module);
        if (previous != null && previous != module) closer.accept(previous);
    }

    public M take(P pipeline, K stage) {
        var modules = kept.get(pipeline);
        if (modules == null) return null;
        var module = modules.remove(stage);
        // Dropping the emptied map keeps pipelines() counting only pipelines that still hold a
        // module.
        if (modules.isEmpty()) kept.remove(pipeline);
        return module;
    }

    public void discard(P pipeline) {
        var modules = kept.remove(pipeline);
        if (modules != null) modules.values().forEach(closer);
    }

    /** Pipelines still holding at least one kept module. */
    public int pipelines() {
        return kept.size();
    }
}

/*
 * Tracks, for each pipeline, the generation number and accepted role of its most recent successful
 * compile. compile numbers each attempt from one shared counter and keeps a thread-local record
 * for the duration of its body. accepted, which only works inside that body, fills in the role and
 * owner slot. Only a non-null body result publishes the record into a weakly keyed, synchronized
 * map. While a compile runs, result and target answer from the in-flight record for the same
 * pipeline object; other threads and other pipelines read the published map.
 */
package dev.alrarex.render.refine;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

final class RefinementGenerations {
  record Result(long generation, RefinementTarget role, int ownerSlot) {}

  private static final class Compilation {
    final Object pipeline;
    final RefinementTarget requested;
    Result result;

    Compilation(Object pipeline, RefinementTarget requested, long generation) {
      this.pipeline = pipeline;
      this.requested = requested;
      // Until accepted runs, the record carries role NONE and owner slot -1.
      result = new Result(generation, RefinementTarget.NONE, -1);
    }
  }

  private final Map<Object, Result> published =
      Collections.synchronizedMap(new WeakHashMap<>());
  private final ThreadLocal<Compilation> compiling = new ThreadLocal<>();
  private final AtomicLong generation = new AtomicLong();

  Result result(Object pipeline) {
    var current = compiling.get();
    return current != null && current.pipeline == pipeline
        ? current.result : published.get(pipeline);
  }

  RefinementTarget target(Object pipeline, Supplier<RefinementTarget> fallback) {
    var current = compiling.get();
    if (current != null && current.pipeline == pipeline) return current.requested;
    var result = published.get(pipeline);
    return result == null ? fallback.get() : result.role;
  }

  void accepted(Object pipeline, RefinementTarget role, int ownerSlot) {
    var current = compiling.get();
    if (current == null || current.pipeline != pipeline) {
      throw new IllegalStateException("No pipeline compilation");
    }
    current.result = new Result(current.result.generation, role, ownerSlot);
  }

  <T> T compile(Object pipeline, RefinementTarget requested, Supplier<T> body) {
    var previous = compiling.get();
    var current = new Compilation(pipeline, requested, generation.incrementAndGet());
    compiling.set(current);
    try {
      var result = body.get();
      // A null result keeps the earlier published entry, so a failed recompile does not erase the
      // last accepted role.
      if (result != null) published.put(pipeline, current.result);
      return result;
    } finally {
      if (previous == null) compiling.remove();
      else compiling.set(previous);
    }
  }
}

/*
 * Keeps, per thread, the refinement target chosen for one pipeline while that pipeline's compile
 * supplier runs. Inside that supplier, resolve returns the stored decision for that same pipeline
 * object; in every other case it calls the latest supplier.
 */
package dev.alrarex.render.refine;

import java.util.function.Supplier;

final class RefinementCompileScope {
  private record Decision(Object pipeline, RefinementTarget target) {}

  private static final ThreadLocal<Decision> CURRENT = new ThreadLocal<>();

  private RefinementCompileScope() {}

  private static RefinementTarget current(Object pipeline) {
    var decision = CURRENT.get();
    return decision != null && decision.pipeline == pipeline ? decision.target : null;
  }

  static RefinementTarget resolve(Object pipeline, Supplier<RefinementTarget> latest) {
    var target = current(pipeline);
    return target == null ? latest.get() : target;
  }

  static <T> T run(Object pipeline, RefinementTarget target, Supplier<T> compile) {
    var previous = CURRENT.get();
    CURRENT.set(new Decision(pipeline, target));
    try {
      return compile.get();
    } finally {
      // Restoring the enclosing decision lets nested runs for different pipelines unwind
      // correctly.
      if (previous == null) CURRENT.remove();
      else CURRENT.set(previous);
    }
  }
}

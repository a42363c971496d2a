/*
 * Caches a prepared layout together with the handles built for it. It rebuilds only when a
 * different layout is requested or a handle fails the liveness predicate. prepare returns true
 * when it rebuilt. It throws if setup returns a handle that is already dead, and leaves the cache
 * empty.
 */
package dev.alrarex.render.refine;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class SurfacePreparation<L, H> {
  private final Predicate<H> live;
  private L layout;
  private List<H> handles = List.of();

  SurfacePreparation(Predicate<H> live) {
    this.live = live;
  }

  L layout() {
    return layout;
  }

  boolean live() {
    return layout != null && handles.stream().allMatch(live);
  }

  boolean ready(L requested) {
    return requested.equals(layout) && live();
  }

  boolean prepare(L requested, Supplier<List<H>> setup) {
    if (ready(requested)) return false;
    invalidate();
    var prepared = List.copyOf(setup.get());
    if (!prepared.stream().allMatch(live)) {
      throw new IllegalStateException("Surface preparation returned a closed pipeline");
    }
    handles = prepared;
    layout = requested;
    return true;
  }

  void invalidate() {
    layout = null;
    handles = List.of();
  }
}

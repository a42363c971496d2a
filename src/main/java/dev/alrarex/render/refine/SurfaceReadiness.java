/*
 * Holds a single surface-availability flag. Reporting unavailability clears queued transitions in
 * every given section table.
 */
package dev.alrarex.render.refine;

final class SurfaceReadiness {
  private boolean ready;

  boolean ready() {
    return ready;
  }

  boolean eligible(boolean worldCovered) {
    return worldCovered && ready;
  }

  void update(boolean available, Iterable<SectionDirections> sections, long now) {
    if (!available) {
      for (var directions : sections) directions.loseCoverage(now);
    }
    ready = available;
  }
}

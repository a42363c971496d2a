/*
 * Keeps one int per section, 256 per region, holding a direction code and an eligibility bit. Each
 * entry also has a revision number, and a table-wide version is bumped on every change so callers
 * know when to re-upload. When eligible, capture also queues a 300 ms transition. loseCoverage and
 * finishNear clear the eligibility bit only for queued entries whose revision still matches.
 * Entries rewritten or cleared since being queued are left alone.
 */
package dev.alrarex.render.refine;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

final class SectionDirections {
  private record Active(int index, int revision, long expires, double x, double z) {}

  private int[] entries = new int[256];
  private int[] revisions = new int[256];
  private final ArrayDeque<Active> active = new ArrayDeque<>();
  private int version;

  void capture(
      int index, double worldX, double worldZ, double cameraX, double cameraZ,
      boolean eligible, long now) {
    double dx = worldX - cameraX;
    double dz = worldZ - cameraZ;
    ensureCapacity(index + 1);
    // Low bits hold the dominant direction from the camera; bit 3 marks an eligible transition.
    int direction = Math.abs(dx) >= Math.abs(dz)
        ? (dx >= 0d ? 1 : 2) : (dz >= 0d ? 3 : 4);
    entries[index] = direction | (eligible ? 8 : 0);
    int revision = ++revisions[index];
    version++;
    expire(now);
    if (eligible) {
      // Expiry only removes the queue record; the entry keeps its eligibility bit unless
      // loseCoverage or finishNear clears it.
      active.addLast(new Active(index, revision,
          now + 300L, worldX, worldZ));
    }
  }

  void clearRegion(int id) {
    int first = id * 256;
    // Regions beyond the current capacity are ignored. Bumping revisions stops any queued
    // transition from touching the cleared entries.
    if (first < 0 || first >= entries.length) return;
    Arrays.fill(entries, first, Math.min(first + 256, entries.length), 0);
    for (int i = first; i < Math.min(first + 256, entries.length); i++) {
      revisions[i]++;
    }
    version++;
  }

  void loseCoverage(long now) {
    expire(now);
    while (!active.isEmpty()) {
      var one = active.removeFirst();
      if (revisions[one.index] != one.revision) continue;
      entries[one.index] &= 7;
      version++;
    }
  }

  void finishNear(double cameraX, double cameraZ, double near, long now) {
    expire(now);
    var iterator = active.iterator();
    while (iterator.hasNext()) {
      var one = iterator.next();
      if (revisions[one.index] != one.revision) { iterator.remove(); continue; }
      if (Math.hypot(one.x - cameraX, one.z - cameraZ) < near) {
        entries[one.index] &= 7;
        version++;
        iterator.remove();
      }
    }
  }

  private void expire(long now) {
    while (!active.isEmpty() && active.peekFirst().expires <= now) active.removeFirst();
  }

  void ensureCapacity(int count) {
    if (count <= entries.length) return;
    // Capacity at least doubles: a 256-entry table grown for index 300 becomes 512.
    int size = Math.max(count, entries.length * 2);
    entries = Arrays.copyOf(entries, size);
    revisions = Arrays.copyOf(revisions, size);
    version++;
  }

  boolean hasActive(long now) {
    expire(now);
    return !active.isEmpty();
  }

  int get(int index) {
    return entries[index];
  }

  int version() {
    return version;
  }

  int bytes() {
    return entries.length * Integer.BYTES;
  }

  void write(ByteBuffer target) {
    target.asIntBuffer().put(entries);
  }
}

/*
 * Collects pass reports for the newest numeric load generation and says whether that generation is
 * complete. report ignores older generations and resets bits and refusal on a newer one. Any
 * failure, or a malformed generation, latches refusal. Each known role ORs in one bit. ready needs
 * all four role bits and no refusal.
 */
package dev.alrarex.render.refine;

final class RefinementPackGate {
  private long load = -1;
  private int passes;
  private boolean refused;

  synchronized void report(String generation, String role, boolean success) {
    long next;
    try {
      next = Long.parseLong(generation);
    } catch (NumberFormatException malformed) {
      refused = true;
      return;
    }
    if (next < load) return;
    if (next != load) {
      load = next;
      passes = 0;
      refused = false;
    }
    if (!success) refused = true;
    if (!success) return;
    // Unknown roles map to 0, so they are recorded without changing readiness.
    int bit = switch (role) {
      case "solid" -> 1;
      case "cutout" -> 2;
      case "lod" -> 4;
      case "translucent" -> 8;
      default -> 0;
    };
    passes |= bit;
  }

  synchronized boolean transparentReady(String generation) {
    try {
      return Long.parseLong(generation) == load
          && !refused && (passes & 8) != 0;
    } catch (NumberFormatException malformed) {
      return false;
    }
  }

  synchronized boolean ready(String generation) {
    try {
      return Long.parseLong(generation) == load && ready();
    } catch (NumberFormatException | NullPointerException malformed) {
      return false;
    }
  }

  synchronized boolean ready() {
    return !refused && passes == 0x0F;
  }
}

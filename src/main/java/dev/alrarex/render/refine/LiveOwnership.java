/*
 * Records which compiled pipeline handles carry an ownership attachment, together with their role
 * and slot, in an identity map. Every method synchronizes on the instance, and opened and closed
 * bracket a handle's life.
 */
package dev.alrarex.render.refine;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Live compiled pipelines carrying an ownership attachment, keyed by identity.
 */
final class LiveOwnership {
    private record Owner(RefinementTarget role, int slot) {}
    private final Map<Object, Owner> handles = new IdentityHashMap<>();
    synchronized void opened(Object handle, RefinementTarget role, int slot) {
        // Negative slots are never stored, so slot returns -1 both for unknown handles and for
        // handles opened without an owner slot.
        if (slot >= 0) handles.put(handle, new Owner(role, slot));
    }
    synchronized void closed(Object handle) { handles.remove(handle); }
    synchronized int slot(Object handle) { Owner owner = handles.get(handle); return owner == null ? -1 : owner.slot(); }
    synchronized boolean anyTerrain() { return !handles.isEmpty(); }
    synchronized boolean anyNative() { for (Owner owner : handles.values()) if (owner.role() == RefinementTarget.SODIUM) return true; return false; }
}

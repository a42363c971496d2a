package dev.alrarex.client;

/// Counts consecutive ticks with no active pack and nothing drawn, to decide when Vitrail has declined.
final class VitrailFallback {

    /// Idle ticks before declining while nothing has ever been drawn.
    static final int BEFORE_ANY_PACK_TICKS = 100;
    /// Idle ticks before declining once something has been drawn.
    static final int AFTER_PACK_OFF_TICKS = 20;

    private int ticks;
    private boolean everDrew;

    void tick(boolean packActive, boolean drew) {
        // Sticky. Once anything was drawn, the shorter threshold applies for good.
        everDrew |= drew;
        // Either an active pack or a drawn tick resets the idle count to zero.
        ticks = packActive || drew ? 0 : ticks + 1;
    }

    boolean declined() {
        return ticks >= (everDrew ? AFTER_PACK_OFF_TICKS : BEFORE_ANY_PACK_TICKS);
    }
}

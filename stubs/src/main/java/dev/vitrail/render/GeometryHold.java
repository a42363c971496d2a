// Stand-in for Vitrail's GeometryHold: flushes the pack geometry held for drawing; draws are issued at once here, so none is held.
package dev.vitrail.render;

import java.util.function.Supplier;

public final class GeometryHold {
    private GeometryHold() {
    }

    public static void flush(Supplier<String> reason) {
    }
}

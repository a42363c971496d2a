// Stand-in for Vitrail's PackChain: whether a shader pack is drawing the frame.
package dev.vitrail.render;

public final class PackChain {
    private PackChain() {
    }

    public static boolean drawingPack() {
        return PackChoice.session().isPresent();
    }
}

// Stand-in for Vitrail's DhLods: the far-terrain (Distant Horizons style) sections a pack draws, made of pieces.
package dev.vitrail.dh;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class DhLods {
    private DhLods() {
    }

    /** Whether far-terrain sections can be drawn: only with Distant Horizons installed. */
    public static boolean usable() {
        return FabricLoader.getInstance().isModLoaded("distanthorizons");
    }

    /** The sections at one corner, in blocks. */
    public record Section(int originX, int originY, int originZ, List<Piece> pieces) {
        public Section {
            pieces = List.copyOf(pieces);
        }
    }

    /** Vertices, int32 indices and how many indices to draw. */
    public record Piece(GpuBuffer vertices, GpuBuffer indices, int indexCount) {
    }
}

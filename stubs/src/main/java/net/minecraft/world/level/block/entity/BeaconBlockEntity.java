// Stand-in for Minecraft's BeaconBlockEntity: a beacon's beam, as coloured sections; block-entity ticks do not run here, so a beam has no sections.
package net.minecraft.world.level.block.entity;

import java.util.List;

public class BeaconBlockEntity extends BlockEntity {
    /** The beam's sections from the beacon up; empty while the beacon is inactive. */
    public List<BeaconBeamSection> getBeamSections() {
        return List.of();
    }

    /** A stretch of the beam in one colour. */
    public record BeaconBeamSection(int color, int height) {
    }
}

package dev.alrarex.client;

import dev.alrarex.lod.HorizonCuller;
import dev.alrarex.lod.LodSelector;
import dev.alrarex.lod.TileKey;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.FrustumIntersection;

/**
 * Dev-only checks on every frame's selection and horizon cull, reported in the interval log line
 * and the benchmark report:
 * <ul>
 * <li>overlaps: a drawn tile whose ancestor is drawn too, so the same ground is drawn twice;</li>
 * <li>near hidden: a tile the cull hid although it is nearer than the occluder distance, where
 * nothing may occlude it;</li>
 * <li>hidden in view: tiles the cull hid that the exact frustum would have drawn.</li>
 * </ul>
 */
final class SessionDevTools {
    /** Only in the development environment. */
    static final boolean ENABLED = FabricLoader.getInstance().isDevelopmentEnvironment();

    private final SessionParts parts;
    /** Since the session opened, and since the last interval line. */
    private long frames, overlaps, nearHidden, hiddenInView;
    private long intervalFrames, intervalOverlaps, intervalNearHidden, intervalHiddenInView;

    SessionDevTools(SessionParts parts) {
        this.parts = parts;
    }

    void frame(CameraRenderState camera, boolean cull, LodSelector.Selection selection, HorizonCuller.Result culled,
               double occluderDistance, FrustumIntersection exactFrustum) {
        List<TileKey> draw = selection.draw();
        Set<TileKey> drawn = new HashSet<>(draw);
        long overlapping = 0;
        for (TileKey key : draw) {
            for (TileKey ancestor = key.parent(); ancestor != null; ancestor = ancestor.parent()) {
                if (drawn.contains(ancestor)) {
                    overlapping++;
                    break;
                }
            }
        }
        long near = 0, inView = 0;
        if (cull && culled != null) {
            Set<TileKey> visible = new HashSet<>(culled.visible());
            int minY = parts.level().getMinY();
            int maxY = parts.level().getMaxY() + 1;
            for (TileKey key : draw) {
                if (visible.contains(key)) continue;
                double ex = key.minBlockX() - camera.pos.x;
                double ez = key.minBlockZ() - camera.pos.z;
                double span = key.sizeBlocks();
                double dx = Math.max(Math.max(ex, -(ex + span)), 0);
                double dz = Math.max(Math.max(ez, -(ez + span)), 0);
                if (Math.sqrt(dx * dx + dz * dz) < occluderDistance) near++;
                int result = exactFrustum.intersectAab((float) ex, (float) (minY - camera.pos.y), (float) ez,
                        (float) (ex + span), (float) (maxY - camera.pos.y), (float) (ez + span), LodSession.SIDE_PLANES);
                if (result == FrustumIntersection.INSIDE || result == FrustumIntersection.INTERSECT) inView++;
            }
        }
        frames++;
        intervalFrames++;
        overlaps += overlapping;
        intervalOverlaps += overlapping;
        nearHidden += near;
        intervalNearHidden += near;
        hiddenInView += inView;
        intervalHiddenInView += inView;
    }

    /** The interval's checks, for the interval log line: empty before any frame. */
    String checkLine() {
        if (intervalFrames == 0) return "";
        return String.format(Locale.ROOT, " | dev checks over %d frames: %d overlapping draws, %d hidden nearer than the occluders, %d hidden in view",
                intervalFrames, intervalOverlaps, intervalNearHidden, intervalHiddenInView);
    }

    /** Starts the next interval. */
    void interval() {
        intervalFrames = intervalOverlaps = intervalNearHidden = intervalHiddenInView = 0;
    }

    void report(Map<String, Object> values) {
        Map<String, Object> checks = new LinkedHashMap<>();
        checks.put("frames", frames);
        checks.put("overlappingDraws", overlaps);
        checks.put("hiddenNearerThanOccluders", nearHidden);
        checks.put("hiddenInView", hiddenInView);
        checks.put("lastCullSelected", HorizonCullDev.lastSelected());
        checks.put("lastCullHidden", HorizonCullDev.lastHidden());
        values.put("devChecks", checks);
    }
}

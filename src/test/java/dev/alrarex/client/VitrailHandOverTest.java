/*
 * Drives the LOD renderer through whole frames with a Vitrail shader pack switched on or off, and
 * checks what reaches Vitrail. Setup starts a render system, reports the bridge's mixins as
 * applied, enables the bridge and builds a renderer, which each test closes afterwards. Each test
 * writes the pack choice, uploads one-quad tiles, then runs frames that set the renderer's frame
 * and fire START_MAIN. The first test reads the handed opaque sections by reflection. The second
 * feeds packActive and drewLastFrame into a VitrailFallback after each frame.
 */
package dev.alrarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.alrarex.Launched;
import dev.alrarex.hooks.MixinHooks;
import dev.alrarex.lod.TileKey;
import dev.alrarex.lod.TileMesh;
import dev.alrarex.render.LodFrame;
import dev.alrarex.render.vitrail.VitrailBridge;
import dev.alrarex.render.vitrail.VitrailLodRenderer;

import dev.vitrail.dh.DhLods;
import dev.vitrail.render.DistantDraw;
import dev.vitrail.render.PackChoice;
import dev.vitrail.settings.PackFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LOD hand-over to the Vitrail stand-in, one frame at a time, as the level render fires it. */
class VitrailHandOverTest {
    @TempDir
    Path gameDir;
    private VitrailLodRenderer renderer;

    @BeforeEach
    void vitrailWithItsHooks() throws ReflectiveOperationException {
        RenderSystem.initRenderer(new GpuDevice(new DeviceInfo(1.0), (id, type) -> null));
        // Every mixin of the VITRAIL_BRIDGE feature is reported as applied first, and the next
        // line asserts that enable then returns true.
        MixinHooks.Feature.VITRAIL_BRIDGE.mixins().forEach(MixinHooks::applied);
        assertTrue(VitrailBridge.enable());
        renderer = VitrailLodRenderer.create();
    }

    @AfterEach
    void close() {
        renderer.close();
    }

    @Test
    void theSectionsOfAFrameCarryTheTilesBuffersAndIndexCountsGroupedByRegion() throws Exception {
        choosePack(true);
        // Tiles at block x 0 and 512 fall in the section at origin x 0, and the tile at -512 falls
        // in the one at -32768, so the frame yields two sections holding two pieces and one piece.
        List<TileKey> visible = List.of(upload(0, 0), upload(1, 512), upload(2, -512));
        frame(visible);

        assertTrue(renderer.drewLastFrame());
        List<?> sections = handedOpaque();
        assertEquals(2, sections.size());
        DhLods.Section near = (DhLods.Section) sections.get(0);
        DhLods.Section west = (DhLods.Section) sections.get(1);
        // Origin y 64 and z 0 are the values upload passes to every TileMesh.
        assertEquals(List.of(0, 64, 0), List.of(near.originX(), near.originY(), near.originZ()));
        assertEquals(List.of(-32768, 64, 0), List.of(west.originX(), west.originY(), west.originZ()));
        assertEquals(List.of(2, 1), List.of(near.pieces().size(), west.pieces().size()));
        for (DhLods.Section section : List.of(near, west)) {
            for (DhLods.Piece piece : section.pieces()) {
                // Each piece keeps the upload's sizes: six int indices of 4 bytes give 24 bytes,
                // and four 16-byte vertices give 64 bytes.
                assertEquals(6, piece.indexCount());
                assertEquals(6 * 4, piece.indices().size());
                assertEquals(4 * 16, piece.vertices().size());
            }
        }
        // This is a reference comparison, so it fails only if both tiles of the section share one
        // vertex buffer object.
        assertFalse(near.pieces().get(0).vertices() == near.pieces().get(1).vertices(), "each tile has its own vertices");
    }

    @Test
    void theSessionFallsBackToMetalOnceNoPackDraws() throws IOException {
        VitrailFallback fallback = new VitrailFallback();
        List<TileKey> visible = List.of(upload(0, 0));
        choosePack(true);
        frame(visible);
        // The first tick sees the pack on and a drawn frame, and that is the state the countdown
        // starts from once the pack is switched off.
        fallback.tick(VitrailLodRenderer.packActive(), renderer.drewLastFrame());

        choosePack(false);
        // The check runs before each pack-off frame, so the fallback must not decline for any of
        // the first AFTER_PACK_OFF_TICKS off ticks, and must decline only once the last of them
        // has run.
        for (int tick = 1; tick <= VitrailFallback.AFTER_PACK_OFF_TICKS; tick++) {
            assertFalse(fallback.declined(), "declined after " + (tick - 1) + " ticks");
            frame(visible);
            fallback.tick(VitrailLodRenderer.packActive(), renderer.drewLastFrame());
        }
        assertTrue(fallback.declined());
    }

    /** Turns the game folder's shader pack on or off and has Vitrail read the choice again. */
    private void choosePack(boolean enabled) throws IOException {
        // The pack is copied afresh on each call, then the choice file is written as "demo" with
        // the flag and reloaded, so the next frame sees the new choice.
        Launched.copyPack(gameDir);
        PackFile.write(PackChoice.packFile(gameDir), new PackFile("demo", enabled));
        PackChoice.reload(gameDir);
    }

    /** A tile of one top face (a quad of two triangles) at the given block x. */
    private TileKey upload(int index, int originX) {
        ByteBuffer vertices = ByteBuffer.allocateDirect(4 * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int v = 0; v < 4; v++) {
            // Absolute puts at v * 16: the shorts at bytes 0, 2 and 4 get x = v & 1, y = 1 and z =
            // v >> 1, so v = 0..3 gives corners (0,1,0), (1,1,0), (0,1,1) and (1,1,1). Byte 13 is
            // set to 1. The buffer's position stays 0 and its limit stays at 64.
            vertices.putShort(v * 16, (short) (v & 1)).putShort(v * 16 + 2, (short) 1).putShort(v * 16 + 4, (short) (v >> 1));
            vertices.put(v * 16 + 13, (byte) 1);
        }
        ByteBuffer indices = ByteBuffer.allocateDirect(6 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Indices 0,2,1 and 1,2,3 form two triangles sharing the edge 1-2. Relative puts advance
        // the position to 24, so the flip below sets the limit to 24 and rewinds to 0 before the
        // buffer is handed over.
        for (int i : new int[] {0, 2, 1, 1, 2, 3}) indices.putInt(i);
        TileKey key = new TileKey(0, index, 0);
        // The index count 6 matches the six ints written. The last three arguments are two empty
        // buffers and zero.
        renderer.upload(new TileMesh(key, 1, originX, 64, 0, vertices, indices.flip(), 6,
                ByteBuffer.allocateDirect(0), ByteBuffer.allocateDirect(0), 0));
        return key;
    }

    /** One frame: the renderer's frame, then START_MAIN, where it hands the opaque half over. */
    private void frame(List<TileKey> visible) {
        // An identity view and a JOML perspective projection with fovy 1.2, aspect 1.5, near 0.05
        // and far 4096. Both tests pass the same visible list on every frame.
        renderer.setFrame(new LodFrame(1, 0, 200, 0, new Matrix4f(), new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 4096),
                1280, 720, 16, 4096, 256, 4096, new Vector4f(1), 256, 4096, new Vector3f(0, 1, 0), 1), visible);
        // The event's invoker calls every registered START_MAIN listener, so the bridge's listener
        // runs inside this call.
        LevelRenderEvents.START_MAIN.invoker().startMain(new LevelTerrainRenderContext(null, new LevelRenderState()));
    }

    /** The opaque sections Vitrail was last handed, read where the mod's DistantDrawShadowMixin reads them. */
    private static List<?> handedOpaque() throws ReflectiveOperationException {
        // Both fields are read by reflection with setAccessible. INSTANCE is static and is read
        // with a null receiver. If either field is renamed, getDeclaredField throws and the test
        // fails.
        Field instance = DistantDraw.class.getDeclaredField("INSTANCE");
        Field shadowOpaque = DistantDraw.class.getDeclaredField("shadowOpaque");
        instance.setAccessible(true);
        shadowOpaque.setAccessible(true);
        return (List<?>) shadowOpaque.get(instance.get(null));
    }
}

/*
 * Keeps per-section transition flags for terrain meshes and exposes them to shaders as a GPU
 * uniform buffer. Region origins, camera position, coverage distance and surface readiness are
 * static and shared by every live instance. mesh turns a region and section index into a centre
 * position, decides eligibility and writes an entry into the instance's own table. bind finds the
 * instance that owns a section-times buffer and binds its snapshot. The snapshot is re-uploaded
 * only after the table's version changes. Replaced snapshots are queued and closed three frames
 * later in beginFrame.
 */
package dev.alrarex.render.refine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.lwjgl.system.MemoryUtil;

public final class RefinementSections implements AutoCloseable {
  private record Region(int x, int z) {}

  private record Retired(GpuBuffer buffer, long afterFrame) {}

  private static final Set<RefinementSections> LIVE =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private static final Map<Integer, Region> REGIONS = new HashMap<>();
  private static final Map<GpuBuffer, RefinementSections> BY_TIMES = new IdentityHashMap<>();
  private static final ArrayDeque<Retired> RETIRED = new ArrayDeque<>();

  private static long frame;
  private static long meshUpdates;
  private static long eligibleMeshUpdates;
  private static long snapshotUploads;
  private static double cameraX;
  private static double cameraZ;
  private static boolean cameraKnown;
  private static boolean covered;
  private static final SurfaceReadiness SURFACE = new SurfaceReadiness();
  private static float minimumDistance;

  private final SectionDirections directions = new SectionDirections();
  private GpuBuffer times;
  private GpuBuffer snapshot;
  private int uploadedVersion = -1;

  public RefinementSections() {
    LIVE.add(this);
  }

  public static void region(int id, int x, int z) {
    if (id >= 0) REGIONS.put(id, new Region(x, z));
  }

  public static void camera(double x, double z) {
    cameraKnown = Double.isFinite(x) && Double.isFinite(z);
    cameraX = x;
    cameraZ = z;
  }

  public static void beginFrame() {
    frame++;
    // Every retirement uses frame + 3, so the deque stays in frame order and the loop can stop at
    // the first buffer not yet due. For example, a snapshot retired during frame 10 is closed when
    // beginFrame reaches 13.
    while (!RETIRED.isEmpty() && RETIRED.peekFirst().afterFrame <= frame) {
      RETIRED.removeFirst().buffer.close();
    }
  }

  public static void coverage(boolean ready, float near) {
    // Queued transitions are dropped only when coverage goes from covered to uncovered; this uses
    // the old flag before it is overwritten.
    if (!ready && covered) {
      long now = System.currentTimeMillis();
      for (var sections : LIVE) sections.directions.loseCoverage(now);
    }
    covered = ready;
    minimumDistance = near;
    if (ready) {
      long now = System.currentTimeMillis();
      for (var sections : LIVE) sections.directions.finishNear(cameraX, cameraZ, near, now);
    }
  }

  public void attach(GpuBuffer sectionTimes) {
    if (times != sectionTimes) {
      if (times != null) BY_TIMES.remove(times);
      times = sectionTimes;
      BY_TIMES.put(times, this);
    }
    // Capacity is counted in ints: a 4096-byte times buffer gives room for 1024 entries. Capacity
    // only ever grows.
    directions.ensureCapacity(Math.toIntExact(sectionTimes.size() / Integer.BYTES));
  }

  public void mesh(int region, int section, int timestamp) {
    // A section outside 0 to 255, an unknown region or an unknown camera leaves the table
    // untouched and is not counted.
    if (region < 0 || section < 0 || section >= 256) return;
    var origin = REGIONS.get(region);
    if (origin == null || !cameraKnown) return;
    // Section index holds x in bits 5-7 and z in bits 2-4; offsets are to the section centre.
    double x = origin.x + (section >>> 5 & 7) * 16 + 8 - cameraX;
    double z = origin.z + (section >>> 2 & 7) * 16 + 8 - cameraZ;
    // For example, section index 37 has x slot 1 and z slot 1, so its centre lies 24 blocks past
    // the origin on both axes. That centre must be at least minimumDistance from the camera
    // horizontally.
    boolean eligible = SURFACE.eligible(covered) &&
        timestamp >= 0 && Math.hypot(x, z) >= minimumDistance;
    meshUpdates++;
    if (eligible) eligibleMeshUpdates++;
    // Entries are grouped 256 per region: region 2, section 5 lands at index 517. An overflowing
    // index throws ArithmeticException.
    directions.capture(Math.addExact(Math.multiplyExact(region, 256), section),
        x + cameraX, z + cameraZ, cameraX, cameraZ, eligible, System.currentTimeMillis());
  }

  public void clearRegion(int region) {
    directions.clearRegion(region);
  }

  public static void bind(RenderPass pass, GpuBuffer times) {
    var sections = BY_TIMES.get(times);
    if (sections == null ||
        (!RefinementUniforms.enabled() && !ChunkRefinement.hasTerrainPipeline())) return;
    pass.setUniform("AlrarexSectionDirections",
        sections.buffer());
  }

  private GpuBuffer buffer() {
    // Any capture, region clear or capacity growth bumps the version, which forces a new upload
    // here.
    if (snapshot != null && uploadedVersion == directions.version()) return snapshot;
    var data = MemoryUtil.memAlloc(directions.bytes()).order(ByteOrder.nativeOrder());
    GpuBuffer replacement;
    try {
      directions.write(data);
      replacement = RenderSystem.getDevice().createBuffer(
          () -> "Alrarex section directions", 256, data);
    } finally {
      MemoryUtil.memFree(data);
    }
    // The old snapshot may still be in use by in-flight frames.
    if (snapshot != null) RETIRED.addLast(new Retired(snapshot, frame + 3));
    snapshotUploads++;
    snapshot = replacement;
    uploadedVersion = directions.version();
    return snapshot;
  }

  @Override
  public void close() {
    // The snapshot is retired through the queue rather than freed at once, just as it is when
    // replaced.
    LIVE.remove(this);
    if (times != null) BY_TIMES.remove(times);
    if (snapshot != null) RETIRED.addLast(new Retired(snapshot, frame + 3));
    times = null;
    snapshot = null;
  }

  public static boolean surfaceReady() {
    return SURFACE.ready();
  }

  public static void surfaceAvailable(boolean ready) {
    SURFACE.update(ready, () -> LIVE.stream().map(sections -> sections.directions).iterator(),
        System.currentTimeMillis());
  }

  public static boolean hasActiveTransitions() {
    long now = System.currentTimeMillis();
    for (var sections : LIVE) if (sections.directions.hasActive(now)) return true;
    return false;
  }

  public static Map<String, Object> stats() {
    long bytes = 0L;
    for (var sections : LIVE) bytes += sections.directions.bytes();
    return Map.of("covered", covered, "meshUpdates", meshUpdates,
        "eligibleMeshUpdates", eligibleMeshUpdates, "snapshotUploads", snapshotUploads,
        "tableBytes", bytes, "managers", LIVE.size(), "surfaces", CompleteSurfaceFrame.stats());
  }

  public static void shutdown() {
    // The loop iterates over a copy because close removes each instance from LIVE.
    for (var sections : new HashSet<>(LIVE)) sections.close();
    while (!RETIRED.isEmpty()) RETIRED.removeFirst().buffer.close();
    BY_TIMES.clear();
    REGIONS.clear();
    covered = false;
    cameraKnown = false;
    // This runs after LIVE is emptied, so it only resets the readiness flag.
    surfaceAvailable(false);
  }
}

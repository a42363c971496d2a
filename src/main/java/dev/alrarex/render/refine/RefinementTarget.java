package dev.alrarex.render.refine;

public enum RefinementTarget {
  NONE, SODIUM, PACK_TERRAIN, PACK_TRANSLUCENT, PACK_LOD;

  public static RefinementTarget of(
      String namespace, String path, boolean writesDepth, boolean oit) {
    // Order-independent transparency pipelines never refine.
    if (oit) return NONE;
    var segments = path.split("/");
    // Checked before the depth test, so pack translucent pipelines qualify without depth writes.
    // Segment 3 follows "pipeline/pack/<name>/".
    if (namespace.equals("vitrail_sodium") && path.startsWith("pipeline/pack/") &&
        segments.length >= 5 && segments[3].equals("translucent")) return PACK_TRANSLUCENT;
    if (!writesDepth) return NONE;
    if (namespace.equals("sodium")
        && (path.equals("pipeline/solid_terrain")
        || path.equals("pipeline/cutout_terrain"))) return SODIUM;
    if (!path.startsWith("pipeline/pack/")) return NONE;
    if (namespace.equals("vitrail_sodium") && segments.length >= 5
        && (segments[3].equals("solid") || segments[3].equals("cutout"))) return PACK_TERRAIN;
    // Rejects namespaces other than vitrail or vitrail_*, paths with fewer than four segments, or
    // a last segment other than dh_terrain.
    if (!namespace.equals("vitrail") && !namespace.startsWith("vitrail_")
        || segments.length < 4 || !segments[segments.length - 1].equals("dh_terrain")) {
      return NONE;
    }
    // Any segment starting with "shadow" excludes the pipeline.
    for (var segment : segments) if (segment.startsWith("shadow")) return NONE;
    return PACK_LOD;
  }
}

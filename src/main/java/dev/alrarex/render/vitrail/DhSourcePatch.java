package dev.alrarex.render.vitrail;

import dev.alrarex.VoxelClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side line rewrites of the Distant Horizons pack sources {@code dh_terrain.glsl} and
 * {@code dh_water.glsl}, selected with {@code -Dalrarex.vitrailPackPatch=part,part}. Removing
 * every {@code discard;} is also enabled by {@link VitrailDiagnostics#NO_LOD_DISCARD}.
 *
 * <ul>
 *   <li>{@code vectors}: the flat direction varyings {@code upVec, sunVec, northVec, eastVec}
 *       computed per fragment from the gbuffer model-view matrix columns and the sun vector
 *       instead of being passed as varyings.</li>
 *   <li>{@code flat}: {@code normal}, {@code glColor} and {@code lmCoord} declared {@code flat},
 *       one value per LOD face.</li>
 *   <li>{@code matvec}: two matrix*matrix*vector products regrouped to matrix*(matrix*vector),
 *       so no matrix product is computed per vertex.</li>
 *   <li>{@code noDiscard}: every {@code discard;} replaced by a bare semicolon.</li>
 * </ul>
 *
 * <p>Every rule of a part needs its line to occur exactly once (whitespace-trimmed line match,
 * keeping the line's indentation); otherwise the part is not applied, the file keeps its text and
 * the miss is logged once.
 */
public final class DhSourcePatch {
	/**
	 * Only these part names are accepted; any other name in the property is dropped with a
	 * warning.
	 */
	private static final Set<String> KNOWN = Set.of("vectors", "flat", "matvec", "noDiscard");
	/**
	 * Keys are "file/part" for a miss and "file/part/applied" for a success, so each outcome is
	 * logged once per session however often the sources are patched again. add returns true for
	 * exactly one caller.
	 */
	private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

	/** The parts this session applies (empty = no part applied; {@code noDiscard} can still be
	 * enabled by {@link VitrailDiagnostics#NO_LOD_DISCARD}). */
	static final Set<String> PARTS = parts(System.getProperty("alrarex.vitrailPackPatch", ""));

	/** One rewrite: the trimmed line to find, and what replaces it (indentation supplied). */
	record Rule(String match, String replacement) {
	}

	/**
	 * Both rules must match in the same file, so a file lacking either the in or the out
	 * declaration keeps its text for this part.
	 */
	static final List<Rule> VECTORS = List.of(
			// The flat view-space varyings are replaced by per-fragment values under the same
			// names, so every read keeps compiling.
			new Rule("flat in vec3 upVec, sunVec, northVec, eastVec;",
					"vec3 upVec = normalize(gbufferModelView[1].xyz), sunVec = GetSunVector(), "
							+ "northVec = normalize(gbufferModelView[2].xyz), "
							+ "eastVec = normalize(gbufferModelView[0].xyz); // alrarex: per fragment, not flat varyings"),
			new Rule("flat out vec3 upVec, sunVec, northVec, eastVec;",
					"vec3 upVec, sunVec, northVec, eastVec; // alrarex: no longer varyings"));
	/**
	 * All six declarations, in and out, must each occur exactly once in the file, or none of them
	 * is made flat.
	 */
	static final List<Rule> FLAT = List.of(
			new Rule("in vec3 normal;", "flat in vec3 normal; // alrarex: one value per LOD face"),
			new Rule("out vec3 normal;", "flat out vec3 normal; // alrarex: one value per LOD face"),
			new Rule("in vec4 glColor;", "flat in vec4 glColor; // alrarex: one value per LOD face"),
			new Rule("out vec4 glColor;", "flat out vec4 glColor; // alrarex: one value per LOD face"),
			new Rule("in vec2 lmCoord;", "flat in vec2 lmCoord; // alrarex: one value per LOD face"),
			new Rule("out vec2 lmCoord;", "flat out vec2 lmCoord; // alrarex: one value per LOD face"));
	/**
	 * Same result by associativity, but cheaper: two 4x4 matrix-vector products take 32
	 * multiplies, against 64 + 16 for a matrix product and then a vector product.
	 */
	static final List<Rule> MATVEC = List.of(
			new Rule("vec4 position = gbufferModelViewInverse * gl_ModelViewMatrix * gl_Vertex;",
					"vec4 position = gbufferModelViewInverse * (gl_ModelViewMatrix * gl_Vertex); // alrarex: no matrix product per vertex"),
			new Rule("gl_Position = dhProjection * gbufferModelView * position;",
					"gl_Position = dhProjection * (gbufferModelView * position); // alrarex: no matrix product per vertex"));

	private DhSourcePatch() {
	}

	/**
	 * Splits on commas and trims each name; empty names are skipped and duplicates collapse.
	 * "flat, ,matvec" gives {flat, matvec}, and "" gives an empty, immutable set.
	 */
	static Set<String> parts(String property) {
		Set<String> parts = new HashSet<>();
		for (String part : property.split(",")) {
			String name = part.trim();
			if (name.isEmpty()) {
				continue;
			}
			if (!KNOWN.contains(name)) {
				VoxelClient.LOGGER.warn("Unknown -Dalrarex.vitrailPackPatch part '{}' ignored (known: {})", name, KNOWN);
				continue;
			}
			parts.add(name);
		}
		return Set.copyOf(parts);
	}

	/** True when any DH source can leave this session different from pristine. */
	public static boolean active() {
		return !PARTS.isEmpty()
				|| VitrailDiagnostics.NO_LOD_DISCARD;
	}

	/**
	 * Applies the selected parts to the lines of {@code dh_terrain.glsl} and {@code dh_water.glsl};
	 * every other file is returned as-is.
	 */
	public static List<String> apply(String path, List<String> lines) {
		// Only the file name after the last separator is compared: '/', or '\' in a Windows path
		// (the mixin hands Path.toString()). A path without either is compared whole, because
		// lastIndexOf returns -1.
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		if (!name.equals("dh_terrain.glsl") && !name.equals("dh_water.glsl")) {
			return lines;
		}
		// Each part matches against the output of the previous one, and a part that misses does
		// not stop the later parts. noDiscard runs last as a plain text replace.
		List<String> out = lines;
		if (PARTS.contains("vectors")) out = applyPart(name, "vectors", VECTORS, out);
		if (PARTS.contains("flat")) out = applyPart(name, "flat", FLAT, out);
		if (PARTS.contains("matvec")) out = applyPart(name, "matvec", MATVEC, out);
		if (PARTS.contains("noDiscard") || VitrailDiagnostics.NO_LOD_DISCARD) out = withoutDiscard(out);
		return out;
	}

	/** Applies one part's rules iff EVERY line to match occurs exactly once; otherwise leaves the
	 * list untouched (logged once, naming whether the line was missing or duplicated). */
	static List<String> applyPart(String file, String part, List<Rule> rules, List<String> lines) {
		int[] at = new int[rules.size()]; // -1: nowhere, -2: more than once, >=0: the index
		for (int r = 0; r < rules.size(); r++) {
			at[r] = -1;
			for (int i = 0; i < lines.size(); i++) {
				// The whole trimmed line must equal the rule exactly, so extra inner spacing or a
				// trailing comment counts as a miss.
				if (lines.get(i).trim().equals(rules.get(r).match())) {
					// A second hit is enough to reject the part, so the scan stops here.
					if (at[r] >= 0) {
						at[r] = -2;
						break;
					}
					at[r] = i;
				}
			}
			// The part is abandoned at the first rule that fails, before any line is edited, so a
			// part is never applied halfway.
			if (at[r] < 0) {
				if (LOGGED.add(file + "/" + part)) {
					VoxelClient.LOGGER.warn("Pack patch '{}' not applied to {}: the line '{}' occurs {} "
							+ "(want once); the file keeps its original text",
							part, file, rules.get(r).match(), at[r] == -1 ? "nowhere" : "more than once");
				}
				return lines;
			}
		}
		// The edits go into a copy, leaving the caller's list unchanged. Rules of one part have
		// distinct match strings, so each edits a different line.
		List<String> out = new ArrayList<>(lines);
		for (int r = 0; r < rules.size(); r++) {
			String line = out.get(at[r]);
			// The trimmed text starts right after the leading whitespace, so this keeps the
			// indentation. "\t\tin vec3 normal;" keeps "\t\t", and any trailing whitespace is
			// dropped.
			String indent = line.substring(0, line.indexOf(line.trim()));
			out.set(at[r], indent + rules.get(r).replacement());
		}
		if (LOGGED.add(file + "/" + part + "/applied")) {
			VoxelClient.LOGGER.info("Pack patch '{}' applied to {} ({} lines)", part, file, rules.size());
		}
		return List.copyOf(out);
	}

	/** Every {@code discard;} replaced by a bare semicolon, the rest of the program untouched. */
	static List<String> withoutDiscard(List<String> lines) {
		List<String> out = new ArrayList<>(lines.size());
		for (String line : lines) {
			// This is a plain substring replace, so it also hits occurrences inside comments.
			// "discard ;" with a space does not match.
			out.add(line.replace("discard;", ";"));
		}
		return List.copyOf(out);
	}
}

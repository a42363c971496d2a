/*
 * Rewrites the SPIR-V vertex and fragment stages of chunk pipelines so that refined pipelines
 * write an ownership value into an extra R32_UINT colour attachment, and tracks which pipelines
 * and compiled handles carry that attachment. compiling brackets a pipeline compile, and stage is
 * called for each shader type inside it. A stage call that finds no parked module compiles its own
 * stage, fetches the partner stage, rewrites both, and parks the other result in the thread-local
 * PARTNERS so the partner's call can take it directly. GENERATIONS records the accepted role and
 * owner slot, which colorTargets and bindings later read to extend the pipeline layout.
 * LIVE_OWNERS follows compiled handles through compiledOpened and compiledClosed, and PACK_GATE
 * collects per-pack success reports that packReady answers from.
 */
package dev.alrarex.render.refine;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import dev.alrarex.VoxelClient;
import dev.alrarex.hooks.MixinHooks;
import dev.alrarex.render.vitrail.FarTerrainHoist;
import dev.alrarex.render.vitrail.PartnerModules;
import dev.alrarex.render.vitrail.VitrailBridge;
import dev.alrarex.render.vitrail.spirv.BlockRefinement;
import dev.alrarex.render.vitrail.spirv.RefusalText;
import dev.alrarex.render.vitrail.spirv.ScreenCoverage;
import dev.alrarex.render.vitrail.spirv.UniformHoist;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPIR-V ownership refinement for chunk pipelines.
 *
 * <p>Refined pipelines gain one {@code R32_UINT} ownership colour attachment
 * and an extra bind group with the refinement uniforms. Vertex and fragment
 * stages are rewritten together once both are compiled; any refusal or failure
 * keeps the original shaders.</p>
 */
public final class ChunkRefinement {
	/**
	 * Per-thread parked modules for pipelines whose partner stage has not been requested yet;
	 * SpvModule::close is passed as the release action for modules that are discarded.
	 */
	private static final ThreadLocal<PartnerModules<RenderPipeline, ShaderType, SpvModule>> PARTNERS =
			ThreadLocal.withInitial(() -> new PartnerModules<>(SpvModule::close, () -> new EnumMap<>(ShaderType.class)));
	/**
	 * Keys of report messages already logged, so each pipeline and message pair is logged only
	 * once at info level.
	 */
	private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
	private static final RefinementGenerations GENERATIONS = new RefinementGenerations();
	/**
	 * Set through nativeOwnership(boolean); while it is false, currentTarget turns the SODIUM role
	 * into NONE.
	 */
	private static volatile boolean nativeOwnership;
	private static final LiveOwnership LIVE_OWNERS = new LiveOwnership();

	public static void nativeOwnership(boolean ready) {
		nativeOwnership = ready;
	}

	/**
	 * Returns -1 when no generation result is recorded; colorTargets and bindings treat a negative
	 * slot as "leave the layout as it is".
	 */
	public static int ownershipSlot(RenderPipeline pipeline) {
		RefinementGenerations.Result result = GENERATIONS.result(pipeline);
		return result == null ? -1 : result.ownerSlot();
	}

	public static long generation(RenderPipeline pipeline) {
		RefinementGenerations.Result result = GENERATIONS.result(pipeline);
		return result == null ? -1L : result.generation();
	}

	/**
	 * Classifies the pipeline with depth writes assumed and OIT assumed off, and skips the enable,
	 * capability and native-ownership gates that currentTarget applies.
	 */
	public static boolean cameraOpaque(RenderPipeline pipeline) {
		net.minecraft.resources.Identifier id = pipeline.getLocation();
		RefinementTarget role = RefinementTarget.of(id.getNamespace(), id.getPath(), true, false);
		return role == RefinementTarget.PACK_TERRAIN || role == RefinementTarget.SODIUM;
	}

	/**
	 * The ownership target is appended at index slot, which must equal the original count. For
	 * example, slot 2 with two original targets yields three states, the third being R32_UINT with
	 * no blend function.
	 */
	public static List<ColorTargetState> colorTargets(RenderPipeline pipeline, List<ColorTargetState> original) {
		int slot = ownershipSlot(pipeline);
		if (slot < 0) return original;
		// The slot was chosen from the colour target count when the shader was rewritten, so a
		// different count would leave the shader's ownership output out of line with the appended
		// attachment.
		if (original.size() != slot) {
			throw new IllegalStateException("Refinement pipeline colour layout changed after compilation");
		}
		List<ColorTargetState> states = new ArrayList<>(original);
		states.add(new ColorTargetState(Optional.empty(), GpuFormat.R32_UINT, 15));
		return Collections.unmodifiableList(states);
	}
	private static final RefinementPackGate PACK_GATE = new RefinementPackGate();

	private ChunkRefinement() {
	}

	/**
	 * True while any compiled handle with an ownership attachment is live, whatever its role.
	 */
	public static boolean hasTerrainPipeline() { return LIVE_OWNERS.anyTerrain(); }

	public static boolean hasNativeTerrainPipeline() { return LIVE_OWNERS.anyNative(); }

	/**
	 * Looks up the handle by identity and returns -1 when it was never registered as an owner or
	 * has since been closed.
	 */
	public static int ownershipSlot(CompiledRenderPipeline compiled) {
		return LIVE_OWNERS.slot(compiled);
	}

	public static void compiledOpened(CompiledRenderPipeline compiled, String name,
			List<BindGroupLayout.UniformDescription> uniforms, List<ColorTargetState> states) {
		// Only pipelines with at least one colour target and the AlrarexRefinement uniform are
		// tracked; names that do not parse are ignored.
		if (states.isEmpty() || uniforms.stream().noneMatch(u -> u.name().equals("AlrarexRefinement"))) return;
		var id = net.minecraft.resources.Identifier.tryParse(name);
		if (id == null) return;
		// Uses the same fixed classification as cameraOpaque, with depth writes on and OIT off.
		RefinementTarget role = RefinementTarget.of(id.getNamespace(), id.getPath(), true, false);

		// Only a trailing, blend-free R32_UINT target counts as the ownership attachment.
		int owner = states.size() - 1;
		ColorTargetState state = states.get(owner);
		// Only Sodium and pack terrain register here, which matches stage: pack LOD and
		// translucent pipelines are accepted with owner slot -1 and so never gain this attachment.
		if ((role == RefinementTarget.SODIUM || role == RefinementTarget.PACK_TERRAIN)
				&& state != null
				&& state.format() == GpuFormat.R32_UINT
				&& state.blendFunction().isEmpty()) {
			LIVE_OWNERS.opened(compiled, role, owner);
		}
	}

	public static void compiledClosed(CompiledRenderPipeline compiled) { LIVE_OWNERS.closed(compiled); }

	public static boolean packReady() {
		return PACK_GATE.ready();
	}

	public static boolean packReady(String load) {
		return PACK_GATE.ready(load);
	}

	/**
	 * Only the three pack roles report. Path segments 2 and 3 give the pack key and the pass name,
	 * and LOD always reports under "lod". For example, the path "a/b/pack/terrain" reports success
	 * for ("pack", "terrain").
	 */
	private static void supported(RenderPipeline pipeline, boolean success) {
		RefinementTarget role = target(pipeline);
		if (role != RefinementTarget.PACK_LOD && role != RefinementTarget.PACK_TERRAIN
				&& role != RefinementTarget.PACK_TRANSLUCENT) return;
		String[] path = pipeline.getLocation().getPath().split("/");
		PACK_GATE.report(path[2], role == RefinementTarget.PACK_LOD ? "lod" : path[3], success);
	}

	/**
	 * Brackets pipeline compilation: pending partner modules of this pipeline
	 * are discarded before and after the compile.
	 */
	public static <T> T compiling(RenderPipeline pipeline, java.util.function.Supplier<T> compile) {
		// Discarding before the compile stops a module left over from an earlier, interrupted
		// compile of this pipeline from being taken as a partner. Discarding afterwards keeps a
		// parked stage that was never taken from outliving the compile.
		PARTNERS.get().discard(pipeline);
		FarTerrainHoist.dropPartners(pipeline);
		try {
			return GENERATIONS.compile(pipeline, currentTarget(pipeline), compile);
		} finally {
			PARTNERS.get().discard(pipeline);
			FarTerrainHoist.dropPartners(pipeline);
		}
	}

	/** Target recorded for the pipeline's generation, with the current target as fallback. */
	public static RefinementTarget target(RenderPipeline pipeline) {
		return GENERATIONS.target(pipeline, () -> currentTarget(pipeline));
	}

	/**
	 * Gates are applied in order: global enable, role classification, capability check, then
	 * native ownership for SODIUM. roleAllowed answers SODIUM without calling the hook suppliers.
	 */
	private static RefinementTarget currentTarget(RenderPipeline pipeline) {
		if (!RefinementUniforms.enabled()) return RefinementTarget.NONE;
		net.minecraft.resources.Identifier location = pipeline.getLocation();
		// Depth counts as written only when a depth-stencil state exists and writes depth.
		boolean depth = pipeline.getDepthStencilState() != null && pipeline.getDepthStencilState().writeDepth();
		java.util.Set<String> flags = pipeline.getShaderDefines().flags();
		// Either OIT define marks the pipeline as order-independent transparency for the
		// classification.
		boolean oit = flags.contains("OIT_ALPHA_ONLY") || flags.contains("OIT_ACCUMULATE");
		String path = location.getPath();
		RefinementTarget role = RefinementTarget.of(location.getNamespace(), path, depth, oit);
		if (role == RefinementTarget.NONE) return role;
		net.fabricmc.loader.api.FabricLoader loader = net.fabricmc.loader.api.FabricLoader.getInstance();
		if (!RefinementCapabilities.roleAllowed(role,
				RefinementCapabilities.packBridge(loader.isModLoaded("vitrail"), loader.isModLoaded("distanthorizons")),
				() -> MixinHooks.ready(MixinHooks.Feature.PACK_REFINEMENT),
				() -> MixinHooks.ready(MixinHooks.Feature.VITRAIL_BRIDGE))) return RefinementTarget.NONE;
		return role == RefinementTarget.SODIUM && !nativeOwnership ? RefinementTarget.NONE : role;
	}

	public static boolean applies(RenderPipeline pipeline) {
		return target(pipeline) != RefinementTarget.NONE;
	}

	/**
	 * Appends Alrarex's refinement bind group to the layouts of a pipeline
	 * that owns an attachment; the original layouts stay untouched.
	 */
	public static List<BindGroupLayout> bindings(RenderPipeline pipeline, List<BindGroupLayout> original) {
		RefinementTarget target = target(pipeline);
		// The gate is the recorded owner slot rather than the target, so pack LOD and translucent
		// pipelines, accepted with slot -1, keep their original layouts.
		if (ownershipSlot(pipeline) < 0) return original;

		BindGroupLayout.Builder additions = BindGroupLayout.builder()
				.withUniform("AlrarexRefinement", UniformType.UNIFORM_BUFFER)
				.withUniform("AlrarexSectionDirections", UniformType.TEXEL_BUFFER, GpuFormat.R32_SINT);
		// Only pack terrain receives the third binding.
		if (target == RefinementTarget.PACK_TERRAIN)
			additions.withUniform("u_SectionTimeInfo", UniformType.TEXEL_BUFFER, GpuFormat.R32_SINT);
		List<BindGroupLayout> result = new ArrayList<>(original);
		result.add(additions.build());
		return List.copyOf(result);
	}

	/** Rewrite a whole stage, or return its partner once both are present. */
	public static SpvModule stage(RenderPipeline pipeline, ShaderType type, String name, FarTerrainHoist.Compile compile,
			java.util.function.Function<ShaderType, FarTerrainHoist.CompiledStage> partner) throws Exception {
		VitrailBridge.packPipelineCompiled(pipeline.getLocation().getPath());
		PartnerModules<RenderPipeline, ShaderType, SpvModule> pending = PARTNERS.get();
		// The second call of a pair finds the module parked by the first call and returns it
		// without compiling or rewriting.
		SpvModule ready = pending.take(pipeline, type);
		if (ready != null) return ready;

		SpvModule mine = compile.run();
		// Any type other than VERTEX is paired with VERTEX as its partner.
		ShaderType otherType = type == ShaderType.VERTEX ? ShaderType.FRAGMENT : ShaderType.VERTEX;
		FarTerrainHoist.CompiledStage other;
		try {
			other = partner.apply(otherType);
		} catch (RuntimeException | LinkageError error) {
			// Without a partner the stage is returned unchanged.
			supported(pipeline, false);
			report(pipeline, "partner unavailable; original shaders retained: " + error);
			return mine;
		}
		if (other == null || other.module() == null) {
			// No partner module to pair with: refinement does not apply.
			supported(pipeline, false);
			return mine;
		}

			// Maps this stage and its partner onto vertex and fragment roles, so the rewrite sees
			// the same ordering whichever stage arrived first.
			SpvModule vertex = type == ShaderType.VERTEX ? mine : other.module();
			SpvModule fragment = type == ShaderType.FRAGMENT ? mine : other.module();
			String vertexName = type == ShaderType.VERTEX ? name : other.name();
			String fragmentName = type == ShaderType.FRAGMENT ? name : other.name();
				// Declared outside the try so the catch blocks can close any new module built
				// before a failure.
				SpvModule newVertex = null;
				SpvModule newFragment = null;
				try {
				RefinementTarget role = target(pipeline);
				// Duplicates give the rewrites their own buffer positions without disturbing the
				// original modules' buffers.
				ByteBuffer vertexWords = vertex.spv().duplicate();
				ByteBuffer fragmentWords = fragment.spv().duplicate();
				dump(pipeline, "before.vert", vertexWords);
				dump(pipeline, "before.frag", fragmentWords);

				// Pack pipelines get the screen coverage rewrite first; the
				// alrarex.blockRefinementDiag property can keep the original
				// fragment fade for diagnosis.
				String coverage = "native terrain";
				if (role == RefinementTarget.PACK_TERRAIN || role == RefinementTarget.PACK_LOD
						|| role == RefinementTarget.PACK_TRANSLUCENT) {
					if (role == RefinementTarget.PACK_TERRAIN
							&& !PACK_GATE.transparentReady(pipeline.getLocation().getPath().split("/")[2])) {
						supported(pipeline, false);
						report(pipeline, "transparent coverage is not proven; original opaque shaders retained");
						// When a pipeline is refused after the partner was compiled, the unchanged
						// partner is parked so its own stage call reuses it instead of compiling
						// again.
						pending.keep(pipeline, otherType, other.module());
						return mine;
					}
					ScreenCoverage.Result adapted = ScreenCoverage.apply(vertexWords, fragmentWords,
							switch (role) {
								case PACK_LOD -> ScreenCoverage.Mode.LOD;
								case PACK_TRANSLUCENT -> ScreenCoverage.Mode.TRANSLUCENT;
								default -> ScreenCoverage.Mode.TERRAIN;
							});
					String diagnostic = System.getProperty("alrarex.blockRefinementDiag", "");
					boolean keep = switch (role) {
						case PACK_LOD -> diagnostic.equals("keepLodFade");
						case PACK_TRANSLUCENT -> diagnostic.equals("keepWaterFade");
						default -> diagnostic.equals("keepTerrainFade");
					};
					// Only the fragment words are replaced. When the diagnostic keep value
					// matches, the unadapted fragment goes forward, but the coverage stats are
					// still reported.
					if (!keep) {
						fragmentWords = ByteBuffer.wrap(adapted.fragment());
					}
					coverage = adapted.stats().toString();
					// A rewrite that changed no coverage is refused when the
					// original kills fragments or the pipeline is translucent.
					if (adapted.stats().coverageRewrites() == 0
							&& (adapted.stats().killsBefore() > 0 || role == RefinementTarget.PACK_TRANSLUCENT)) {
						supported(pipeline, false);
						report(pipeline, "coverage not proven; original shaders retained: " + coverage);
						pending.keep(pipeline, otherType, other.module());
						return mine;
					}
				}
					int ownerSlot = -1;
					byte[] vertexBytes, fragmentBytes;
					// LOD and translucent pipelines get no ownership attachment: their bytes are
					// the coverage-adapted words, optionally hoisted, and ownerSlot stays -1.
					if (role == RefinementTarget.PACK_LOD || role == RefinementTarget.PACK_TRANSLUCENT) {
						vertexBytes = bytes(vertexWords);
						fragmentBytes = bytes(fragmentWords);
						if (FarTerrainHoist.applies(pipeline)) {
							try {
								// A hoist refusal or failure does not stop the rewrite; the
								// coverage-adapted bytes set just above stay in use.
								UniformHoist.Result hoisted = UniformHoist.apply(vertexWords, fragmentWords);
								vertexBytes = hoisted.vertex();
								fragmentBytes = hoisted.fragment();
							} catch (UniformHoist.Refused hoistRefusal) {
								report(pipeline, "coverage accepted; hoist left unchanged: "
										+ RefusalText.of(hoistRefusal));
								if (hoistRefusal.getCause() != null) {
									VoxelClient.LOGGER.debug("Uniform hoist refusal of {}",
											pipeline.getLocation(), hoistRefusal);
								}
							} catch (RuntimeException | LinkageError | StackOverflowError hoistFault) {
								VoxelClient.LOGGER.warn("Uniform hoist failed for {}; coverage rewrite kept without it",
										pipeline.getLocation(), hoistFault);
							}
						}
					} else {
						// Prefer the slot recorded for this pipeline, else the next free colour slot.
						ownerSlot = ownershipSlot(pipeline);
						if (ownerSlot < 0) {
							ownerSlot = CompleteSurfaceLayout.ownershipSlot(pipeline.getColorTargetStates());
						}
						if (ownerSlot < 0) {
							// Throwing the refusal type sends control to the refusal catch, so the
							// original shaders are kept and the pipeline is reported as
							// unsupported.
							throw new BlockRefinement.Refused("no supported free ownership attachment");
						}
						BlockRefinement.Result refined = BlockRefinement.applyOwnership(vertexWords, fragmentWords,
								ownerSlot);
						vertexBytes = refined.vertex();
						fragmentBytes = refined.fragment();
					}
					// Every role other than SODIUM counts as a pack role, and only pack modules go
					// through the reflective narrowing pass in module.
					boolean pack = role != RefinementTarget.SODIUM;
					newVertex = module(vertexBytes, ShaderType.VERTEX, vertexName, pack);
					newFragment = module(fragmentBytes, ShaderType.FRAGMENT, fragmentName, pack);
					dump(pipeline, "after.vert", newVertex.spv());
					dump(pipeline, "after.frag", newFragment.spv());
					// Acceptance is recorded only after both new modules exist; both catch paths
					// skip it.
					GENERATIONS.accepted(pipeline, role, ownerSlot);
					// The originals are closed and replaced so the code after the try parks and
					// returns the rewritten pair. On any catch path, vertex and fragment still
					// name the originals.
					vertex.close(); fragment.close(); vertex = newVertex; fragment = newFragment;
				supported(pipeline, true);
					report(pipeline, "compiled " + role + "; " + coverage + "; diagnostic="
						+ System.getProperty("alrarex.blockRefinementDiag", ""));
				} catch (BlockRefinement.Refused | ScreenCoverage.Refused refused) {
					// Modules built before the refusal are closed because they will not be
					// returned.
					if (newVertex != null) newVertex.close();
					if (newFragment != null) newFragment.close();
					supported(pipeline, false);
					report(pipeline, "original shaders retained: " + RefusalText.of(refused));
					if (refused.getCause() != null) {
						VoxelClient.LOGGER.debug("Block refinement refusal of {}", pipeline.getLocation(), refused);
					}
				} catch (RuntimeException | LinkageError | StackOverflowError internal) {
					if (newVertex != null) newVertex.close();
					if (newFragment != null) newFragment.close();
					supported(pipeline, false);
					VoxelClient.LOGGER.warn("Block refinement failed for {}; original shaders retained",
							pipeline.getLocation(), internal);
				}
			// Whatever the outcome, the stage that was not requested is parked for its partner
			// call and the requested stage is returned; a VERTEX call, for example, parks the
			// fragment under FRAGMENT.
			pending.keep(pipeline, otherType, type == ShaderType.VERTEX ? fragment : vertex);
			return type == ShaderType.VERTEX ? vertex : fragment;
	}

	/**
	 * Reads the remaining bytes through a duplicate, so the source buffer's position is left
	 * unchanged.
	 */
	private static byte[] bytes(ByteBuffer source) {
		ByteBuffer copy = source.duplicate();
		byte[] result = new byte[copy.remaining()];
		copy.get(result);
		return result;
	}

	private static SpvModule module(byte[] bytes, ShaderType type, String name, boolean pack) {
		// Allocates an off-heap buffer and flips it so the module sees bytes 0 to length. On a
		// narrowing failure the module is closed before the error is rethrown.
		ByteBuffer buffer = org.lwjgl.system.MemoryUtil.memAlloc(bytes.length);
		buffer.put(bytes).flip();
		SPIRVModule result = new SPIRVModule(buffer, type);
		try {
			if (pack) {
				// Vitrail's sampler narrowing pass, looked up reflectively.
				var narrow = Class.forName("dev.vitrail.render.SamplerReach")
						.getMethod("narrow", String.class, ByteBuffer.class, Object.class);
				narrow.invoke(null, name.replace('/', '_').replace(':', '_'),
						buffer.duplicate(), result);
			}
			return result;
		} catch (ReflectiveOperationException | RuntimeException error) {
			result.close();
			throw new IllegalStateException("module reflection failed", error);
		}
	}

	private static void report(RenderPipeline pipeline, String message) {
		// The key includes the message text, so reports with different stats or errors are logged
		// separately.
		String key = pipeline.getLocation() + ": " + message;
		if (LOGGED.add(key)) {
			VoxelClient.LOGGER.info("Block refinement, {}", key);
		}
	}

	/**
	 * Writes a file only when alrarex.blockRefinementDump names a non-blank directory. Characters
	 * outside [A-Za-z0-9_.-] become '_', so "minecraft:terrain" with suffix "before.vert" is
	 * written as "minecraft_terrain.before.vert.spv". Write failures are only logged as warnings.
	 */
	private static void dump(RenderPipeline pipeline, String suffix, ByteBuffer words) {
		String directory = System.getProperty("alrarex.blockRefinementDump", "");
		if (directory.isBlank()) return;
		try {
			Path root = Path.of(directory);
			Files.createDirectories(root);
			String stem = pipeline.getLocation().toString().replaceAll("[^A-Za-z0-9_.-]", "_");
			Files.write(root.resolve(stem + "." + suffix + ".spv"), bytes(words));
		} catch (IOException failure) {
			VoxelClient.LOGGER.warn("Block refinement diagnostic dump failed", failure);
		}
	}
}

/*
 * Rewrites shader source text as ShaderManager loads it, so chunk fragments beyond a fixed
 * distance skip the fog fade blend. A HEAD hook on loadShader stores the shader's location in a
 * thread-local. A second hook on the value passed to the builder's put call reads and clears that
 * location. It then swaps one exact source line for its replacement when the location has an entry
 * in the patch table. Both hooks must run in that order on the same thread, and without a stored
 * location the source passes through unchanged.
 */
package dev.alrarex.mixin;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import dev.alrarex.VoxelClient;
import dev.alrarex.config.ConfigStore;

import java.util.Map;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderManager.class)
public abstract class ShaderSourcePatchMixin {
	/**
	 * Spliced as text into GLSL float comparisons, so it must stay a valid float literal such as
	 * 40.0.
	 */
	@Unique private static final String DISSOLVE_FROM = "40.0";

	/**
	 * Keys are identifiers in toString form; element 0 is the exact line searched for, including
	 * indentation and newline, and element 1 is its replacement.
	 */
	@Unique
	private static final Map<String, String[]> MACOS_VOXEL$PATCHES = Map.of(
		"sodium:shaders/blocks/block_layer_opaque.fsh",
		new String[] {
			"    float factor = fadeFactor;\n",
			"    float factor = v_FragDistance.x > " + DISSOLVE_FROM + " ? 1.0 : fadeFactor;\n"
		},
		"minecraft:shaders/core/terrain.fsh",
		new String[] {
			"    color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);\n",
			"    if (cylindricalVertexDistance <= " + DISSOLVE_FROM + ") {\n        color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);\n    }\n"
		});

	/**
	 * Per-thread, so loads running on different threads never read each other's location.
	 */
	@Unique private static final ThreadLocal<Identifier> MACOS_VOXEL$LOADING = new ThreadLocal<>();

	@Inject(method = "loadShader", at = @At("HEAD"))
	private static void macosVoxel$rememberShader(
		Identifier location,
		Resource resource,
		ShaderType type,
		ImmutableMap.Builder<?, String> output,
		CallbackInfo callback) {
		MACOS_VOXEL$LOADING.set(location);
	}

	@ModifyArg(
		method = "loadShader",
		index = 1,
		at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableMap$Builder;put(Ljava/lang/Object;Ljava/lang/Object;)Lcom/google/common/collect/ImmutableMap$Builder;"))
	private static Object macosVoxel$patchSource(Object source) {
		Identifier location = MACOS_VOXEL$LOADING.get();
		// Cleared at once, so a later put that was not preceded by the HEAD hook sees null and is
		// left alone.
		MACOS_VOXEL$LOADING.remove();
		ConfigStore settings = ConfigStore.get();
		// The alrarex.noDissolve system property turns the patch off without changing the config.
		if (location == null || !settings.current().enabled() || Boolean.getBoolean("alrarex.noDissolve")) {
			return source;
		}
		// Only String values are patched; anything else passes through.
		if (!(source instanceof String text)) {
			return source;
		}
		String[] patch = MACOS_VOXEL$PATCHES.get(location.toString());
		if (patch == null) {
			return source;
		}
		// If the line is not present verbatim, the source is returned whole and a warning is
		// logged rather than applying a partial edit.
		if (!text.contains(patch[0])) {
			VoxelClient.LOGGER.warn(
				"Chunk colour patch not applied: {} changed shape; new chunks will fade from fog", location);
			return source;
		}
		VoxelClient.LOGGER.info("Chunk colour patch applied to {}", location);
		// replace changes every occurrence of the searched line, not just the first.
		return text.replace(patch[0], patch[1]);
	}
}

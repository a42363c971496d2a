/*
 * Extends HookPlugin by supplying an enable decision, a list of hook specs and a load-time log
 * line. enabled passes whether the vitrail and distanthorizons mods are loaded to
 * PackBridge.allowed. specs returns one fixed list: the Vitrail members the direct hooks need,
 * followed by the shared refinement specs. loaded logs the outcome only when Vitrail is present.
 */
package dev.alrarex.mixin.vitrail;

import dev.alrarex.hooks.HookPlugin;
import dev.alrarex.hooks.HookSpec;
import dev.alrarex.hooks.PackBridge;
import dev.alrarex.hooks.PackRefinementSpecs;

import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the Vitrail integration mixins apply. They are enabled
 * when Vitrail is installed, and disabled when Distant Horizons is installed
 * alongside it.
 */
public final class VitrailMixinPlugin extends HookPlugin {
	private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

	/**
	 * Package prefix joined to the short class names in the specs, so "dh.DhDepth" becomes
	 * dev.vitrail.dh.DhDepth.
	 */
	private static final String VITRAIL = "dev.vitrail.";
	/**
	 * JVM type descriptors spliced into longer method descriptors, such as the descriptor for
	 * endWorld and the return type of textureTarget.
	 */
	private static final String RENDER_TARGET = "Lcom/mojang/blaze3d/pipeline/RenderTarget;";
	private static final String TEXTURE_TARGET = "Lcom/mojang/blaze3d/pipeline/TextureTarget;";

	/** Vitrail members the direct Vitrail hooks rely on. */
	private static final List<HookSpec> COMMON = List.of(
		HookSpec.of("DhDepthMixin", VITRAIL + "dh.DhDepth",
			new HookSpec.Method("present", "()Z"),
			new HookSpec.Method("usable", "()Z"),
			new HookSpec.Method("zRow", "(Lorg/joml/Vector2f;)Z"),
			new HookSpec.Method("renderDistanceBlocks", "()I")
		),
		HookSpec.of("DhLodsMixin", VITRAIL + "dh.DhLods",
			new HookSpec.Method("usable", "()Z")
		),
		HookSpec.of("DistantDrawShadowMixin", VITRAIL + "render.DistantDraw",
			new HookSpec.FieldRead("shadow", "dev/vitrail/render/DistantDraw",
				"shadowOpaque", "Ljava/util/List;")
		),
		HookSpec.of(
			"RenderScaleMixin", VITRAIL + "render.RenderScale",
			new HookSpec.Field("scaled", TEXTURE_TARGET),
			new HookSpec.Method("wanted", "(I)V"),
			new HookSpec.Call(
				"ensure", "dev/vitrail/render/GraphicsApi", "textureTarget",
				"(Ljava/lang/String;IIZLcom/mojang/renderpearl/api/GpuFormat;)"
					+ TEXTURE_TARGET
			),
			new HookSpec.Call(
				"ensure", "com/mojang/blaze3d/pipeline/TextureTarget",
				"resize", "(II)V"
			),
			new HookSpec.Method(
				"endWorld", "(" + RENDER_TARGET + "Lcom/mojang/renderpearl/api/commands/CommandEncoder;)V"
			),
			new HookSpec.Call(
				"endWorld", "dev/vitrail/render/RenderScale", "restore",
				"(" + RENDER_TARGET + ")V"
			)
		)
	);

	/** The common Vitrail hooks followed by the shared refinement specs. */
	public static final List<HookSpec> SPECS =
		Stream.concat(COMMON.stream(), PackRefinementSpecs.SPECS.stream()).toList();

	@Override
	protected boolean enabled(){
		FabricLoader loader=FabricLoader.getInstance();
		// PackBridge.allowed makes the decision; this method only reports which of the two mods
		// Fabric has loaded.
		return PackBridge.allowed(
			loader.isModLoaded("vitrail"),
			loader.isModLoaded("distanthorizons")
		);
	}

	@Override
	protected List<HookSpec> specs() {
		// Returns the same list on every call, built once when the class loads.
		return SPECS;
	}

	@Override
	protected void loaded(boolean enabled) {
		FabricLoader loader=FabricLoader.getInstance();
		// Nothing is logged without Vitrail, because the disabled text only explains the Distant
		// Horizons case.
		if(loader.isModLoaded("vitrail"))
			LOGGER.info("Vitrail integration mixins {}", enabled
				? "enabled"
				: "disabled: Distant Horizons is installed and keeps Vitrail's far terrain");
	}
}

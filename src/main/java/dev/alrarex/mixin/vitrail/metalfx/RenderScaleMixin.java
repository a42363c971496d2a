package dev.alrarex.mixin.vitrail.metalfx;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import dev.alrarex.MetalExportScope;
import dev.alrarex.render.metalfx.MetalFxSettings;
import dev.alrarex.render.metalfx.MetalFxUpscaler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Uses Vitrail's render scale as the MetalFX source scale: the scale is
 * forced to the MetalFX percent, the scaled world target is allocated and
 * resized under MetalExportScope while MetalFX is enabled, and Vitrail's
 * full-size paste is replaced by the MetalFX upscale when it succeeds.
 */
@Mixin(targets = "dev.vitrail.render.RenderScale", remap = false)
public abstract class RenderScaleMixin {

	/**
	 * Vitrail's scaled world target, used as the source of the MetalFX upscale.
	 */
	@Shadow(remap = false) private static TextureTarget scaled;
 
	/** Replaces the requested percent with the MetalFX mode's percent while
	 * MetalFX scaling is on. */
	@ModifyVariable(method = "wanted", at = @At("HEAD"), argsOnly = true, remap = false)
	private static int macosVoxel$forcedScale(int asked){
		MetalFxSettings settings=MetalFxSettings.get();
		// With MetalFX scaling off, the caller's percent passes through untouched.
		if(!settings.scaled()) return asked;
		// Called on every wanted call while scaling is on, before the forced percent is returned.
		MetalFxUpscaler.announce();
		return settings.percent();
	}

	@WrapOperation(
		method = "ensure",
		remap = false,
		at = @At(
			value = "INVOKE",
			remap = false,
			target = "Ldev/vitrail/render/GraphicsApi;textureTarget(Ljava/lang/String;IIZLcom/mojang/renderpearl/api/GpuFormat;)Lcom/mojang/blaze3d/pipeline/TextureTarget;"
		)
	)
	private static TextureTarget macosVoxel$exportableScaledWorld(String label, int width,
			int height, boolean depth, GpuFormat format, Operation<TextureTarget> original){
		// Without MetalFX the allocation runs as Vitrail wrote it. With MetalFX it runs inside
		// MetalExportScope.around, and the target comes back through around's return value.
		if(!MetalFxUpscaler.enabled())
			return original.call(label, width, height, depth, format);
		return MetalExportScope.around(()->
			original.call(label, width, height, depth, format));
	}

	/** Runs the scaled target's resize under MetalExportScope while MetalFX
	 * is enabled. */
	@WrapOperation(
		method = "ensure",
		remap = false,
		at = @At(
			value = "INVOKE",
			remap = false,
			target = "Lcom/mojang/blaze3d/pipeline/TextureTarget;resize(II)V"
		)
	)
	private static void macosVoxel$exportableResize(TextureTarget target, int width,
			int height, Operation<Void> original){
		if(!MetalFxUpscaler.enabled()){
			original.call(target, width, height);
			return;
		}
		// around takes a value-returning body, so the void resize returns null.
		MetalExportScope.around(()->{
			original.call(target, width, height);
			return null;
		});
	}

	/** Cancels Vitrail's full-size paste of the offscreen frame when the
	 * MetalFX upscale handled it; otherwise Vitrail's own path runs. */
	@Inject(
		method = "endWorld",
		remap = false,
		cancellable = true,
		at = @At(
			value = "INVOKE",
			remap = false,
			target = "Ldev/vitrail/render/RenderScale;restore(Lcom/mojang/blaze3d/pipeline/RenderTarget;)V",
			shift = At.Shift.AFTER
		)
	)
	private static void macosVoxel$metalFxUpscale(RenderTarget main,
			CommandEncoder encoder, CallbackInfo callback){
		// The shift puts this after restore has already run. If the upscale fails, the callback is
		// not cancelled and Vitrail's full-size paste still happens.
		if(!MetalFxUpscaler.enabled()) return;
		if(MetalFxUpscaler.upscale(scaled, main, encoder)) callback.cancel();
	}
}

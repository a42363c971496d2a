/*
 * Intercepts the read of DistantDraw's shadowOpaque field inside shadow and substitutes whatever
 * VitrailLodRenderer.sectionsForLight returns for it. The shadow pass then uses that list instead.
 * Only the value read at that point changes; the field keeps its own contents.
 */
package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.alrarex.render.vitrail.VitrailLodRenderer;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "dev.vitrail.render.DistantDraw", remap = false)
public abstract class DistantDrawShadowMixin {
	@ModifyExpressionValue(
		method = "shadow",
		remap = false,
		at = @At(value = "FIELD", target = "Ldev/vitrail/render/DistantDraw;shadowOpaque:Ljava/util/List;",
			opcode = org.objectweb.asm.Opcodes.GETFIELD, remap = false))
	private static List<?> macosVoxel$sectionsForLight(List<?> sections) {
		return VitrailLodRenderer.sectionsForLight(sections);
	}
}

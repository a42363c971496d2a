package dev.alrarex.mixin.vitrail;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.alrarex.render.vitrail.DhSourcePatch;

import java.nio.file.Path;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the DH shader source patch over every file vitrail reads.
 * A no-op whenever no patcher is active.
 */
@Mixin(targets = "dev.vitrail.pack.source.ShaderPackSource", remap = false)
public abstract class PackSourcePatchMixin {
  /**
   * MixinExtras hands the readLines argument in after the return value, so the patch is keyed by
   * the path string of the file read.
   */
  @ModifyReturnValue(method = "readLines", remap = false, at = @At("RETURN"))
  private List<String> macosVoxel$patched(List<String> lines, Path file) {
    // Returns vitrail's lines unchanged when no patcher is active.
    if (!DhSourcePatch.active()) {
      return lines;
    }
    return DhSourcePatch.apply(file.toString(), lines);
  }
}

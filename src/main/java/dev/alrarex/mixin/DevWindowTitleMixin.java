/*
 * When DevRunTitle.TITLE is non-null, it replaces every title Minecraft.createTitle returns;
 * otherwise the vanilla title passes through unchanged.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.alrarex.VoxelClient;
import dev.alrarex.dev.DevRunTitle;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the window title with the dev run's title when one is set, logging it once.
 */
@Mixin(Minecraft.class)
public abstract class DevWindowTitleMixin {
	/**
	 * This flag is static, so the title is logged once per JVM rather than once per Minecraft
	 * instance, and it is never reset.
	 */
	@Unique
	private static boolean macosVoxel$titleLogged;

	@ModifyReturnValue(method = "createTitle", at = @At("RETURN"))
	private String macosVoxel$devTitle(String title) {
		String devTitle = DevRunTitle.TITLE;
		if (devTitle != null) {
			if (!macosVoxel$titleLogged) {
				macosVoxel$titleLogged = true;
				VoxelClient.LOGGER.info("Dev window title: {}", devTitle);
			}
			return devTitle;
		}
		return title;
	}
}

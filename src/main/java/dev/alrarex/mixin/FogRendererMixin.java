/*
 * Hooks FogRenderer.setupFog in two places. The wrap around each FogEnvironment.setupFog call
 * records the FogData and the camera probe's fog start and end distances, for atmospheric
 * environments only. The injection after renderDistanceEnd is written builds a LodFog.Input from
 * that record and passes it to FrameFog. It then may move the fog range outward to
 * MetalFrameHooks.fogPushBlocks. Both hooks share the three haze fields, so the record is only
 * used when the wrap ran earlier in the same setupFog call on the same FogData.
 */
package dev.alrarex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.alrarex.client.FrameFog;
import dev.alrarex.config.ConfigStore;
import dev.alrarex.render.LodFog;
import dev.alrarex.render.metal.MetalFrameHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the atmospheric fog distances and pushes the fog range out to the distance this frame draws.
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {
	@Unique
	private FogData macosVoxel$hazeFog;

	@Unique
	private float macosVoxel$hazeStart;

	@Unique
	private float macosVoxel$hazeEnd;

	@WrapOperation(method = "setupFog", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;setupFog"
					+ "(Lnet/minecraft/client/renderer/fog/FogData;Lnet/minecraft/client/Camera;"
					+ "Lnet/minecraft/client/multiplayer/ClientLevel;F"
					+ "Lnet/minecraft/client/DeltaTracker;)V"))
	private void macosVoxel$noteHaze(
			FogEnvironment environment,
			FogData fog,
			Camera camera,
			ClientLevel level,
			float renderDistance,
			DeltaTracker deltaTracker,
			Operation<Void> original
	) {
		// The original environment runs first, so the recorded FogData already holds its output.
		original.call(environment, fog, camera, level, renderDistance, deltaTracker);
		if (!(environment instanceof AtmosphericFogEnvironment)) {
			return;
		}

		float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(false);
		EnvironmentAttributeProbe probe = camera.attributeProbe();
		macosVoxel$hazeStart = probe.getValue(EnvironmentAttributes.FOG_START_DISTANCE, partialTicks);
		macosVoxel$hazeEnd = probe.getValue(EnvironmentAttributes.FOG_END_DISTANCE, partialTicks);
		macosVoxel$hazeFog = fog;
	}

	@Inject(method = "setupFog", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER,
			target = "Lnet/minecraft/client/renderer/fog/FogData;renderDistanceEnd:F"))
	private void macosVoxel$shapeFog(CallbackInfoReturnable<FogData> callback, @Local FogData fog) {
		// Only the FogData the atmospheric environment wrote carries the haze distances; any other
		// fog is described by its environmental range alone.
		LodFog.Input input = macosVoxel$hazeFog == fog
				? new LodFog.Input(
				true,
				macosVoxel$hazeStart,
				macosVoxel$hazeEnd,
				fog.environmentalStart,
				fog.environmentalEnd
		)
				: LodFog.Input.other(fog.environmentalStart, fog.environmentalEnd);
		// Clearing the reference stops this record from matching a FogData in a later setupFog
		// call.
		macosVoxel$hazeFog = null;
		FrameFog.record(fog, input);

		// Only push the fog outward, keeping its span.
		float radius = MetalFrameHooks.fogPushBlocks();
		// For example, a fog from 100 to 192 with a radius of 300 gives a span of 92, so the range
		// becomes 208 to 300. A radius of 192 or less leaves the fog untouched.
		if (radius <= fog.renderDistanceEnd) {
			return;
		}
		float span = fog.renderDistanceEnd - fog.renderDistanceStart;
		fog.renderDistanceStart = radius - span;
		fog.renderDistanceEnd = radius;
		// Reshape the environmental range for the new radius.
		LodFog.Range shaped = LodFog.shape(input, radius, ConfigStore.fog());
		// Only a pushed fog gets its environmental range replaced; an unpushed fog keeps the
		// environment's own values.
		fog.environmentalStart = shaped.start();
		fog.environmentalEnd = shaped.end();
	}
}

package dev.alrarex.render.refine;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Pure attachment policy for complete opaque surface ownership: choice of the
 * ownership colour slot, snapshot handling and the depth transform between
 * near and far projections.
 */
public final class CompleteSurfaceLayout {
	private CompleteSurfaceLayout() {
	}

	/** How a surface snapshot is prepared. */
	enum SnapshotAction { COPY, CLEAR, REUSE, REFUSE }

	/**
	 * Written with a clear refuses; written alone is reused; a clear alone clears; otherwise the
	 * surface is copied.
	 */
	static SnapshotAction snapshotAction(boolean written, boolean hasClear) {
		return written
				? hasClear ? SnapshotAction.REFUSE : SnapshotAction.REUSE
				: hasClear ? SnapshotAction.CLEAR : SnapshotAction.COPY;
	}

	/** The slot after the existing colour targets, or -1 when none may be used. */
	public static int ownershipSlot(List<ColorTargetState> states) {
		// Empty layouts and layouts of eight or more targets get no slot; null entries are
		// skipped, any other unsampled format refuses.
		if (states.isEmpty() || states.size() >= 8) return -1;
		for (ColorTargetState state : states) {
			if (state != null && !sampledColour(state.format())) return -1;
		}
		return states.size();
	}

	/** Whether a format can be written by a graphics pass and read by a sampler. */
	public static boolean sampledColour(GpuFormat format) {
		if (!format.hasColorAspect()) return false;
		String name = format.name();
		// Decided by the format name suffix, so integer formats such as R32_UINT fail and a layout
		// already holding one gets no slot.
		return name.endsWith("_UNORM") || name.endsWith("_SNORM") || name.endsWith("_FLOAT");
	}

	/** Source validity needs an exact 2D base, not merely a superset image view. */
	static boolean matchingBase(int requestedWidth, int requestedHeight, int width, int height,
			int baseMip, int mips, int layers) {
		// Any size mismatch, non-zero base mip, zero mips or more than one layer fails.
		return requestedWidth > 0 && requestedHeight > 0 && width == requestedWidth
				&& height == requestedHeight && baseMip == 0 && mips >= 1 && layers == 1;
	}

	/**
	 * Farther-depth projection derived from a near projection by rewriting its
	 * third column from the w row.
	 */
	static Matrix4f farProjection(Matrix4fc near, float nearPlane, float farPlane) {
		// JOML's mXY is column X, row Y: column 2 becomes -nearPlane times the w row, with
		// farPlane added to m32.
		return new Matrix4f(near)
				.m02(-nearPlane * near.m03())
				.m12(-nearPlane * near.m13())
				.m22(-nearPlane * near.m23())
				.m32(-nearPlane * near.m33() + farPlane);
	}

	/**
	 * Near projection times the inverse far projection, or null when the inputs
	 * or the result are not finite or the far projection is singular.
	 */
	public static Matrix4f depthTransform(Matrix4fc nearProjection,
			float nearPlane, float farPlane) {
		// A zero near plane is accepted; the far plane must be positive.
		if (nearProjection == null || !nearProjection.isFinite()
				|| !Float.isFinite(nearPlane) || !Float.isFinite(farPlane)
				|| nearPlane < 0 || farPlane <= 0) {
			return null;
		}
		Matrix4f farProjection = farProjection(nearProjection, nearPlane, farPlane);
		// Determinants below 1e-12 in magnitude count as singular.
		if (!Float.isFinite(farProjection.determinant())
				|| Math.abs(farProjection.determinant()) < 1.0e-12F) {
			return null;
		}
		Matrix4f result = new Matrix4f(nearProjection).mul(farProjection.invert());
		return result.isFinite() ? result : null;
	}
}

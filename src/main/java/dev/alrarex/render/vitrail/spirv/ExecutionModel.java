package dev.alrarex.render.vitrail.spirv;

/** SPIR-V execution models by name, for {@code case} labels. */
final class ExecutionModel {
	static final int Vertex = SpirvModule.EXEC_VERTEX;
	static final int Fragment = SpirvModule.EXEC_FRAGMENT;

	private ExecutionModel() {
	}
}

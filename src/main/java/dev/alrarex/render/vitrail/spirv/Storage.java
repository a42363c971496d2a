package dev.alrarex.render.vitrail.spirv;

/** SPIR-V storage classes by name, for {@code case} labels. */
final class Storage {
	static final int Input = SpirvModule.SC_INPUT;
	static final int Uniform = SpirvModule.SC_UNIFORM;
	static final int Output = SpirvModule.SC_OUTPUT;
	static final int Private = SpirvModule.SC_PRIVATE;
	static final int Function = SpirvModule.SC_FUNCTION;

	private Storage() {
	}
}

/*
 * Gives SpirvModule's decoration values their SPIR-V names, so a switch over decorations can use
 * them as case labels. A case label must be a compile-time constant, so each SpirvModule field
 * read here must be one too.
 */
package dev.alrarex.render.vitrail.spirv;

/** SPIR-V decorations by name, for {@code case} labels. */
final class Decoration {
	static final int RelaxedPrecision = SpirvModule.DEC_RELAXED_PRECISION;
	static final int Block = SpirvModule.DEC_BLOCK;
	static final int RowMajor = SpirvModule.DEC_ROW_MAJOR;
	static final int ColMajor = SpirvModule.DEC_COL_MAJOR;
	static final int ArrayStride = SpirvModule.DEC_ARRAY_STRIDE;
	static final int MatrixStride = SpirvModule.DEC_MATRIX_STRIDE;
	static final int BuiltIn = SpirvModule.DEC_BUILT_IN;
	static final int NoPerspective = SpirvModule.DEC_NO_PERSPECTIVE;
	static final int Flat = SpirvModule.DEC_FLAT;
	static final int Centroid = SpirvModule.DEC_CENTROID;
	static final int Sample = SpirvModule.DEC_SAMPLE;
	static final int Location = SpirvModule.DEC_LOCATION;
	static final int Component = SpirvModule.DEC_COMPONENT;
	static final int Binding = SpirvModule.DEC_BINDING;
	static final int DescriptorSet = SpirvModule.DEC_DESCRIPTOR_SET;
	static final int Offset = SpirvModule.DEC_OFFSET;
	static final int NoContraction = SpirvModule.DEC_NO_CONTRACTION;

	/**
	 * The class holds only constants, and the private constructor keeps it from being created.
	 */
	private Decoration() {
	}
}

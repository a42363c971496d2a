/*
 * Names SpirvModule's opcode values by their mnemonics, so a switch over instructions can use them
 * as case labels, where each must be a compile-time constant. Every constant is a plain int. Two
 * names that hold the same value can't both label cases in one switch, so a new opcode's value
 * must differ from those already matched there.
 */
package dev.alrarex.render.vitrail.spirv;

/** SPIR-V opcodes by their mnemonic, for {@code case} labels. */
final class Op {
	static final int OpLine = SpirvModule.OP_LINE;
	static final int OpNoLine = SpirvModule.OP_NO_LINE;
	static final int OpExtInstImport = SpirvModule.OP_EXT_INST_IMPORT;
	static final int OpExtInst = SpirvModule.OP_EXT_INST;
	static final int OpEntryPoint = SpirvModule.OP_ENTRY_POINT;
	static final int OpTypeVoid = SpirvModule.OP_TYPE_VOID;
	static final int OpTypeBool = SpirvModule.OP_TYPE_BOOL;
	static final int OpTypeInt = SpirvModule.OP_TYPE_INT;
	static final int OpTypeFloat = SpirvModule.OP_TYPE_FLOAT;
	static final int OpTypeVector = SpirvModule.OP_TYPE_VECTOR;
	static final int OpTypeMatrix = SpirvModule.OP_TYPE_MATRIX;
	static final int OpTypeArray = SpirvModule.OP_TYPE_ARRAY;
	static final int OpTypeStruct = SpirvModule.OP_TYPE_STRUCT;
	static final int OpTypePointer = SpirvModule.OP_TYPE_POINTER;
	static final int OpTypeFunction = SpirvModule.OP_TYPE_FUNCTION;
	static final int OpConstantTrue = SpirvModule.OP_CONSTANT_TRUE;
	static final int OpConstantFalse = SpirvModule.OP_CONSTANT_FALSE;
	static final int OpConstant = SpirvModule.OP_CONSTANT;
	static final int OpConstantComposite = SpirvModule.OP_CONSTANT_COMPOSITE;
	static final int OpConstantNull = SpirvModule.OP_CONSTANT_NULL;
	static final int OpFunction = SpirvModule.OP_FUNCTION;
	static final int OpFunctionParameter = SpirvModule.OP_FUNCTION_PARAMETER;
	static final int OpFunctionEnd = SpirvModule.OP_FUNCTION_END;
	static final int OpFunctionCall = SpirvModule.OP_FUNCTION_CALL;
	static final int OpVariable = SpirvModule.OP_VARIABLE;
	static final int OpLoad = SpirvModule.OP_LOAD;
	static final int OpStore = SpirvModule.OP_STORE;
	static final int OpAccessChain = SpirvModule.OP_ACCESS_CHAIN;
	static final int OpInBoundsAccessChain = SpirvModule.OP_IN_BOUNDS_ACCESS_CHAIN;
	static final int OpDecorate = SpirvModule.OP_DECORATE;
	static final int OpMemberDecorate = SpirvModule.OP_MEMBER_DECORATE;
	/**
	 * Unlike every other constant here, this one and the three after it are int literals rather
	 * than SpirvModule fields. They are constants on their own, and a change in SpirvModule never
	 * reaches them.
	 */
	static final int OpGroupDecorate = 74;
	static final int OpGroupMemberDecorate = 75;
	static final int OpDecorateId = 332;
	static final int OpDecorateString = 5632;
	static final int OpVectorShuffle = SpirvModule.OP_VECTOR_SHUFFLE;
	static final int OpCompositeConstruct = SpirvModule.OP_COMPOSITE_CONSTRUCT;
	static final int OpCompositeExtract = SpirvModule.OP_COMPOSITE_EXTRACT;
	static final int OpCompositeInsert = SpirvModule.OP_COMPOSITE_INSERT;
	static final int OpCopyObject = SpirvModule.OP_COPY_OBJECT;
	static final int OpTranspose = SpirvModule.OP_TRANSPOSE;
	static final int OpSelect = SpirvModule.OP_SELECT;
	static final int OpPhi = SpirvModule.OP_PHI;
	static final int OpLoopMerge = SpirvModule.OP_LOOP_MERGE;
	static final int OpSelectionMerge = SpirvModule.OP_SELECTION_MERGE;
	static final int OpLabel = SpirvModule.OP_LABEL;
	static final int OpBranch = SpirvModule.OP_BRANCH;
	static final int OpBranchConditional = SpirvModule.OP_BRANCH_CONDITIONAL;
	static final int OpReturn = SpirvModule.OP_RETURN;
	static final int OpReturnValue = SpirvModule.OP_RETURN_VALUE;

	/**
	 * The class holds only constants, and the private constructor keeps it from being created.
	 */
	private Op() {
	}
}

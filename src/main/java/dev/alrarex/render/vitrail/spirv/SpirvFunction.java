/*
 * Holds one function of a module as SpirvIndex splits it up: its full body, the instructions
 * outside its header, its parameter ids, and its blocks in order and by label. The control-flow
 * graph is built lazily on the first flow() call and then cached.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SpirvFunction {
    static final class Block {
        final int label;
        final int[] labelInsn;
        final List<int[]> insns = new ArrayList<>();

        Block(int label, int[] labelInsn) {
            this.label = label;
            this.labelInsn = labelInsn;
        }
    }

    final int id;
    final int start; // index of OpFunction
    final List<int[]> body = new ArrayList<>();
    /**
     * Same as body but without OpFunction, OpFunctionParameter and OpFunctionEnd.
     */
    final List<int[]> instructions = new ArrayList<>();
    final List<Integer> parameters = new ArrayList<>();
    final List<Block> blocks = new ArrayList<>();
    private final Map<Integer, Block> blockByLabel = new HashMap<>();
    int entryBlock = -1;
    boolean hasLoop;
    private ControlFlow flow;

    SpirvFunction(int id, int start) {
        this.id = id;
        this.start = start;
    }

    Block addBlock(int label, int[] labelInsn) {
        var block = new Block(label, labelInsn);
        blocks.add(block);
        // putIfAbsent keeps the first block for a repeated label, while blocks still lists both.
        blockByLabel.putIfAbsent(label, block);
        // The first block added becomes the entry, which is the first OpLabel of the function.
        if (entryBlock < 0) entryBlock = label;
        return block;
    }

    Block block(int label) {
        return blockByLabel.get(label);
    }

    ControlFlow flow() {
        if (flow == null) flow = new ControlFlow(this);
        return flow;
    }

    List<Integer> labels() {
        var out = new ArrayList<Integer>(blocks.size());
        for (var block : blocks) out.add(block.label);
        return out;
    }
}

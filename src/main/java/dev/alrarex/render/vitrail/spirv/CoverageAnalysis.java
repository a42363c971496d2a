/*
 * Rewrites a fragment-shader SPIR-V module so that coverage derived from screen distance stops
 * discarding or fading geometry. In the default mode it classifies every kill, refuses the whole
 * module if any screen-driven kill fails the structural proofs, and then applies one rewrite to
 * the single matching kill. In TRANSLUCENT mode it instead drops the distance factor from the
 * alpha written to the one location-0 output. The constructor builds the index, definition map,
 * store analysis and provenance tracer once, and every proof reads that shared state. Failures
 * surface as ScreenCoverage.Refused, and every rewrite passes RewriteCheck before bytes are
 * returned.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// Finds discards and translucent alpha driven by screen-distance coverage and rewrites them once proven safe.
final class CoverageAnalysis {
    /**
     * Inclusive opcode range whose instructions the constructor also records as definitions, keyed
     * by word 2.
     */
    private static final int OP_IMAGE_FIRST = 86, OP_IMAGE_LAST = 100;
    private static final int OP_LOGICAL_NOT = 168;
    /**
     * Inclusive range of scalar float comparison opcodes accepted as a kill condition or as an
     * alpha-read user.
     */
    private static final int OP_FLOAT_COMPARE_FIRST = 180, OP_FLOAT_COMPARE_LAST = 191;
    /**
     * GLSL.std.450 instruction numbers accepted by approvedCoverageRoot; distanceFactor narrows
     * this to SmoothStep alone.
     */
    private static final int GLSL_SMOOTH_STEP = 49;
    private static final int GLSL_FCLAMP = 43;
    private static final int GLSL_EXP = 27;

    private final SpirvModule module;
    private final ScreenCoverage.Mode mode;
    private final SpirvIndex ix;
    /**
     * A private copy of ix.defs plus the image-range entries; StoreAnalysis and ProvenanceTracer
     * receive this same map, so all three resolve ids identically.
     */
    private final Map<Integer, int[]> defs;
    private final StoreAnalysis stores;
    private final ProvenanceTracer tracer;

    /**
     * REMOVE_KILL makes the kill block fall through to its merge block; REPLACE_DISTANCE_FACTOR
     * keeps the kill and points its comparison at the material alpha.
     */
    private enum Rewrite { REMOVE_KILL, REPLACE_DISTANCE_FACTOR }
    /**
     * comparisonOperand is the word index (3 or 4) of the coverage side, and materialAlpha is the
     * id written there; both are -1 for REMOVE_KILL.
     */
    private record Candidate(Rewrite rewrite, int[] kill, int mergeLabel, int[] comparison,
                             int comparisonOperand, int materialAlpha) {}
    /**
     * OTHER leaves a kill untouched; UNSAFE_SCREEN carries a reason that makes run refuse the
     * whole module.
     */
    private enum Kind { OTHER, SAFE, UNSAFE_SCREEN }
    private record Classification(Kind kind, Candidate candidate, String reason) {
        static Classification other() { return new Classification(Kind.OTHER, null, ""); }
        static Classification safe(Candidate candidate) {
            return new Classification(Kind.SAFE, candidate, "");
        }
        static Classification unsafe(String reason) {
            return new Classification(Kind.UNSAFE_SCREEN, null, reason);
        }
    }

    /**
     * The image-range entries are added before StoreAnalysis and ProvenanceTracer are built,
     * because both keep the defs map they are given.
     */
    CoverageAnalysis(SpirvModule module, ScreenCoverage.Mode mode, Set<Integer> trustedPositionLocations) {
        this.module = module;
        this.mode = mode;
        this.ix = SpirvIndex.of(module);
        this.defs = new HashMap<>(ix.defs);
        for (int[] instruction : module.insns) {
            int op = SpirvModule.opcode(instruction);
            // The length test guarantees that word 2, used as the result id, exists.
            if (op >= OP_IMAGE_FIRST && op <= OP_IMAGE_LAST && instruction.length >= 3)
                defs.put(instruction[2], instruction);
        }
        this.stores = new StoreAnalysis(ix, defs);
        this.tracer = new ProvenanceTracer(ix, stores, defs, trustedPositionLocations);
    }

    /**
     * Kills are counted before any change so Stats can report before and after. All kills are
     * classified before anything is edited, so a classification refusal leaves module.insns
     * untouched.
     */
    ScreenCoverage.Result run() throws ScreenCoverage.Refused {
        requireFragmentEntryPoint();
        int before = countKills();
        if (mode == ScreenCoverage.Mode.TRANSLUCENT) return rewriteOutputAlpha(before);

        List<Candidate> safe = new ArrayList<>();
        List<String> unsafe = new ArrayList<>();
        for (int[] instruction : module.insns) {
            // Opcode 252 is the kill handed to classifyKill.
            if (SpirvModule.opcode(instruction) != 252) continue;
            Classification classification = classifyKill(instruction);
            if (classification.kind == Kind.SAFE) safe.add(classification.candidate);
            else if (classification.kind == Kind.UNSAFE_SCREEN) unsafe.add(classification.reason);
        }
        // One unsafe reason is enough to refuse, even when another kill matched; all reasons are
        // joined with "; ".
        if (!unsafe.isEmpty()) throw new ScreenCoverage.Refused("unsafe screen coverage predicate: " + String.join("; ", unsafe));
        // Two or more matching kills are refused instead of choosing one.
        if (safe.size() > 1) throw new ScreenCoverage.Refused("ambiguous screen-distance coverage: " + safe.size() + " kills");
        // Nothing to rewrite: removed is 0, so result skips the self-check.
        if (safe.isEmpty()) return result(before, before, 0);

        Candidate candidate = safe.getFirst();
        if (candidate.rewrite == Rewrite.REMOVE_KILL) {
            int at = ix.indexOf(candidate.kill);
            // The kill is overwritten in place by a branch (opcode 249) to the selection's merge
            // label, so the block falls through and the kill count drops by one.
            module.insns.set(at, SpirvModule.make(249, candidate.mergeLabel));
            return result(before, before - 1, 1);
        }
        int at = ix.indexOf(candidate.comparison);
        // The clone leaves the indexed original array unchanged. For example, a comparison of
        // noise against a product at word 4 becomes a comparison of noise against the material
        // alpha id, and the kill count stays the same.
        int[] replacement = candidate.comparison.clone();
        replacement[candidate.comparisonOperand] = candidate.materialAlpha;
        module.insns.set(at, replacement);
        return result(before, before, 1);
    }

    /**
     * Requires one location-0 float vec4 output with one direct store, whose alpha is a
     * multiplication of one proven distance factor by a material value. The factor may feed
     * nothing else, the multiplication must dominate the store, and the store must dominate every
     * opcode-253 exit. The store is then redirected to a copy of the colour whose component 3 is
     * the material value.
     */
    private ScreenCoverage.Result rewriteOutputAlpha(int kills) throws ScreenCoverage.Refused {
        List<Integer> outputs = new ArrayList<>();
        for (int[] instruction : module.insns) {
            // Selects variables whose storage class word is 3 and whose decorated location is 0,
            // with -1 standing for an undecorated variable.
            if (SpirvModule.opcode(instruction) == 59 && instruction[3] == 3
                    && ix.locations.getOrDefault(instruction[2], -1) == 0) {
                outputs.add(instruction[2]);
            }
        }
        if (outputs.size() != 1) throw new ScreenCoverage.Refused("translucent alpha needs one location-0 output");
        int output = outputs.getFirst();
        List<int[]> writes = stores.storesOf(output);
        // Exactly one write is allowed, and it must be a three-word store straight to the variable
        // rather than through an access chain.
        if (writes.size() != 1 || writes.getFirst().length != 3 || writes.getFirst()[1] != output) {
            throw new ScreenCoverage.Refused("ambiguous translucent output stores");
        }
        int[] store = writes.getFirst();
        // Any other use of the pointer could read or overwrite alpha out of this method's view, so
        // unrecognised uses refuse.
        if (!knownOutputPointerUses(output, store)) throw new ScreenCoverage.Refused("unknown translucent output alias");

        int[] color = defs.get(store[2]), colorType = color == null ? null : defs.get(color[1]);
        int[] scalarType = colorType == null || colorType.length < 3 ? null : defs.get(colorType[2]);
        // The stored value's type must be a 4-component vector of floats; each missing definition
        // on the way also refuses.
        if (colorType == null || SpirvModule.opcode(colorType) != 23
                || colorType[3] != 4 || scalarType == null
                || SpirvModule.opcode(scalarType) != 22) {
            throw new ScreenCoverage.Refused("translucent output is not a float vec4");
        }
        // Traces component 3 (alpha) back to the scalar id that supplies it, or -1 when it cannot
        // be traced.
        int alpha = outputComponent(store[2], 3, 0);
        int[] multiply = defs.get(alpha);
        if (multiply == null || SpirvModule.opcode(multiply) != 133
                || multiply.length != 5) {
            throw new ScreenCoverage.Refused("final alpha is not a proven distance multiplication");
        }
        // Exactly one operand must be a proven distance factor: left == right covers both the
        // both-proven and the neither-proven case.
        boolean left = translucentDistanceFactor(multiply[3]), right = translucentDistanceFactor(multiply[4]);
        if (left == right) throw new ScreenCoverage.Refused("ambiguous or unproved translucent distance factor");
        int factor = multiply[left ? 3 : 4], material = multiply[left ? 4 : 3];
        // The factor chain must feed only this multiplication, so dropping it changes no other
        // value.
        if (!exclusiveFactorChain(factor, multiply, 0)) {
            throw new ScreenCoverage.Refused("translucent distance factor has shared or uncertain uses");
        }
        SpirvFunction function = ix.blockFunction.get(ix.blockOf(store));
        int multiplyBlock = ix.blockOf(multiply), storeBlock = ix.blockOf(store);
        // Dominance keeps the material id, defined no later than the multiply, available at the
        // store.
        if (function == null || ix.blockFunction.get(multiplyBlock) != function
                || !function.flow().dominates(multiplyBlock, storeBlock)) {
            throw new ScreenCoverage.Refused("translucent alpha definition does not dominate output");
        }
        for (int[] instruction : function.instructions) {
            // An exit not dominated by the store could leave the shader with an unrewritten alpha.
            if (SpirvModule.opcode(instruction) == 253
                    && !function.flow().dominates(storeBlock, ix.blockOf(instruction))) {
                throw new ScreenCoverage.Refused("translucent output is not final on every surviving path");
            }
        }

        // A composite insert of the material value at index 3 is inserted before the store, which
        // shifts the store to at + 1; that slot is then replaced by a store of the new id. The old
        // colour value and the multiply stay in the module.
        int replacement = module.newId();
        int at = ix.indexOf(store);
        module.insns.add(at, SpirvModule.make(82,
                color[1], replacement, material, store[2], 3));
        module.insns.set(at + 1, SpirvModule.make(62, output, replacement));
        // No kill changes; removed = 1 makes result run the self-check.
        return result(kills, kills, 1);
    }

    /**
     * Scans every instruction inside a block for words whose pointer root is the output. Allowed
     * uses are the chosen store's pointer word, reads approved by knownOutputRead, and access
     * chains whose indices are all constant. An instruction whose id-word layout is unknown
     * refuses if any of its words roots at the output.
     */
    private boolean knownOutputPointerUses(int output, int[] store) {
        for (int[] instruction : module.insns) {
            // Instructions outside blocks, such as declarations and decorations, are skipped.
            if (ix.blockOf(instruction) < 0) continue;
            int op = SpirvModule.opcode(instruction);
            int[] words = SpirvModule.idWords(instruction);
            if (words == null) {
                for (int word = 1; word < instruction.length; word++)
                    if (stores.pointerRoot(instruction[word]) == output) return false;
                continue;
            }
            for (int word : words) {
                if (word >= instruction.length || stores.pointerRoot(instruction[word]) != output
                        || (instruction == store && word == 1)) continue;
                // Word 3 is the pointer operand of a read (opcode 61); opcodes 65 and 66 are
                // access chains with the base at word 3 and indices from word 4.
                if (op == 61 && word == 3) {
                    if (!knownOutputRead(instruction)) return false;
                } else if ((op == 65 || op == 66) && word == 3) {
                    for (int index = 4; index < instruction.length; index++)
                        if (stores.constantInt(instruction[index]) == null) return false;
                } else return false;
            }
        }
        return true;
    }

    /**
     * Colour channels 0–2 may be read back, since only alpha changes. An alpha read is allowed
     * only if its one user is a float comparison against an OpConstant, OpConstantNull or
     * OpSpecConstant, and that comparison's result only decides a discard.
     */
    private boolean knownOutputRead(int[] load) {
        // The read must go through exactly one constant index in 0..3, that is, a single vec4
        // component.
        StoreAnalysis.PointerPath path = stores.pointerPath(load[3]);
        if (path.indices().size() != 1) return false;
        Integer component = stores.constantInt(path.indices().getFirst());
        if (component == null || component < 0 || component > 3) return false;
        if (component < 3) return true;
        int[] comparison = soleInstructionUser(load[2]);
        if (comparison == null || comparison.length != 5 || SpirvModule.opcode(comparison) < OP_FLOAT_COMPARE_FIRST
                || SpirvModule.opcode(comparison) > OP_FLOAT_COMPARE_LAST) return false;
        // Whichever comparison operand is not the loaded alpha is the threshold, whatever the
        // operand order.
        int other = comparison[3] == load[2] ? comparison[4] : comparison[3];
        int[] threshold = defs.get(other);
        return threshold != null && (SpirvModule.opcode(threshold) == 43
                || SpirvModule.opcode(threshold) == 46 || SpirvModule.opcode(threshold) == 50)
                && alphaDiscardOnly(comparison[2], 0);
    }

    /**
     * Follows the single-user chain of a condition through opcode 168 or 83 wrappers, at most 16
     * deep. It succeeds when the chain reaches a conditional branch whose one arm is its phi-free
     * selection merge and whose other arm holds exactly one kill and nothing else.
     */
    private boolean alphaDiscardOnly(int condition, int depth) {
        if (depth > 16) return false;
        int[] user = soleInstructionUser(condition);
        if (user == null) return false;
        int op = SpirvModule.opcode(user);
        if ((op == OP_LOGICAL_NOT || op == 83)
                && user.length == 4) return alphaDiscardOnly(user[2], depth + 1);
        // user[1] == condition ensures the value is the branch condition and not a target label.
        if (op == 250 && user[1] == condition) {
            int merge = selectionMergeImmediatelyBefore(user);
            if (merge < 0 || mergeHasPhi(merge)) return false;
            // The killed arm is whichever target is not the merge; if neither target is the merge,
            // the pattern fails.
            int killed = user[2] == merge ? user[3] : user[3] == merge ? user[2] : -1;
            if (killed < 0) return false;
            int[] kill = null;
            // Every kill in the killed block is counted; a second one fails the match.
            for (int[] instruction : module.insns) {
                if (SpirvModule.opcode(instruction) != 252
                        || ix.blockOf(instruction) != killed) continue;
                if (kill != null) return false;
                kill = instruction;
            }
            return kill != null && killOnlyBlock(killed, kill);
        }
        return false;
    }

    /**
     * Returns the single instruction that uses id, counting repeated listings of the same
     * instruction once. It returns null when there are no users, two distinct users, or a user
     * with an unknown operand layout.
     */
    private int[] soleInstructionUser(int id) {
        int[] sole = null;
        for (int[] instruction : ix.operandUses(id)) {
            if (SpirvModule.idWords(instruction) == null) return null;
            if (instruction == sole) continue;
            if (sole != null) return null;
            sole = instruction;
        }
        return sole;
    }

    /**
     * A factor must resolve to an approved extended instruction and also be traced as distance
     * coverage.
     */
    private boolean translucentDistanceFactor(int id) {
        return approvedCoverageRoot(id) && tracer.provenance(id).distanceCoverage();
    }

    /**
     * Returns the scalar id supplying one component of a vector value, or -1. A component of -1
     * means id is already scalar and is only resolved through reads and copies. Recursion is
     * capped at depth 48.
     */
    private int outputComponent(int id, int component, int depth) {
        if (depth > 48) return -1;
        int[] instruction = defs.get(id);
        if (instruction == null) return -1;
        if (component < 0) return resolvedValue(id, Integer.MAX_VALUE, -1, new HashSet<>(), 0);
        int op = SpirvModule.opcode(instruction);
        if (op == 83) return outputComponent(instruction[3], component, depth + 1);
        // For a construct of (vec3 rgb, float a) and component 3, rgb has width 3 and 3 < 3 fails,
        // so offset becomes 3; a has width 1 and 3 < 4 holds, so a is resolved as a scalar.
        if (op == 80) {
            int offset = 0;
            for (int word = 3; word < instruction.length; word++) {
                int[] part = defs.get(instruction[word]), type = part == null ? null : defs.get(part[1]);
                if (type == null) return -1;
                int width = SpirvModule.opcode(type) == 23
                        ? type[3] : SpirvModule.opcode(type) == 22 ? 1 : 0;
                if (width == 0) return -1;
                if (component < offset + width) return outputComponent(instruction[word],
                        width == 1 ? -1 : component - offset, depth + 1);
                offset += width;
            }
        }
        // Only single-index inserts are handled: a matching index yields the inserted object at
        // word 3, and any other index continues into the base composite at word 4.
        if (op == 82 && instruction.length == 6) {
            return instruction[5] == component ? outputComponent(instruction[3], -1, depth + 1)
                    : outputComponent(instruction[4], component, depth + 1);
        }
        // Selectors at or above the first vector's width address the second vector. For two vec4
        // inputs, selector 6 becomes component 2 of word 4.
        if (op == 79 && component + 5 < instruction.length) {
            int selected = instruction[component + 5];
            int[] first = defs.get(instruction[3]), type = first == null ? null : defs.get(first[1]);
            if (type == null || SpirvModule.opcode(type) != 23
                    || selected < 0) return -1;
            return selected < type[3] ? outputComponent(instruction[3], selected, depth + 1)
                    : outputComponent(instruction[4], selected - type[3], depth + 1);
        }
        // Only reads (opcode 61) of a whole variable are traced further.
        if (op != 61) return -1;

        StoreAnalysis.PointerPath path = stores.pointerPath(instruction[3]);
        if (!path.indices().isEmpty()) return -1;
        int before = ix.positionOr(instruction, -1), useBlock = ix.blockOf(instruction);
        int componentPointer = -1, latestAt = -1;
        // Picks the latest earlier store, by module position, through a single constant index
        // equal to component. The reaching value is then taken through that component pointer, or
        // through the variable's own pointer when no such store exists.
        for (int[] write : stores.storesOf(path.root())) {
            StoreAnalysis.PointerPath target = stores.pointerPath(write[1]);
            int at = ix.positionOr(write, Integer.MAX_VALUE);
            if (target.indices().size() == 1
                    && Objects.equals(stores.constantInt(target.indices().getFirst()), component)
                    && at < before && at > latestAt) {
                componentPointer = write[1]; latestAt = at;
            }
        }
        Integer stored = stores.reachingStoreValue(componentPointer < 0 ? instruction[3] : componentPointer, before, useBlock);
        if (stored == null) return -1;
        int[] value = defs.get(stored), type = value == null ? null : defs.get(value[1]);
        if (type == null) return -1;
        // A scalar float result is resolved as -1; a vector keeps the same component index.
        return outputComponent(stored, SpirvModule.opcode(type) == 22
                ? -1 : component, depth + 1);
    }

    /**
     * Walks from the factor back to an approved root, requiring user to be the sole user of each
     * id on the way. A read is followed only from a whole Function-storage variable whose latest
     * earlier store sits in the same block and supplies the reaching value.
     */
    private boolean exclusiveFactorChain(int id, int[] user, int depth) {
        if (depth > 48 || !onlyUser(id, user)) return false;
        int[] instruction = defs.get(id);
        if (instruction == null) return false;
        int op = SpirvModule.opcode(instruction);
        if (op == 83)
            return exclusiveFactorChain(instruction[3], instruction, depth + 1);
        if (op != 61) return approvedCoverageRoot(id);
        StoreAnalysis.PointerPath path = stores.pointerPath(instruction[3]);
        int[] variable = defs.get(path.root());
        // Word 3 equal to 7 is the Function storage class, which limits this step to local
        // variables.
        if (!path.indices().isEmpty() || variable == null
                || SpirvModule.opcode(variable) != 59
                || variable[3] != 7) return false;

        int before = ix.positionOr(instruction, -1), useBlock = ix.blockOf(instruction);
        Integer stored = stores.reachingStoreValue(path.root(), List.of(), before, useBlock);
        if (stored == null) return false;
        int[] definition = null;
        for (int[] write : stores.storesOf(path.root())) {
            int at = ix.positionOr(write, Integer.MAX_VALUE);
            // Keeps the store closest before the read by module position.
            if (at < before && (definition == null || at > ix.position(definition))) definition = write;
        }
        if (definition == null) return false;
        // The reaching value must come from that store and from the read's own block, so no other
        // path can supply a different value.
        if (definition[2] != stored || ix.blockOf(definition) != useBlock) return false;
        SpirvFunction function = ix.blockFunction.get(useBlock);
        if (function == null) return false;
        // After the store, any other reference to the variable refuses, as does an instruction
        // with an unknown layout. The scan stops at a later store to the variable in the same
        // block after the read, since later reads see that store's value.
        for (int[] use : function.instructions) {
            int at = ix.position(use);
            if (at <= ix.position(definition) || use == instruction) continue;
            if (SpirvModule.opcode(use) == 62 && use[1] == path.root()
                    && ix.blockOf(use) == useBlock && at > before) break;
            int[] words = SpirvModule.idWords(use);
            if (words == null) return false;
            for (int word : words) if (word < use.length && use[word] == path.root()) return false;
        }
        return exclusiveFactorChain(stored, definition, depth + 1);
    }

    /**
     * Re-serialises the module and records mode, the kill counts and the rewrite count in Stats.
     */
    private ScreenCoverage.Result result(int before, int after, int removed) throws ScreenCoverage.Refused {
        // A rewritten module checks its own structure and data flow before return:
        // a defect is refused here rather than emitted as an invalid shader.
        if (removed > 0) {
            String problem = RewriteCheck.problem(module, fragmentEntryFunction(), Set.of());
            if (problem != null) {
                throw new ScreenCoverage.Refused("rewritten module failed its self-check: " + problem);
            }
        }
        return new ScreenCoverage.Result(module.bytes(),
                new ScreenCoverage.Stats(mode, before, after, removed));
    }

    /** The fragment entry function's result id, for the rewritten module's own proof. */
    private int fragmentEntryFunction() throws ScreenCoverage.Refused {
        for (int[] instruction : module.insns) {
            // Execution model 4 is Fragment; word 2 is the entry function id handed to
            // RewriteCheck.
            if (SpirvModule.opcode(instruction) == 15
                    && instruction.length > 2 && instruction[1] == 4) {
                return instruction[2];
            }
        }
        throw new ScreenCoverage.Refused("rewritten module has no fragment entry point");
    }

    /**
     * Refuses unless the module has exactly one entry point and it is a fragment one; a
     * non-fragment entry refuses even next to a fragment entry.
     */
    private void requireFragmentEntryPoint() throws ScreenCoverage.Refused {
        int entries = 0;
        for (int[] instruction : module.insns) {
            if (SpirvModule.opcode(instruction) != 15) continue;
            entries++;
            if (instruction.length < 3 || instruction[1] != 4) throw new ScreenCoverage.Refused("not a fragment module");
        }
        if (entries != 1) throw new ScreenCoverage.Refused("expected one fragment entry point, found " + entries);
    }

    private int countKills() {
        int count = 0;
        for (int[] instruction : module.insns) if (SpirvModule.opcode(instruction) == 252) count++;
        return count;
    }

    /**
     * Runs structural checks in order. When a check fails, the kill is UNSAFE only if the branch
     * condition carries fragment-mask provenance (screenCondition); otherwise it is OTHER and does
     * not block the rewrite.
     */
    private Classification classifyKill(int[] kill) {
        int label = ix.blockOf(kill);
        if (label < 0) return Classification.other();
        List<int[]> predecessors = new ArrayList<>();
        // Only conditional branches (opcode 250) naming the kill block as a target count as
        // predecessors.
        for (int[] instruction : ix.uses(label)) {
            if (SpirvModule.opcode(instruction) == 250 && instruction.length >= 4
                    && (instruction[2] == label || instruction[3] == label)) predecessors.add(instruction);
        }
        // Zero or several conditional predecessors mean the kill is not one structured selection
        // arm.
        if (predecessors.size() != 1) {
            for (int[] predecessor : predecessors) {
                if (screenCondition(predecessor[1])) return Classification.unsafe("screen kill has ambiguous predecessors");
            }
            return Classification.other();
        }
        int[] branch = predecessors.getFirst();
        if (!killOnlyBlock(label, kill)) {
            return screenCondition(branch[1])
                    ? Classification.unsafe("screen kill block has side effects") : Classification.other();
        }
        // A kill under a non-screen branch must not be controlled by an enclosing
        // screen-coverage branch.
        if (!screenCondition(branch[1]) && hasScreenCoverageAncestor(label, branch)) {
            return Classification.unsafe("nested screen coverage controls discard");
        }
        int merge = selectionMergeImmediatelyBefore(branch);
        if (merge < 0) return screenCondition(branch[1])
                ? Classification.unsafe("screen kill is not a direct structured selection") : Classification.other();
        // The surviving arm must be the merge block itself, so removing the kill leaves no skipped
        // work.
        int other = branch[2] == label ? branch[3] : branch[2];
        if (other != merge) return screenCondition(branch[1])
                ? Classification.unsafe("screen kill has work on its surviving arm") : Classification.other();
        if (mergeHasPhi(merge)) return screenCondition(branch[1])
                ? Classification.unsafe("coverage merge contains OpPhi") : Classification.other();
        // One logical negation is stripped, so the comparison is found whichever arm holds the
        // kill.
        int condition = unwrapNot(branch[1]);
        int[] comparison = defs.get(condition);
        if (comparison == null || SpirvModule.opcode(comparison) < OP_FLOAT_COMPARE_FIRST
                || SpirvModule.opcode(comparison) > OP_FLOAT_COMPARE_LAST || comparison.length != 5) {
            return screenCondition(branch[1])
                    ? Classification.unsafe("screen kill is not one scalar float comparison") : Classification.other();
        }
        Provenance left = tracer.provenance(comparison[3]), right = tracer.provenance(comparison[4]);
        boolean leftScreen = left.screenStochastic(), rightScreen = right.screenStochastic();
        // Exactly one side must be screen-stochastic; both or neither leave the kill as OTHER.
        if (!leftScreen && !rightScreen) return Classification.other();
        if (leftScreen == rightScreen) return Classification.other();
        Provenance coverage = leftScreen ? right : left;
        int coverageWord = leftScreen ? 4 : 3;
        // When the coverage side is itself an approved root traced as distance coverage, the kill
        // can be removed outright.
        if (coverage.distanceCoverage() && approvedCoverageRoot(comparison[coverageWord])) {
            return Classification.safe(new Candidate(
                    Rewrite.REMOVE_KILL, kill, merge, comparison, -1, -1));
        }
        // Otherwise the coverage side may be distance factor times material alpha. Only the
        // comparison is rewritten, which requires the comparison, and any negation, to feed only
        // this branch.
        int materialAlpha = materialAlphaWithoutDistance(comparison[coverageWord]);
        if (materialAlpha >= 0) {
            if (!exclusiveConditionUse(comparison, branch)) {
                return Classification.unsafe("coverage comparison has non-discard uses");
            }
            return Classification.safe(new Candidate(Rewrite.REPLACE_DISTANCE_FACTOR,
                    kill, merge, comparison, coverageWord, materialAlpha));
        }
        // Other fragment-mask coverage is left alone only when a material-driven branch decides
        // whether the kill is reached.
        if (coverage.fragMask() != 0) {
            return materialGuardedKill(label) ? Classification.other()
                    : Classification.unsafe("additional unproved screen coverage kill");
        }
        return Classification.unsafe("other operand is not monotone geometric distance");
    }

    /**
     * Looks at each dominating conditional branch other than the direct one where exactly one arm
     * reaches the kill, meaning that branch decides reachability. It reports true when the
     * branch's condition has mask bit 0 or 1 set, is non-monotone, and involves position, metric,
     * unknown or far semantics. A kill block with no known function also counts as true.
     */
    private boolean hasScreenCoverageAncestor(int killBlock, int[] directPredecessor) {
        SpirvFunction function = ix.blockFunction.get(killBlock);
        if (function == null) return true;
        ControlFlow flow = function.flow();
        for (int[] instruction : function.instructions) {
            if (instruction == directPredecessor
                    || SpirvModule.opcode(instruction) != 250) continue;
            int source = ix.blockOf(instruction);
            if (source < 0 || !flow.dominates(source, killBlock)) continue;
            boolean onTrue = flow.reaches(instruction[2], killBlock);
            boolean onFalse = flow.reaches(instruction[3], killBlock);
            // Both arms reaching the kill, or neither, means this branch does not decide it.
            if (onTrue == onFalse) continue;
            Provenance condition = tracer.provenance(instruction[1]);
            if ((condition.fragMask() & 3) != 0 && condition.nonMonotone()
                    && (condition.position() || condition.metric() || condition.unknown()
                    || (condition.semantics() & Provenance.SEM_FAR) != 0)) return true;
        }
        return false;
    }

    /* True when a dominating branch that alone decides whether the kill is reached
       depends on material input or a texture sample, and not on the fragment mask,
       position or unknown values. */
    private boolean materialGuardedKill(int killBlock) {
        SpirvFunction function = ix.blockFunction.get(killBlock);
        if (function == null) return false;
        ControlFlow flow = function.flow();
        for (int[] instruction : function.instructions) {
            if (SpirvModule.opcode(instruction) != 250) continue;
            int source = ix.blockOf(instruction);
            if (source < 0 || !flow.dominates(source, killBlock)) continue;
            boolean throughTrue = flow.reaches(instruction[2], killBlock);
            boolean throughFalse = flow.reaches(instruction[3], killBlock);
            if (throughTrue == throughFalse) continue;
            Provenance guard = tracer.provenance(instruction[1]);
            if ((guard.otherInput() || guard.sampled()) && guard.fragMask() == 0
                    && !guard.position() && !guard.unknown()) return true;
        }
        return false;
    }

    /**
     * Looks at the first instruction after the merge label, skipping opcodes 8, 317 and 0, and
     * reports whether it is an OpPhi (245).
     */
    private boolean mergeHasPhi(int merge) {
        int[] label = ix.labels.get(merge);
        for (int at = ix.indexOf(label) + 1; at > 0 && at < module.insns.size(); at++) {
            int op = SpirvModule.opcode(module.insns.get(at));
            if (op == 8 || op == 317 || op == 0) continue;
            return op == 245;
        }
        return false;
    }

    /**
     * The branch condition is either the comparison itself or a single negation of it, and each
     * link in that chain must have exactly one user.
     */
    private boolean exclusiveConditionUse(int[] comparison, int[] branch) {
        int compareId = comparison[2], conditionId = branch[1];
        if (conditionId == compareId) return onlyUser(compareId, branch);
        int[] condition = defs.get(conditionId);
        return condition != null && SpirvModule.opcode(condition) == OP_LOGICAL_NOT
                && condition[3] == compareId && onlyUser(compareId, condition)
                && onlyUser(conditionId, branch);
    }

    /**
     * Fails on any user other than expected or with an unknown layout. Unlike soleInstructionUser,
     * a second listing of expected raises users to 2 and also fails.
     */
    private boolean onlyUser(int id, int[] expected) {
        int users = 0;
        for (int[] instruction : ix.operandUses(id)) {
            if (SpirvModule.idWords(instruction) == null || instruction != expected) return false;
            users++;
        }
        return users == 1;
    }

    /**
     * Resolves the coverage value through reads and copies to a multiplication of a SmoothStep
     * distance factor by a material-alpha operand. It returns that operand's id as written in the
     * multiply, or -1.
     */
    private int materialAlphaWithoutDistance(int coverageId) {
        int value = resolvedValue(coverageId, Integer.MAX_VALUE, -1, new HashSet<>(), 0);
        int[] multiply = defs.get(value);
        if (multiply == null || SpirvModule.opcode(multiply) != 133
                || multiply.length != 5) return -1;
        Provenance left = tracer.provenance(multiply[3]), right = tracer.provenance(multiply[4]);
        if (distanceFactor(multiply[3], left) && right.materialAlpha()) return multiply[4];
        if (distanceFactor(multiply[4], right) && left.materialAlpha()) return multiply[3];
        return -1;
    }

    /**
     * Narrower than approvedCoverageRoot: only SmoothStep from an imported GLSL set counts, and it
     * must also be traced as distance coverage.
     */
    private boolean distanceFactor(int id, Provenance provenance) {
        int value = resolvedValue(id, Integer.MAX_VALUE, -1, new HashSet<>(), 0);
        int[] instruction = defs.get(value);
        return instruction != null && SpirvModule.opcode(instruction) == 12
                && instruction.length >= 5 && ix.glslImports.contains(instruction[3])
                && instruction[4] == GLSL_SMOOTH_STEP && provenance.distanceCoverage();
    }

    /**
     * Accepts Exp, FClamp or SmoothStep from an imported GLSL instruction set after resolving
     * through reads and copies.
     */
    private boolean approvedCoverageRoot(int id) {
        int value = resolvedValue(id, Integer.MAX_VALUE, -1, new HashSet<>(), 0);
        int[] instruction = defs.get(value);
        if (instruction == null || SpirvModule.opcode(instruction) != 12
                || instruction.length < 5 || !ix.glslImports.contains(instruction[3])) return false;
        int operation = instruction[4];
        return operation == GLSL_EXP || operation == GLSL_FCLAMP || operation == GLSL_SMOOTH_STEP;
    }

    /**
     * Follows reads to their reaching stored value and copies to their operand, returning the last
     * id reached. An instruction with no position or block falls back to the before and useBlock
     * passed in. The visiting set and the depth cap of 48 stop cycles, and finally removes the id
     * so the set holds only the current chain.
     */
    private int resolvedValue(int id, int before, int useBlock, Set<Integer> visiting, int depth) {
        if (depth > 48 || !visiting.add(id)) return id;
        try {
            int[] instruction = defs.get(id);
            if (instruction == null) return id;
            int op = SpirvModule.opcode(instruction);
            if (op == 61 && instruction.length >= 4) {
                int at = ix.positionOr(instruction, before), inBlock = ix.blockOf(instruction);
                int block = inBlock >= 0 ? inBlock : useBlock;
                Integer stored = stores.reachingStoreValue(instruction[3], at, block);
                return stored == null ? id : resolvedValue(stored, at, block, visiting, depth + 1);
            }
            if (op == 83 && instruction.length >= 4) {
                return resolvedValue(instruction[3], ix.positionOr(instruction, before),
                        ix.blockOf(instruction) >= 0 ? ix.blockOf(instruction) : useBlock, visiting, depth + 1);
            }
            return id;
        } finally {
            visiting.remove(id);
        }
    }

    private boolean screenCondition(int id) {
        // Any fragment-mask bit in the provenance makes a condition screen-driven.
        return tracer.provenance(id).fragMask() != 0;
    }

    /**
     * Strips at most one logical negation.
     */
    private int unwrapNot(int id) {
        int[] instruction = defs.get(id);
        return instruction != null && SpirvModule.opcode(instruction) == OP_LOGICAL_NOT
                && instruction.length == 4 ? instruction[3] : id;
    }

    /**
     * The block spans from its label to the next label (opcode 248) or the end of the list. Apart
     * from kill, only opcodes 8, 317 and 0 are allowed, so any other instruction makes the kill
     * unremovable.
     */
    private boolean killOnlyBlock(int label, int[] kill) {
        int[] labelInstruction = ix.labels.get(label);
        int start = ix.indexOf(labelInstruction), end = module.insns.size();
        for (int i = start + 1; i < module.insns.size(); i++) {
            if (SpirvModule.opcode(module.insns.get(i)) == 248) {
                end = i;
                break;
            }
        }
        for (int i = start + 1; i < end; i++) {
            int[] instruction = module.insns.get(i);
            int op = SpirvModule.opcode(instruction);
            if (instruction != kill && op != 8 && op != 317 && op != 0) return false;
        }
        return true;
    }

    /**
     * Steps back from the branch over opcodes 8 and 317. If the instruction reached is a selection
     * merge (247), its merge label at word 1 is returned, otherwise -1.
     */
    private int selectionMergeImmediatelyBefore(int[] branch) {
        int at = ix.indexOf(branch) - 1;
        while (at >= 0 && (SpirvModule.opcode(module.insns.get(at)) == 8
                || SpirvModule.opcode(module.insns.get(at)) == 317)) at--;
        if (at < 0) return -1;
        int[] merge = module.insns.get(at);
        return SpirvModule.opcode(merge) == 247 && merge.length >= 2 ? merge[1] : -1;
    }
}

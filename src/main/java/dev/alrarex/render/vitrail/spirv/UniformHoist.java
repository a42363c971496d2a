package dev.alrarex.render.vitrail.spirv;

import static dev.alrarex.render.vitrail.spirv.SpirvModule.opcode;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.resultId;
import static dev.alrarex.render.vitrail.spirv.SpirvModule.resultWord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves work out of the vertex stage into the fragment stage when the work
 * consumes nothing but uniform block contents and constants.
 *
 * <p>The work is the traced value of every located, non-builtin {@code Output}
 * variable the vertex module stores exactly once, where the trace crosses helper
 * calls, function-local and private variables, and the selects a two-armed merge
 * lowers to. A helper function is followed only when it is proven side-effect
 * free. A fragment {@code Input} of the same name and type, used only by loads,
 * receives a copy of the computation at the start of the entry function; both
 * variables become private. Outputs no fragment input declares are demoted too.
 */
public final class UniformHoist {

	/** The GLSL.std.450 interpolation instructions, which read the stage's inputs. */
	private static final Set<Integer> INTERPOLATE = Set.of(76, 77, 78);

	/** Decorations that describe the vertex-output/fragment-input link itself. */
	private static final Set<Integer> LINK_DECORATIONS =
			Set.of(Decoration.Location, Decoration.Component, Decoration.Flat,
					Decoration.NoPerspective, Decoration.Centroid, Decoration.Sample);

	/** Deepest trace before a value is given up on. */
	static final int MAX_DEPTH = 128;

	private UniformHoist() {
	}

	/** A hoisted module pair, plus the names of the hoisted and the unread outputs. */
	public record Result(byte[] vertex, byte[] fragment,
						 List<String> hoisted, List<String> unread) {
	}

	/**
	 * Runs the analysis without failing and returns one reason per output traced,
	 * with a {@code "(pair)"} entry when the pair as a whole was refused.
	 */
	static Map<String, String> explain(ByteBuffer vertex, ByteBuffer fragment) {
		// Parsing happens outside the try, so malformed input throws from here instead of being
		// reported as a reason.
		Mod vs = new Mod(SpirvModule.parse(vertex), ExecutionModel.Vertex);
		Mod fs = new Mod(SpirvModule.parse(fragment), ExecutionModel.Fragment);
		Run run = new Run(vs, fs);
		run.reasons = new LinkedHashMap<>();
		try {
			run.run();
		} catch (Refused refused) {
			run.reasons.put("(pair)", refused.getMessage());
		} catch (RuntimeException | StackOverflowError error) {
			// Diagnostic only: keep the reasons gathered so far.
			run.reasons.put("(pair)", "uniform hoist failed internally: " + error);
		}
		return run.reasons;
	}

	/** The pair is left untouched. */
	public static final class Refused extends Exception {

		Refused(String message) {
			// A refusal carries no stack trace and no suppressed exceptions.
			super(message, null, false, false);
		}

		Refused(String message, Throwable cause) {
			super(message, cause, false, false);
		}
	}

	/** Rewrites the pair, or refuses. */
	public static Result apply(ByteBuffer vertex, ByteBuffer fragment) throws Refused {
		// Any failure, malformed input included, becomes a refusal.
		try {
			Mod vs = new Mod(SpirvModule.parse(vertex), ExecutionModel.Vertex);
			Mod fs = new Mod(SpirvModule.parse(fragment), ExecutionModel.Fragment);
			return new Run(vs, fs).run();
		} catch (Refused refused) {
			throw refused;
		} catch (IllegalArgumentException malformed) {
			// A missing message becomes the text "null" instead of a null reason.
			throw new Refused(String.valueOf(malformed.getMessage()), malformed);
		} catch (RuntimeException | StackOverflowError error) {
			throw new Refused("uniform hoist failed internally: " + error, error);
		}
	}

	/** One stage of the pair: its parsed module and the indexes every query in this file needs. */
	private static final class Mod {
		final SpirvModule m;
		final SpirvIndex ix;
		final Map<Integer, int[]> defs;
		final Map<Integer, String> names;
		final int[] entryPoint;
		/** The entry function's result id — what OpEntryPoint and OpFunctionCall both name it by. */
		final int entry;
		final int glslStd;

		Mod(SpirvModule m, int model) {
			this.m = m;
			this.ix = SpirvIndex.of(m);
			this.defs = ix.defs;
			this.names = ix.names;
			int[] ep = null;
			for (int[] insn : ix.entryPoints) {
				if (insn[1] == model) {
					if (ep != null) throw new IllegalArgumentException("Several entry points");
					ep = insn;
				}
			}
			if (ep == null) throw new IllegalArgumentException("No entry point of the expected stage");
			entryPoint = ep;
			entry = ep[2];
			// -1 matches no id, since SPIR-V ids are positive. Without an import, every OpExtInst
			// is therefore refused.
			glslStd = ix.glslImports.isEmpty() ? -1 : ix.glslImports.getLast();
		}

		int decoration(int id, int what) {
			// Returns the decoration's first literal, 0 when it carries none, and -1 when it is
			// absent, so callers test presence with >= 0. A Location of 0 still counts as present.
			for (int[] d : ix.decorationsOf(id)) if (d[2] == what) return d.length > 3 ? d[3] : 0;
			return -1;
		}

		/** A global variable in Uniform storage whose pointee has the Block decoration. */
		boolean isUniformBlockVar(int id) {
			int[] def = defs.get(id);
			// A non-null owner means the variable is declared inside a function, so it is not a
			// global.
			if (def == null || opcode(def) != Op.OpVariable || def[3] != Storage.Uniform || ix.owner(def) != null)
				return false;
			int[] ptr = defs.get(def[1]);
			return ptr != null && opcode(ptr) == Op.OpTypePointer && decoration(ptr[3], Decoration.Block) >= 0;
		}

		boolean isGlobal(int[] insn) {
			return ix.owner(insn) == null;
		}
	}

	/** True when the block runs exactly once on every path: not on a cycle, and dominating every exit. */
	private static boolean onEveryPath(SpirvFunction fn, int label) {
		ControlFlow flow = fn.flow();
		if (label < 0 || !flow.regular() || !flow.terminated(label)) return false;
		if (flow.onCycle(label)) return false;
		// The entry block dominates every block, so it needs no exit check once it is known not to
		// be on a cycle.
		if (label == flow.entry()) return true;
		for (int exit : flow.exits()) if (!flow.dominates(label, exit)) return false;
		return true;
	}

	private static boolean dominates(SpirvFunction fn, int a, int b) {
		ControlFlow flow = fn.flow();
		if (!flow.regular() || !flow.terminated(a) || !flow.terminated(b)) return false;
		return flow.dominates(a, b);
	}

	private static boolean onCycle(SpirvFunction fn, int b) {
		ControlFlow flow = fn.flow();
		return !flow.regular() || !flow.terminated(b) || flow.onCycle(b);
	}

	/** {@code {merge, branch}}, or null. */
	private static int[][] selectionHeaderOf(SpirvFunction fn, int label) {
		SpirvFunction.Block block = fn.block(label);
		if (block == null) return null;
		int[] merge = null, branch = null;
		// When a block holds several of either instruction, the last one is taken.
		for (int[] insn : block.insns) if (opcode(insn) == Op.OpSelectionMerge) merge = insn;
			else if (opcode(insn) == Op.OpBranchConditional) branch = insn;
		return merge != null && branch != null ? new int[][]{merge, branch} : null;
	}

	private static int branchTarget(SpirvFunction fn, int label) {
		ControlFlow flow = fn.flow();
		// Only a block with exactly one successor is followed, and its target is read from its
		// OpBranch. Anything else gives -1.
		if (!flow.regular() || flow.successors(label).size() != 1) return -1;
		SpirvFunction.Block block = fn.block(label);
		if (block != null) for (int[] insn : block.insns) if (opcode(insn) == Op.OpBranch) return insn[1];
		return -1;
	}

	/**
	 * cond and other are -1 for a single store. Otherwise the value is the true arm's store, other
	 * is the false arm's, and cond is the branch condition.
	 */
	private record Stored(int value, SpirvFunction fn, int cond, int other) {

		Stored(int value, SpirvFunction fn) {
			this(value, fn, -1, -1);
		}
	}

	/** Analyses and rewrites one pair. */
	private static final class Run {
		final Mod vs, fs;
		final Map<String, Boolean> derivedMemo = new HashMap<>();
		final Map<Integer, Boolean> pureMemo = new HashMap<>();
		/** Keys currently being traced; a cycle through one of them answers false. */
		final Set<String> inProgress = new HashSet<>();
		int depth;
		/** Non-null only when called through {@link #explain}. */
		Map<String, String> reasons;

		private void why(String name, String reason) {
			if (reasons != null) reasons.put(name, reason);
		}

		Run(Mod vs, Mod fs) {
			this.vs = vs;
			this.fs = fs;
		}

		Result run() throws Refused {
			List<Integer> hoist = new ArrayList<>();
			List<Integer> unread = new ArrayList<>();
			Map<Integer, Integer> partner = new HashMap<>();
			Map<Integer, Stored> values = new HashMap<>();
			for (int[] insn : vs.m.insns) {
				if (opcode(insn) != Op.OpVariable || insn[3] != Storage.Output || !vs.isGlobal(insn)) continue;
				int x = insn[2];
				// Only located, non-builtin outputs link to a fragment input.
				if (vs.decoration(x, Decoration.Location) < 0) continue;
				if (vs.decoration(x, Decoration.BuiltIn) >= 0) continue;
				String name = vs.names.get(x);
				// Outputs are paired with inputs by name alone, so an unnamed output cannot be
				// linked.
				if (name == null || name.isEmpty()) continue;

				Stored stored = singleStoredOutput(x);
				if (stored == null) {
					why(name, "not written by exactly one straight-line store");
					continue;
				}
				Integer y = fragmentInput(name, pointee(vs, insn[1]));
				if (y == null) {
					// An output counts as unread only when no fragment Input of that name exists
					// in any type. A mismatched input leaves the output as it is.
					if (!fragmentDeclares(name)) {
						unread.add(x);
						why(name, "unread");
						continue;
					}
					why(name, "fragment input differs or is used other than by loads");
					continue;
				}
				if (!storedDerived(stored)) {
					why(name, "value depends on more than uniforms");
					continue;
				}
				why(name, "hoisted");
				hoist.add(x);
				partner.put(x, y);
				values.put(x, stored);
			}
			// A pair with nothing to hoist and nothing to demote is refused, so the caller keeps
			// its modules untouched.
			if (hoist.isEmpty() && unread.isEmpty()) throw new Refused("no vertex output depends only on uniforms");

			Copier copier = new Copier(this);
			// {fragmentInputId → copyId}, kept in the order of hoist for reproducible output.
			Map<Integer, Integer> fsValue = new LinkedHashMap<>();
			// The stores into the fragment inputs are appended only after every value is copied,
			// so each store follows all code it reads, including the stores privateCopy adds
			// during copying.
			for (int x : hoist) fsValue.put(partner.get(x), copier.copyStored(values.get(x)));
			for (Map.Entry<Integer, Integer> e : fsValue.entrySet())
				copier.entryCode.add(SpirvModule.make(Op.OpStore, e.getKey(), e.getValue()));

			// Names are collected before the modules are rewritten.
			List<String> hoistedNames = new ArrayList<>();
			for (int x : hoist) hoistedNames.add(vs.names.get(x));
			List<String> unreadNames = new ArrayList<>();
			for (int x : unread) unreadNames.add(vs.names.get(x));

			List<Integer> demote = new ArrayList<>(hoist);
			demote.addAll(unread);
			// The vertex module gets no new globals and no entry code: its hoisted and unread
			// outputs only become privates.
			SpirvModule vertexModule = demote(vs, demote,
					List.of(), List.of(), null, List.of(), List.of());

			// With nothing hoisted the fragment module is returned as parsed, unchanged.
			SpirvModule fragmentModule = hoist.isEmpty()
					? fs.m
					: demote(fs, new ArrayList<>(fsValue.keySet()),
					copier.newGlobals, copier.newDecorations, copier, copier.entryVars, copier.newFunctions);

			// Both rewritten modules must pass the self-check, or the pair is refused.
			String problem = RewriteCheck.problem(vertexModule, vs.entry, Set.of());
			if (problem == null && !hoist.isEmpty())
				problem = RewriteCheck.problem(fragmentModule, fs.entry, copier.touchedGlobals());
			if (problem != null) throw new Refused("rewritten module failed its self-check: " + problem);

			return new Result(vertexModule.bytes(), fragmentModule.bytes(), hoistedNames, unreadNames);
		}

		/**
		 * An output's value must come from exactly one store and it must execute
		 * exactly once. That does not require a straight line: it must be in every
		 * block that returns, which proves termination and rules out any escape. A
		 * store inside a loop would run a different number of times and is rejected.
		 *
		 * <p>Helper functions are followed where the store is inside one: the helper
		 * must then be called exactly once, on every path of the entry function.
		 */
		private Stored singleStoredOutput(int x) {
			List<int[]> stores = vs.ix.storesTo(x);
			// Zero stores and several stores are both rejected.
			if (stores.size() != 1) return null;
			int[] store = stores.getFirst();
			// Besides the store, only the entry point and loads may use the variable.
			for (int[] use : vs.ix.uses(x)) {
				int op = opcode(use);
				// && binds tighter than ||, so a load counts only when x is its pointer operand,
				// word 3.
				if (use == store || op == Op.OpEntryPoint || op == Op.OpLoad && use[3] == x) continue;
				// Reading the variable through a chain is fine while the chain is used
				// by loads only: exactly one store runs, so every load behind such a
				// chain observes that one value. Anything else escapes the analysis.
				if ((op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain) && use[3] == x
						&& onlyLoaded(vs, use[2])) continue;
				return null;
			}
			SpirvFunction fn = vs.ix.owner(store);
			if (!straightLine(vs, fn, store)) return null;
			// OpStore has the pointer in word 1 and the stored object in word 2.
			return new Stored(store[2], fn);
		}

		/** True when the instruction runs exactly once per run of the entry function. */
		private boolean straightLine(Mod mod, SpirvFunction fn, int[] insn) {
			if (fn == null || !onEveryPath(fn, mod.ix.blockOf(insn))) return false;
			// A store in the entry function itself needs only the path check above.
			if (fn.id == mod.entry) return true;
			// Inside a helper: it must have exactly one caller, the entry function,
			// which calls it on every path.
			List<int[]> calls = new ArrayList<>();
			for (int[] use : mod.ix.uses(fn.id)) {
				if (opcode(use) == Op.OpFunctionCall && use[3] == fn.id) calls.add(use);
				else if (opcode(use) != Op.OpEntryPoint) return false;           // any other use escapes the analysis
			}
			// A second call site would run the store a second time; no call site means it never
			// runs.
			if (calls.size() != 1) return false;
			int[] call = calls.getFirst();
			SpirvFunction caller = mod.ix.owner(call);
			return caller != null && caller.id == mod.entry && onEveryPath(caller, mod.ix.blockOf(call));
		}

		/** The non-builtin fragment input of this name and type that is only ever loaded, or null. */
		private Integer fragmentInput(String name, String typeKey) {
			for (int[] insn : fs.m.insns) {
				if (opcode(insn) != Op.OpVariable || insn[3] != Storage.Input || !fs.isGlobal(insn)) continue;
				int y = insn[2];
				if (!name.equals(fs.names.get(y))) continue;
				// The first input with this name decides. A type mismatch gives null instead of
				// searching further.
				if (!typeKey.equals(pointee(fs, insn[1]))) return null;
				if (fs.decoration(y, Decoration.BuiltIn) >= 0) return null;
				// Besides the entry point, only loads may use the input, directly or
				// through chains that are themselves only loaded.
				for (int[] use : fs.ix.uses(y)) {
					int op = opcode(use);
					if (op == Op.OpLoad && use[3] == y
							|| op == Op.OpEntryPoint
							|| (op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain) && use[3] == y
							&& onlyLoaded(fs, use[2])) continue;
					return null;
				}
				return y;
			}
			return null;
		}

		/** True when the fragment stage has an input of this name at all, in any type. */
		private boolean fragmentDeclares(String name) {
			for (Map.Entry<Integer, String> e : fs.names.entrySet()) {
				if (!name.equals(e.getValue())) continue;
				int[] def = fs.defs.get(e.getKey());
				if (def != null && opcode(def) == Op.OpVariable && def[3] == Storage.Input) return true;
			}
			return false;
		}

		/** True when every use of the pointer is a load from it. */
		private static boolean onlyLoaded(Mod mod, int pointer) {
			for (int[] use : mod.ix.uses(pointer)) {
				if (!(opcode(use) == Op.OpLoad && use[3] == pointer)) return false;
			}
			return true;
		}

		private static String pointee(Mod mod, int pointerType) {
			int[] ptr = mod.defs.get(pointerType);
			return ptr != null && opcode(ptr) == Op.OpTypePointer ? typeKey(mod, ptr[3]) : "?";
		}

		/** True when the value, as seen in this function, depends on nothing but uniform blocks and constants. */
		boolean derived(int id, SpirvFunction fn) {
			// The key includes the function because derivedUncached rejects values owned by any
			// other function, so the same id can get different answers.
			String key = fn.id + ":" + id;
			Boolean memo = derivedMemo.get(key);
			if (memo != null) return memo;
			// A key already on the trace answers false without being memoized. Passing MAX_DEPTH
			// also gives false, so a deep chain is simply not hoisted.
			if (depth >= MAX_DEPTH || !inProgress.add(key)) return false;
			depth++;
			try {
				boolean result = derivedUncached(id, fn);
				derivedMemo.put(key, result);
				return result;
			} finally {
				depth--;
				inProgress.remove(key);
			}
		}

		private boolean derivedUncached(int id, SpirvFunction fn) {
			int[] def = vs.defs.get(id);
			if (def == null) return false;
			int op = opcode(def);
			// Constants are global, so they are accepted before the ownership check, which they
			// would fail.
			if (isConstant(op)) return true;
			// Values are traced within one function only.
			if (vs.ix.owner(def) != fn) return false;
			if (op == Op.OpLoad) return pointerDerived(def[3], fn, def);
			if (op == Op.OpFunctionCall) return callDerived(def, fn);
			if (op == Op.OpExtInst) {
				// Only GLSL.std.450, and none of its interpolation instructions.
				if (def[3] != vs.glslStd || INTERPOLATE.contains(def[4])) return false;
				// OpExtInst operands start at word 5, after the result type, result, set and
				// instruction number.
				for (int w = 5; w < def.length; w++) if (!derived(def[w], fn)) return false;
				return true;
			}
			// Other value instructions are derived when all their id operands are.
			if (!valueOp(op)) return false;
			int[] words = SpirvModule.idWords(def);
			if (words == null) return false;
			// Word 1 is the result type, not a value, so it is not traced.
			for (int w : words) if (w != 1 && !derived(def[w], fn)) return false;
			return true;
		}

		private static boolean isConstant(int op) {
			return op == Op.OpConstant || op == Op.OpConstantComposite || op == Op.OpConstantTrue
					|| op == Op.OpConstantFalse || op == Op.OpConstantNull;
		}

		private static boolean valueOp(int op) {
			return SpirvModule.PURE_OPS.contains(op)
					|| op == Op.OpCompositeConstruct || op == Op.OpCompositeExtract || op == Op.OpCompositeInsert
					|| op == Op.OpVectorShuffle || op == Op.OpCopyObject
					|| op == Op.OpTranspose || op == Op.OpSelect;
		}

		/** Where a loaded pointer leads: a uniform block member at constant indices, or a private or local variable holding a derived value. */
		private boolean pointerDerived(int ptr, SpirvFunction fn, int[] load) {
			int[] def = vs.defs.get(ptr);
			if (def == null) return false;
			int op = opcode(def);
			if (op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain) {
				if (!vs.isUniformBlockVar(def[3])) return false;
				// Constant indices only.
				for (int w = 4; w < def.length; w++) {
					int[] index = vs.defs.get(def[w]);
					// Indices must be plain OpConstant. Any other definition, spec constants
					// included, is refused.
					if (index == null || opcode(index) != Op.OpConstant) return false;
				}
				return true;
			}
			if (op != Op.OpVariable) return false;
			// Storage classes other than Private and Function give null, which storedDerived
			// rejects.
			Stored stored = def[3] == Storage.Private ? privateValue(ptr)
					: def[3] == Storage.Function ? localValue(ptr, fn, load) : null;
			return storedDerived(stored);
		}

		/** The value of a global private variable without initializer, written by one straight-line store, or null. */
		private Stored privateValue(int var) {
			int[] def = vs.defs.get(var);
			// An OpVariable has four words (opcode, type, result, storage class). A fifth word is
			// the initializer, which would make the variable's value come from somewhere other
			// than its one store.
			if (def.length > 4 || !vs.isGlobal(def)) return null;
			List<int[]> stores = vs.ix.storesTo(var);
			if (stores.size() != 1) return null;                  // not written exactly once
			int[] store = stores.getFirst();
			// Besides the store, only the entry point and loads may use it.
			for (int[] use : vs.ix.uses(var)) {
				int op = opcode(use);
				if (use == store || op == Op.OpEntryPoint || op == Op.OpLoad && use[3] == var) continue;
				return null;
			}
			SpirvFunction fn = vs.ix.owner(store);
			// Straight-line, like an output.
			return straightLine(vs, fn, store) ? new Stored(store[2], fn) : null;
		}

		boolean storedDerived(Stored stored) {
			if (stored == null || !derived(stored.value(), stored.fn())) return false;
			return stored.cond() < 0
					|| derived(stored.cond(), stored.fn()) && derived(stored.other(), stored.fn());
		}

		/**
		 * A function-local variable lowers to the value the variable holds at the
		 * read. Two shapes are followed: one store that executes before the read on
		 * every path, and two branch-local stores joined at the selection's merge,
		 * fused into the select the copier understands.
		 */
		Stored localValue(int var, SpirvFunction fn, int[] at) {
			int[] def = vs.defs.get(var);
			if (def == null || vs.ix.owner(def) != fn || def.length > 4) return null;
			List<int[]> stores = vs.ix.storesTo(var);
			// Besides its stores, only loads and calls to pure functions may use it.
			for (int[] use : vs.ix.uses(var)) {
				int op = opcode(use);
				// int[] has identity equality, so contains finds only the very store instructions
				// storesTo returned.
				if (stores.contains(use)
						|| op == Op.OpLoad && use[3] == var
						|| op == Op.OpFunctionCall && pure(use[3])) continue;
				return null;
			}
			int atBlock = vs.ix.blockOf(at);
			if (stores.size() == 1) {
				int[] store = stores.getFirst();
				int storeBlock = vs.ix.blockOf(store);
				// On a cycle there is no reaching of the read by the store: iteration
				// N's read may observe iteration N-1's write.
				if (vs.ix.owner(store) != fn || onCycle(fn, storeBlock)) return null;
				// Within one block, order is the instruction position. Across blocks, the store's
				// block must dominate the read's.
				boolean before = storeBlock == atBlock
						? vs.ix.position(store) < vs.ix.position(at) : dominates(fn, storeBlock, atBlock);
				return before ? new Stored(store[2], fn) : null;
			}
			if (stores.size() != 2) return null;
			int armA = vs.ix.blockOf(stores.get(0)), armB = vs.ix.blockOf(stores.get(1));
			for (int header : fn.labels()) {
				int[][] sel = selectionHeaderOf(fn, header);
				if (sel == null) continue;
				int merge = sel[0][1];
				int[] branch = sel[1];
				int yes = branch[2], no = branch[3];
				// The two stores must sit exactly in the two arm blocks, in either order.
				boolean aYes = armA == yes && armB == no, aNo = armA == no && armB == yes;
				if (!aYes && !aNo) continue;
				// Both arms must branch straight to the merge, and the merge must
				// come before the read.
				if (branchTarget(fn, yes) != merge || branchTarget(fn, no) != merge) return null;
				// Because the merge comes before the read, both arms' stores have run when the
				// read happens.
				if (onCycle(fn, merge) || merge != atBlock && !dominates(fn, merge, atBlock)) return null;
				// Before SPIR-V 1.4 only scalar values are turned into a select.
				if (vs.m.version < SpirvModule.VERSION_1_4
						&& !scalar(vs, SpirvModule.resultType(vs.defs.get(stores.get(0)[2])))) return null;
				int[] yesStore = aYes ? stores.get(0) : stores.get(1);
				int[] noStore = aYes ? stores.get(1) : stores.get(0);
				// Word 1 of OpBranchConditional is the condition and words 2 and 3 are the true
				// and false labels, so value holds the true arm's store and other holds the false
				// arm's.
				return new Stored(yesStore[2], fn, branch[1], noStore[2]);
			}
			return null;
		}

		private static boolean scalar(Mod mod, int type) {
			int[] def = mod.defs.get(type);
			return def != null && (opcode(def) == Op.OpTypeFloat || opcode(def) == Op.OpTypeInt || opcode(def) == Op.OpTypeBool);
		}

		private boolean callDerived(int[] call, SpirvFunction fn) {
			if (!pure(call[3])) return false;
			// A variable argument must be function-local and hold a derived value at
			// the call; any other argument must be derived itself.
			for (int w = 4; w < call.length; w++) {
				int arg = call[w];
				int[] def = vs.defs.get(arg);
				if (def != null && opcode(def) == Op.OpVariable) {
					// Only function-local variables can be followed to a stored value. Any other
					// pointer argument is refused.
					if (def[3] != Storage.Function) return false;
					if (!storedDerived(localValue(arg, fn, call))) return false;
					continue;
				}
				if (!derived(arg, fn)) return false;
			}
			return true;
		}

		/** No observable side effect, no reads but those the arguments bring: a pure function. Unknown ids are not. */
		boolean pure(int fnId) {
			Boolean memo = pureMemo.get(fnId);
			if (memo != null) return memo;
			// Seeded with false before the body is examined, so a recursive or mutually recursive
			// call made during pureBody sees the function as impure.
			pureMemo.put(fnId, false);                      // recursion is not pure
			SpirvFunction fn = vs.ix.functions.get(fnId);
			boolean result = fn != null && pureBody(fn);
			pureMemo.put(fnId, result);
			return result;
		}

		private boolean pureBody(SpirvFunction fn) {
			// Pointers the function owns — its parameters and variables — are
			// writable freely: nothing outside can see them.
			Set<Integer> own = new HashSet<>();
			for (int[] insn : fn.body) {
				int op = opcode(insn);
				// Parameters and variables are gathered in a first pass, so ownership does not
				// depend on where they appear in the body.
				if (op == Op.OpFunctionParameter || op == Op.OpVariable) own.add(insn[2]);
			}

			for (int[] insn : fn.body) {
				int op = opcode(insn);
				switch (op) {
					case Op.OpLine, Op.OpFunction, Op.OpFunctionParameter, Op.OpFunctionEnd,
					     Op.OpPhi, Op.OpLoopMerge, Op.OpSelectionMerge, Op.OpLabel,
					     Op.OpBranch, Op.OpBranchConditional, Op.OpReturn, Op.OpReturnValue, Op.OpNoLine -> {
					}
					case Op.OpFunctionCall    -> {
						if (!pure(insn[3])) return false;
						// Pointers cross the boundary copy-in copy-out (see copyCall):
						// handing out a pointer to anything but the function's own
						// variables would let the callee's writes through it go unseen.
						for (int w = 4; w < insn.length; w++) {
							int[] def = vs.defs.get(insn[w]);
							// A parameter counts as a pointer only when its type is OpTypePointer.
							// Variables and access chains are always pointers.
							boolean pointer = def != null && (opcode(def) == Op.OpVariable || opcode(def) == Op.OpAccessChain
									|| opcode(def) == Op.OpInBoundsAccessChain
									|| opcode(def) == Op.OpFunctionParameter && isPointerType(vs, def[1]));
							if (pointer && !own.contains(insn[w])) return false;
						}
					}
					case Op.OpVariable  -> {
						// Only function-local variables.
						if (insn[3] != Storage.Function) return false;
					}
					case Op.OpLoad      -> {
						// Loads only from own storage, uniform blocks, or private
						// variables holding a derived value.
						if (!ownOrUniform(insn[3], own) && !derivedPrivate(insn[3])) return false;
					}
					case Op.OpStore     -> {
						// Stores only into the function's own variables.
						if (!ownLocal(insn[1], own, fn)) return false;
					}
					case Op.OpAccessChain,
					     Op.OpInBoundsAccessChain -> {
						// Chains into own storage or into a uniform block.
						if (!own.contains(insn[3]) && !vs.isUniformBlockVar(insn[3])) return false;
						// The chain's result joins the own set, so later loads through it pass the
						// ownership check. Stores are checked separately by ownLocal.
						own.add(insn[2]);
					}
					default             -> {
						if (op == Op.OpExtInst) {
							if (insn[3] != vs.glslStd) return false;   // only GLSL.std.450
							if (INTERPOLATE.contains(insn[4])) return false;
						} else if (!valueOp(op)) return false;  // not a plain value instruction
					}
				}
				// An instruction whose id operands are unknown cannot be checked or copied, so it
				// makes the function impure.
				if (SpirvModule.idWords(insn) == null && op != Op.OpLine && op != Op.OpNoLine) return false;
			}
			return true;
		}

		/** A global private variable holding a derived value. */
		private boolean derivedPrivate(int ptr) {
			int[] def = vs.defs.get(ptr);
			return def != null && opcode(def) == Op.OpVariable
					&& def[3] == Storage.Private && vs.isGlobal(def)
					&& storedDerived(privateValue(ptr));
		}

		/** Own storage, or a chain into a uniform block. */
		private boolean ownOrUniform(int ptr, Set<Integer> own) {
			if (own.contains(ptr)) return true;
			int[] def = vs.defs.get(ptr);
			return def != null && (opcode(def) == Op.OpAccessChain || opcode(def) == Op.OpInBoundsAccessChain)
					&& vs.isUniformBlockVar(def[3]);
		}

		/** Writable storage follows its chain to a function-local variable. */
		private boolean ownLocal(int ptr, Set<Integer> own, SpirvFunction fn) {
			int[] def = vs.defs.get(ptr);
			if (def == null || vs.ix.owner(def) != fn) return false;
			if (opcode(def) == Op.OpVariable) return true;
			if (opcode(def) != Op.OpAccessChain && opcode(def) != Op.OpInBoundsAccessChain) return false;
			// A store is accepted only when the chain of access chains ends at an OpVariable of
			// this function; a parameter at the base fails.
			return ownLocal(def[3], own, fn);
		}

		private static boolean isPointerType(Mod mod, int type) {
			int[] def = mod.defs.get(type);
			return def != null && opcode(def) == Op.OpTypePointer;
		}

		/**
		 * Turns the given interface variables into private ones, drops their link
		 * decorations and, before SPIR-V 1.4, their interface listing, and splices in
		 * the copier's globals, decorations, entry code and helper functions. The
		 * module is rewritten in place.
		 */
		private SpirvModule demote(Mod mod, List<Integer> vars, List<int[]> newGlobals,
								   List<int[]> newDecorations, Copier copier,
								   List<int[]> entryVars, List<int[]> newFunctions) throws Refused {
			SpirvModule m = mod.m;
			Map<String, Integer> typeReplacements = new HashMap<>();

			List<int[]> globals = new ArrayList<>(newGlobals);
			TypeIndex types = copier != null ? copier.fsTypes : new TypeIndex(mod);
			Set<Integer> demoted = new HashSet<>(vars);

			// The variable becomes a private of the same pointee. Access chains into
			// it are typed by the result, so they travel through the replacement table.
			Map<Integer, Integer> chainTypes = new HashMap<>();
			List<int[]> moved = new ArrayList<>();
			for (int var : vars) {
				int[] def = mod.defs.get(var);
				int[] ptr = mod.defs.get(def[1]);
				// Reuses the fragment or vertex module's existing Private pointer to the same
				// pointee, or adds one to globals.
				int privatePtr = types.pointer(Storage.Private, ptr[3], globals, m);
				moved.add(SpirvModule.make(Op.OpVariable, privatePtr, var, Storage.Private));
			}
			for (int[] insn : m.insns) {
				int op = opcode(insn);
				if ((op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain) && demoted.contains(insn[3])) {
					int[] ptr = mod.defs.get(insn[1]);
					// A chain into a demoted variable must now produce a Private pointer with the
					// same pointee.
					chainTypes.put(insn[1], types.pointer(Storage.Private, ptr[3], globals, m));
				}
			}

			// From SPIR-V 1.4 the interface lists every global the entry uses, so demoted
			// variables stay listed as privates. Before that only inputs and outputs may appear.
			boolean listPrivate = m.version >= SpirvModule.VERSION_1_4;
			int firstFunction = -1;
			for (int i = 0; i < m.insns.size(); i++) {
				if (opcode(m.insns.get(i)) == Op.OpFunction) {
					firstFunction = i;
					break;
				}
			}
			if (firstFunction < 0) throw new Refused("module without functions");

			// The last annotation before the first function; new decorations go
			// right after it.
			int lastDecoration = -1;
			// Only annotations before the first function count. With no new decorations, a module
			// without any is still accepted.
			for (int i = 0; i < firstFunction; i++) {
				int op = opcode(m.insns.get(i));
				if (op == Op.OpDecorate || op == Op.OpMemberDecorate || op == Op.OpDecorateId
						|| op == Op.OpGroupDecorate || op == Op.OpGroupMemberDecorate || op == Op.OpDecorateString)
					lastDecoration = i;
			}
			if (lastDecoration < 0 && !newDecorations.isEmpty()) throw new Refused("no decoration section");

			List<int[]> out = new ArrayList<>(m.insns.size() + globals.size() + 64);
			SpirvFunction entry = mod.ix.functions.get(mod.entry);
			int entryVarsAt = -1;
			if (copier != null && entry != null) {
				int label = -1;
				// The standard requires function-local OpVariables to be the first instructions of
				// the first block, so entry variables and code go after the leading variables of
				// the entry's first OpLabel.
				for (int i = entry.start; i < m.insns.size() && label < 0; i++)
					if (opcode(m.insns.get(i)) == Op.OpLabel) label = i;
				if (label >= 0) {
					entryVarsAt = label + 1;
					for (int k = label + 1; k < m.insns.size(); k++) {
						int op = opcode(m.insns.get(k));
						if (op == Op.OpVariable) entryVarsAt = k + 1;
						else if (op != Op.OpLine && op != Op.OpNoLine) break;
					}
				}
			}

			boolean entryCodePlaced = false;
			for (int i = 0; i < m.insns.size(); i++) {
				int[] insn = m.insns.get(i);
				int op = opcode(insn);

				// New globals and the moved variables go right before the first function, after
				// every existing type and constant they may refer to.
				if (i == firstFunction) {
					out.addAll(globals);
					out.addAll(moved);
				}

				// The demoted variables' declarations and link decorations go.
				if (op == Op.OpVariable && demoted.contains(insn[2]) && mod.isGlobal(insn)) continue;
				if (op == Op.OpDecorate && demoted.contains(insn[1]) && LINK_DECORATIONS.contains(insn[2]))
					continue;

				// Compared by identity: only the entry point chosen for this stage is rewritten.
				List<Integer> unlisted = op == Op.OpEntryPoint && insn == mod.entryPoint && listPrivate && copier != null
						? copier.unlisted(insn) : List.of();
				if (op == Op.OpEntryPoint && insn == mod.entryPoint && !listPrivate)
					// Before SPIR-V 1.4 the interface lists only inputs and outputs,
					// so the demoted variables leave it.
					out.add(withoutInterface(insn, demoted));
				else if (!unlisted.isEmpty()) {
					int[] longer = Arrays.copyOf(insn, insn.length + unlisted.size());
					for (int k = 0; k < unlisted.size(); k++) longer[insn.length + k] = unlisted.get(k);
					// The first word packs the word count into the high 16 bits and the opcode
					// into the low ones. Appending two ids to a six-word entry point gives 8 << 16
					// | OpEntryPoint.
					longer[0] = longer.length << 16 | Op.OpEntryPoint;
					out.add(longer);
				} else if ((op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain)
						&& chainTypes.containsKey(insn[1]) && demoted.contains(insn[3])) {
					int[] copy = insn.clone();
					copy[1] = chainTypes.get(insn[1]);
					out.add(copy);
				} else out.add(insn);

				if (i == lastDecoration) out.addAll(newDecorations);
				// entryVarsAt is the index after the last leading variable, so the code is placed
				// right after that instruction.
				if (i == entryVarsAt - 1 && !entryCodePlaced) {
					out.addAll(entryVars);
					out.addAll(copier.entryCode);
					entryCodePlaced = true;
				}
			}

			if (copier != null && !entryCodePlaced)
				throw new Refused("entry function has no first block");
			out.addAll(newFunctions);
			m.insns.clear();
			m.insns.addAll(out);
			return m;
		}

		private static int[] withoutInterface(int[] ep, Set<Integer> drop) {
			int nameWords = SpirvModule.stringWords(ep, 3);
			List<Integer> words = new ArrayList<>();
			// Words 1 and 2 are the execution model and the function id, followed by the name's
			// string words. Only the interface ids after the name are filtered.
			for (int w = 1; w < 3 + nameWords; w++) words.add(ep[w]);
			for (int w = 3 + nameWords; w < ep.length; w++) if (!drop.contains(ep[w])) words.add(ep[w]);
			// SpirvModule.make takes the operands as an int array.
			int[] ops = words.stream().mapToInt(Integer::intValue).toArray();
			return SpirvModule.make(Op.OpEntryPoint, ops);
		}
	}

	/** A structural fingerprint: two types are interchangeable exactly when their keys match. */
	static String typeKey(Mod mod, int id) {
		int[] def = mod.defs.get(id);
		if (def == null) return "?" + id;
		return switch (opcode(def)) {
			case Op.OpTypeVoid -> "void";
			case Op.OpTypeBool -> "bool";
			// Width, then s or u from the signedness literal, so a 32-bit signed int keys as i32s.
			case Op.OpTypeInt -> "i" + def[2] + (def[3] != 0 ? "s" : "u");
			case Op.OpTypeFloat -> "f" + def[2];
			case Op.OpTypeVector -> "v" + def[3] + "(" + typeKey(mod, def[2]) + ")";
			case Op.OpTypeMatrix -> "m" + def[3] + "(" + typeKey(mod, def[2]) + ")";
			// Includes the length constant's key and the ArrayStride, so arrays with equal
			// elements but different strides do not match.
			case Op.OpTypeArray -> "a(" + typeKey(mod, def[2]) + "," + constantKey(mod, def[3]) + ",s"
					+ mod.decoration(id, Decoration.ArrayStride) + ")";
			case Op.OpTypeStruct -> {
				// Member types, each with the layout decorations that change its
				// meaning.
				StringBuilder b = new StringBuilder("struct")
						.append(mod.decoration(id, Decoration.Block) >= 0 ? "B" : "").append('{');
				for (int w = 2; w < def.length; w++) {
					int member = w - 2;
					b.append(typeKey(mod, def[w]));
					// Member decorations carry the member index in word 2, the kind in word 3 and
					// the literal in word 4.
					for (int[] d : mod.ix.memberDecorations.getOrDefault(id, List.of())) if (d[2] == member) {
						int kind = d[3];
						if (kind == Decoration.Offset || kind == Decoration.MatrixStride
								|| kind == Decoration.ColMajor || kind == Decoration.RowMajor)
							b.append('@').append(kind).append('=').append(d.length > 4 ? d[4] : 0);
					}
					b.append(';');
				}
				yield b.append('}').toString();
			}
			case Op.OpTypePointer -> "p" + def[2] + "(" + typeKey(mod, def[3]) + ")";
			case Op.OpTypeFunction -> {
				StringBuilder b = new StringBuilder("fn(");
				for (int w = 2; w < def.length; w++) b.append(typeKey(mod, def[w])).append(';');
				yield b.append(')').toString();
			}
			default -> "?" + id;
		};
	}

	/** The structural fingerprint of a constant, built on its type's key. */
	static String constantKey(Mod mod, int id) {
		int[] def = mod.defs.get(id);
		if (def == null) return "?" + id;
		String type = typeKey(mod, def[1]);
		return switch (opcode(def)) {
			case Op.OpConstantTrue -> "t(" + type + ")";
			case Op.OpConstantFalse -> "f(" + type + ")";
			case Op.OpConstant -> "c(" + type + ")" + Arrays.toString(
					Arrays.copyOfRange(def, 3, def.length));
			case Op.OpConstantComposite -> {
				StringBuilder b = new StringBuilder("cc(").append(type).append(")[");
				for (int w = 3; w < def.length; w++) b.append(constantKey(mod, def[w])).append(',');
				yield b.append(']').toString();
			}
			case Op.OpConstantNull -> "n(" + type + ")";
			default -> "?" + id;
		};
	}

	/** Types and constants a module already has, keyed by content, so nothing is emitted twice. */
	private static final class TypeIndex {
		final Map<String, Integer> byKey = new HashMap<>();
		final Mod mod;

		TypeIndex(Mod mod) {
			this.mod = mod;
			for (int[] insn : mod.m.insns) {
				if (!mod.isGlobal(insn)) continue;

				int op = opcode(insn), id = resultId(insn);
				if (id < 0) continue;

				// These ranges rely on the standard's type opcodes, and its constant opcodes, each
				// being numbered contiguously.
				if (op >= Op.OpTypeVoid && op <= Op.OpTypeFunction)
					byKey.putIfAbsent(typeKey(mod, id), id);
				else if (op >= Op.OpConstantTrue && op <= Op.OpConstantNull)
					byKey.putIfAbsent(constantKey(mod, id), id);
			}
		}

		int pointer(int sc, int pointee, List<int[]> globals, SpirvModule m) {
			// Built in the same format typeKey gives OpTypePointer, so existing pointers indexed
			// above are found here.
			String key = "p" + sc + "(" + typeKey(mod, pointee) + ")";
			Integer id = byKey.get(key);
			if (id != null) return id;

			id = m.newId();
			globals.add(SpirvModule.make(Op.OpTypePointer, id, sc, pointee));
			byKey.put(key, id);
			return id;
		}
	}

	/** Copies the traced value cones from the vertex module into the fragment module. */
	private static final class Copier {
		final Mod vs, fs;
		final TypeIndex fsTypes;

		/** {@code vertexGlobalId → fragmentGlobalId}. */
		final Map<Integer, Integer> globalMap = new HashMap<>();
		/** {@code functionId:vertexValueId → fragmentValueId}: a value may be live in several functions. */
		final Map<String, Integer> valueMap = new HashMap<>();

		final List<int[]> newGlobals = new ArrayList<>();
		final List<int[]> newDecorations = new ArrayList<>();
		/** Copied helper functions, emitted whole after the existing ones. */
		final List<int[]> newFunctions = new ArrayList<>();
		/** Per-call local variables, emitted right after the entry function's own. */
		final List<int[]> entryVars = new ArrayList<>();
		/** The copied code, emitted as the first instructions of the fragment entry function. */
		final List<int[]> entryCode = new ArrayList<>();
		/** Private variables the copy adds, which the interface list must name. */
		final List<Integer> extraInterface = new ArrayList<>();
		/** Existing fragment globals the copied code reads. */
		final Set<Integer> usedExistingGlobals = new LinkedHashSet<>();
		final Run run;

		/** The variables the entry-point list must additionally name for the rewritten module to validate. */
		List<Integer> unlisted(int[] entryPoint) {
			Set<Integer> listed = new HashSet<>();
			for (int w = 3 + SpirvModule.stringWords(entryPoint, 3); w < entryPoint.length; w++) listed.add(entryPoint[w]);

			List<Integer> out = new ArrayList<>();
			for (int v : extraInterface) if (!listed.contains(v) && !out.contains(v)) out.add(v);
			for (int v : usedExistingGlobals) if (!listed.contains(v) && !out.contains(v)) out.add(v);
			return out;
		}

		/** Every fragment global the copied code adds or reads. */
		Set<Integer> touchedGlobals() {
			Set<Integer> out = new HashSet<>(extraInterface);
			out.addAll(usedExistingGlobals);
			return out;
		}

		Copier(Run run) {
			this.run = run;
			this.vs = run.vs;
			this.fs = run.fs;
			this.fsTypes = new TypeIndex(fs);
		}

		int fresh() {
			return fs.m.newId();
		}

		/** Maps one vertex global into the fragment stage, recursively, reusing what the fragment module already has. */
		int global(int id) throws Refused {
			Integer known = globalMap.get(id);
			if (known != null) return known;

			int[] def = vs.defs.get(id);
			if (def == null) throw new Refused("undefined id " + id);
			int op = opcode(def), res;
			if (op >= Op.OpTypeVoid && op <= Op.OpTypeFunction) res = type(id);
			else if (op >= Op.OpConstantTrue && op <= Op.OpConstantNull) res = constant(id);
			else if (op == Op.OpExtInstImport) res = extImport(SpirvModule.string(def, 2));
			else if (op == Op.OpVariable && vs.isUniformBlockVar(id)) res = uniformBlock(id);
			else if (op == Op.OpVariable && def[3] == Storage.Private) res = privateCopy(id);
			else if (op == Op.OpFunction) res = function(id);
			else throw new Refused("cannot carry global " + id + " (opcode " + op + ")");

			globalMap.put(id, res);
			return res;
		}

		private int type(int id) throws Refused {
			String key = typeKey(vs, id);
			Integer found = fsTypes.byKey.get(key);
			if (found != null) return found;

			int[] def = vs.defs.get(id);
			int op = opcode(def), res;
			switch (op) {
				case Op.OpTypeVoid, Op.OpTypeBool, Op.OpTypeInt, Op.OpTypeFloat -> {
					int[] copy = def.clone();
					res = fresh();
					copy[1] = res;
					// Each case maps its components first, so newGlobals lists every definition
					// before its users.
					newGlobals.add(copy);
				}
				case Op.OpTypeVector, Op.OpTypeMatrix -> {
					int component = global(def[2]);
					res = fresh();
					newGlobals.add(SpirvModule.make(op, res, component, def[3]));
				}
				case Op.OpTypePointer -> {
					int pointee = global(def[3]);
					res = fresh();
					newGlobals.add(SpirvModule.make(op, res, def[2], pointee));
				}
				case Op.OpTypeFunction -> {
					int[] ops = new int[def.length - 1];
					// ops[0] is the new result and ops[1] the return type. The parameter types
					// follow, all mapped.
					for (int w = 2; w < def.length; w++) ops[w - 1] = global(def[w]);
					res = fresh();
					ops[0] = res;
					newGlobals.add(SpirvModule.make(op, ops));
				}
				default ->
						throw new Refused("type not present in the fragment stage: " + key);    // other types must already exist there
			}
			fsTypes.byKey.put(key, res);
			return res;
		}

		private int constant(int id) throws Refused {
			String key = constantKey(vs, id);
			Integer found = fsTypes.byKey.get(key);
			if (found != null) return found;

			int[] def = vs.defs.get(id);
			int[] copy = def.clone();
			// Word 1 is the type and word 2 the result. A composite's constituents from word 3 are
			// mapped as well.
			copy[1] = global(def[1]);
			if (opcode(def) == Op.OpConstantComposite)
				for (int w = 3; w < def.length; w++) copy[w] = global(def[w]);
			int res = fresh();
			copy[2] = res;
			newGlobals.add(copy);
			fsTypes.byKey.put(key, res);
			return res;
		}

		private int extImport(String name) throws Refused {
			for (int[] insn : fs.m.insns) if (opcode(insn) == Op.OpExtInstImport && SpirvModule.string(insn, 2).equals(name))
				return insn[1];
			throw new Refused("fragment stage lacks the " + name + " instructions");
		}

		/** A private variable the traced value reads becomes a fresh private here, written once at the start of the entry function. */
		private int privateCopy(int id) throws Refused {
			int[] def = vs.defs.get(id);
			int[] ptr = vs.defs.get(def[1]);
			int pointer = fsTypes.pointer(Storage.Private, global(ptr[3]), newGlobals, fs.m);
			int var = fresh();
			newGlobals.add(SpirvModule.make(Op.OpVariable, pointer, var, Storage.Private));
			extraInterface.add(var);
			// Mapped before its value is copied.
			globalMap.put(id, var);
			int value = copyStored(run.privateValue(id));
			entryCode.add(SpirvModule.make(Op.OpStore, var, value));
			return var;
		}

		/** The fragment stage's uniform block at the same set and binding, which must have the same layout. */
		private int uniformBlock(int id) throws Refused {
			int set = vs.decoration(id, Decoration.DescriptorSet);
			int binding = vs.decoration(id, Decoration.Binding);
			String layout = typeKey(vs, vs.defs.get(id)[1]);
			for (int[] insn : fs.m.insns) {
				if (opcode(insn) != Op.OpVariable || insn[3] != Storage.Uniform || !fs.isGlobal(insn)) continue;
				int y = insn[2];
				// Blocks are matched by set and binding. A match with a different layout refuses
				// the whole pair.
				if (fs.decoration(y, Decoration.DescriptorSet) != set
						|| fs.decoration(y, Decoration.Binding) != binding) continue;
				// The same layout makes the copied accesses read the same bytes.
				if (!typeKey(fs, insn[1]).equals(layout))
					throw new Refused("uniform block layouts differ between stages");
				// From SPIR-V 1.4 an existing block must also be on the interface list, which
				// unlisted supplies.
				usedExistingGlobals.add(y);   // the declaration is there, but not necessarily the listing
				return y;
			}
			throw new Refused("fragment stage has no uniform block at set " + set + ", binding " + binding);
		}

		/** Copies a value and everything it depends on into the fragment entry code. */
		int copyValue(int id, SpirvFunction fn) throws Refused {
			String key = fn.id + ":" + id;
			Integer known = valueMap.get(key);
			if (known != null) return known;

			int[] def = vs.defs.get(id);
			int op = opcode(def), res;
			if (op >= Op.OpConstantTrue && op <= Op.OpConstantNull) res = global(id);
			else if (op == Op.OpLoad) res = copyLoad(def, fn);
			else if (op == Op.OpFunctionCall) res = copyCall(def, fn);
			else {
				int[] words = SpirvModule.idWords(def);
				if (words == null) throw new Refused("cannot copy opcode " + op);

				int[] copy = def.clone();
				// Word 1 is a type and always global. Other operands are mapped if global and
				// copied otherwise.
				for (int w : words) copy[w] = w == 1 ? global(def[1]) : operand(def[w], fn);
				res = fresh();
				copy[2] = res;
				entryCode.add(copy);
				copyDecorations(id, res);
			}
			valueMap.put(key, res);
			return res;
		}

		/** Globals are mapped, everything else is copied. */
		private int operand(int id, SpirvFunction fn) throws Refused {
			int[] def = vs.defs.get(id);
			if (def != null && vs.isGlobal(def)) return global(id);
			return copyValue(id, fn);
		}

		/** A uniform load is copied with its access chain; a variable load becomes the value stored into the variable. */
		private int copyLoad(int[] load, SpirvFunction fn) throws Refused {
			int[] ptr = vs.defs.get(load[3]);
			int op = opcode(ptr);
			if (op == Op.OpAccessChain || op == Op.OpInBoundsAccessChain) {
				// The block and the constant indices map over: the chain is an exact copy.
				int[] chain = new int[ptr.length];
				chain[0] = ptr[0];
				chain[1] = global(ptr[1]);
				int chainId = fresh();
				chain[2] = chainId;
				chain[3] = global(ptr[3]);
				for (int w = 4; w < ptr.length; w++) chain[w] = global(ptr[w]);
				entryCode.add(chain);

				int result = fresh();
				entryCode.add(SpirvModule.make(Op.OpLoad, global(load[1]), result, chainId));
				copyDecorations(load[2], result);
				return result;
			}
			// The value stored into the variable is copied, not the load, so the copy needs no
			// variable of its own.
			return copyStored(ptr[3] == Storage.Private ? run.privateValue(load[3]) : run.localValue(load[3], fn, load));
		}

		/** Copies a call to a pure helper; variable arguments get fresh locals holding their values at the call. */
		private int copyCall(int[] call, SpirvFunction fn) throws Refused {
			int callee = global(call[3]);
			int[] copy = new int[call.length];
			copy[0] = call[0];
			copy[1] = global(call[1]);
			copy[3] = callee;
			for (int w = 4; w < call.length; w++) {
				int arg = call[w];
				int[] def = vs.defs.get(arg);
				if (def != null && opcode(def) == Op.OpVariable) {
					// Copy-in: a fresh local holding the value the argument's
					// variable carries at the call.
					int value = copyStored(run.localValue(arg, fn, call));
					int var = fresh();
					// def[1] is the variable's pointer type, which is mapped into the fragment
					// module.
					entryVars.add(SpirvModule.make(Op.OpVariable, global(def[1]), var, Storage.Function));
					entryCode.add(SpirvModule.make(Op.OpStore, var, value));
					copy[w] = var;
				} else copy[w] = operand(arg, fn);
			}
			int result = fresh();
			copy[2] = result;
			entryCode.add(copy);
			return result;
		}

		/** Copies the helper with its own ids, recursively (a helper may use helpers). */
		private int function(int id) throws Refused {
			SpirvFunction fn = vs.ix.functions.get(id);
			if (fn == null) throw new Refused("no function " + id);

			Map<Integer, Integer> local = new HashMap<>();
			for (int[] insn : fn.body) {
				int result = resultId(insn);
				if (result >= 0) local.put(result, fresh());
			}
			// Mapped first, so references to the function resolve while it is copied.
			globalMap.put(id, local.get(id));

			List<int[]> copied = new ArrayList<>(fn.body.size());
			for (int[] insn : fn.body) {
				int op = opcode(insn);
				// Debug line instructions are left out of the copy.
				if (op == Op.OpLine || op == Op.OpNoLine) continue;

				int[] words = SpirvModule.idWords(insn);
				if (words == null) throw new Refused("cannot copy opcode " + op + " in a function");

				int[] copy = insn.clone();
				int resultWord = resultWord(op);
				if (resultWord > 0) copy[resultWord] = local.get(insn[resultWord]);
				for (int w : words) {
					Integer mapped = local.get(insn[w]);
					// Ids not defined inside the helper are globals and are carried over.
					copy[w] = mapped != null ? mapped : global(insn[w]);
				}
				copied.add(copy);
				if (resultWord > 0) copyDecorations(insn[resultWord], copy[resultWord]);
			}
			newFunctions.addAll(copied);
			return local.get(id);
		}

		/** Carries RelaxedPrecision and NoContraction over to a copied value. */
		private void copyDecorations(int from, int to) {
			for (int[] d : vs.ix.decorationsOf(from)) {
				if (d[2] != Decoration.RelaxedPrecision && d[2] != Decoration.NoContraction)
					continue;
				newDecorations.add(SpirvModule.make(Op.OpDecorate, to, d[2]));
			}
		}

		/** The stored value, or a select between the two arms' values on the branch condition. */
		int copyStored(Stored stored) throws Refused {
			if (stored == null) throw new Refused("a value the analysis accepted is gone");

			int value = copyValue(stored.value(), stored.fn());
			if (stored.cond() < 0) return value;
			// All four ids are in the key, so two stores fused from the same branch share one
			// select.
			String key = "select:" + stored.fn().id + ":" + stored.cond() + ":"
					+ stored.value() + ":" + stored.other();
			Integer known = valueMap.get(key);
			if (known != null) return known;
			int cond = copyValue(stored.cond(), stored.fn());
			int other = copyValue(stored.other(), stored.fn());
			int type = global(SpirvModule.resultType(vs.defs.get(stored.value())));
			int result = fresh();
			entryCode.add(SpirvModule.make(Op.OpSelect, type, result, cond, value, other));
			valueMap.put(key, result);
			return result;
		}
	}
}

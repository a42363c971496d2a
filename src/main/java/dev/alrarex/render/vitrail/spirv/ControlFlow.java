package dev.alrarex.render.vitrail.spirv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Control-flow graph with dominators for one function.
 */
final class ControlFlow {
  private final int entry;
  private final boolean regular;
  // label → successor labels. A key is present once the block's branch or return was seen;
  // an empty value is a return.
  private final Map<Integer, Set<Integer>> successors = new HashMap<>();
  private final Set<Integer> exits = new LinkedHashSet<>();
  private Map<Integer, Set<Integer>> closures;
  private Map<Integer, Integer> postorder;
  private Map<Integer, Integer> immediate;

  /**
   * The fields are fixed once the constructor finishes, which is why the closure and dominator
   * caches are never invalidated.
   */
  ControlFlow(SpirvFunction function) {
    entry = function.entryBlock;
    // OpSwitch, OpKill, OpUnreachable and OpTerminateInvocation make the function irregular.
    boolean plain = true;
    for (int[] insn : function.body) {
      int op = SpirvModule.opcode(insn);
      if (op == 251
          || op == 252
          || op == 255
          || op == 4416) plain = false;
    }
    regular = plain;
    for (SpirvFunction.Block block : function.blocks) {
      for (int[] insn : block.insns) {
        // The length checks tolerate truncated instructions. The block still counts as terminated,
        // with fewer or no successors.
        int n = insn.length;
        switch (SpirvModule.opcode(insn)) {
          // OpBranch
          case 249 -> {
            var next = terminate(block.label); if (n >= 2) next.add(insn[1]); }
          // OpBranchConditional
          case 250 -> {
            // Word 1 is the condition; both labels go into a set, so equal targets collapse to one
            // successor.
            var next = terminate(block.label); if (n >= 4) { next.add(insn[2]); next.add(insn[3]); }}
          // OpSwitch: default label, then literal/label pairs
          case 251 -> {
            // The selector is word 1 and the default is word 2. Labels are read from words 4, 6,
            // …, so each case literal is taken as one word.
            var next = terminate(block.label); if (n >= 3) next.add(insn[2]); for (int word = 4; word < n; word += 2) next.add(insn[word]); }
          // OpReturn, OpReturnValue
          case 253, 254 ->
            { terminate(block.label); exits.add(block.label); }
          default -> { }
        }
      }
    }
  }

  private Set<Integer> terminate(int label) {
    // A second terminator in the same block adds to the existing successor set instead of
    // replacing it.
    return successors.computeIfAbsent(label, k -> new LinkedHashSet<>());
  }

  int entry() { return entry; }

  /** Whether the function has no switch, kill, unreachable or terminate-invocation instruction. */
  boolean regular() { return regular; }

  /** Whether {@code label}'s terminator has been seen. */
  boolean terminated(int label) { return successors.containsKey(label); }

  /** Blocks that end in a return. */
  Set<Integer> exits() { return exits; }

  /**
   * Labels with no recorded terminator report no successors.
   */
  Set<Integer> successors(int label) { return successors.getOrDefault(label, Set.of()); }

  /** Whether {@code to} is reachable from {@code from}. */
  boolean reaches(int from, int to) { return from == to || closure(from).contains(to); }

  /**
   * Whether control can come back to {@code label}, i.e. it lies on a loop.
   */
  boolean onCycle(int label) {
    // The search starts at the successors because reaches(label, label) is always true.
    for (int successor : successors(label)) if (reaches(successor, label)) return true;
    return false;
  }

  private Set<Integer> closure(int from) {
    // Each closure includes its start label and is cached per start label.
    if (closures == null) closures = new HashMap<>();
    var known = closures.get(from);
    if (known != null) return known;
    var seen = new HashSet<Integer>();
    var queue = new ArrayDeque<Integer>();
    queue.add(from);
    seen.add(from);
    while (!queue.isEmpty()) {
      int label = queue.poll();
      for (int successor : successors(label)) if (seen.add(successor)) queue.add(successor);
    }
    closures.put(from, seen);
    return seen;
  }

  /** Whether every path from entry to {@code b} passes through {@code a}. */
  boolean dominates(int a, int b) {
    // The entry dominates every label, including unreachable ones.
    if (a == b || a == entry) return true;
    if (immediate == null) computeDominators();
    if (!postorder.containsKey(b)) return true; // unreachable: vacuously dominated
    if (!postorder.containsKey(a)) return false;
    // The walk climbs the immediate-dominator chain and stops at the entry, which has no entry in
    // the map.
    for (int label = b; label != entry; ) {
      label = immediate.get(label);
      if (label == a) return true;
    }
    return false;
  }

  private void computeDominators() {
    // Iterative DFS postorder with an explicit stack, then the Cooper-Harvey-Kennedy fixpoint.
    var post = new HashMap<Integer, Integer>();
    var order = new ArrayList<Integer>();
    var seen = new HashSet<Integer>();
    var stack = new ArrayDeque<int[]>();
    var nextOf = new ArrayList<List<Integer>>();
    var nodes = new ArrayList<Integer>();
    seen.add(entry);
    nodes.add(entry);
    nextOf.add(new ArrayList<>(successors(entry)));
    // Each frame is {index into nodes, next successor cursor}. The explicit stack keeps deep
    // graphs off the call stack.
    stack.push(new int[] {0, 0});
    while (!stack.isEmpty()) {
      int[] top = stack.peek();
      var next = nextOf.get(top[0]);
      if (top[1] < next.size()) {
        int child = next.get(top[1]++);
        if (seen.add(child)) {
          nodes.add(child);
          nextOf.add(new ArrayList<>(successors(child)));
          stack.push(new int[] {nodes.size() - 1, 0});
        }
      } else {
        stack.pop();
        // Children finish first, so the entry gets the highest postorder number.
        post.put(nodes.get(top[0]), order.size());
        order.add(nodes.get(top[0]));
      }
    }
    // Predecessors come only from blocks reachable from the entry.
    var preds = new HashMap<Integer, List<Integer>>();
    for (int label : order)
      for (int successor : successors(label))
        preds.computeIfAbsent(successor, k -> new ArrayList<>()).add(label);
    int[] doms = new int[order.size()];
    Arrays.fill(doms, -1);
    int entryIndex = post.get(entry);
    doms[entryIndex] = entryIndex;
    boolean changed;
    do {
      changed = false;
      // The loop visits labels in reverse postorder, so the entry's descendants are seen after
      // their DFS parents.
      for (int index = order.size() - 1; index >= 0; index--) {
        if (index == entryIndex) continue;
        int newDom = -1;
        for (int pred : preds.getOrDefault(order.get(index), List.of())) {
          int pi = post.get(pred);
          // Predecessors without a dominator yet are skipped until a later pass.
          if (doms[pi] < 0) continue;
          newDom = newDom < 0 ? pi : intersect(doms, newDom, pi);
        }
        if (newDom >= 0 && doms[index] != newDom) {
          doms[index] = newDom;
          changed = true;
        }
      }
    } while (changed);
    var idom = new HashMap<Integer, Integer>();
    for (int index = 0; index < order.size(); index++) {
      if (index == entryIndex) continue;
      idom.put(order.get(index), order.get(doms[index]));
    }
    postorder = post;
    immediate = idom;
  }

  /**
   * Indices are postorder numbers, and a dominator always has a higher number. The smaller index
   * climbs until the two meet. Example: with doms[2]=4 and doms[3]=4, intersect(2, 3) climbs to 4.
   */
  private static int intersect(int[] doms, int a, int b) {
    while (a != b) {
      while (a < b) a = doms[a];
      while (b < a) b = doms[b];
    }
    return a;
  }
}

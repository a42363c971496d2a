/*
 * Tracks where a shader value came from as an immutable set of flags and bit masks. The seed
 * constants each mark one source, or joins two values by OR-ing every field, and the with methods
 * add one flag or semantic bit. The three predicates then classify a joined value by requiring
 * some flags and forbidding others. Env maps ids to Binding records that each carry another Env,
 * so environments can nest, and Visit pairs an id with the Env it is looked up in.
 */
package dev.alrarex.render.vitrail.spirv;

import java.util.Map;

/**
 * Where a value came from: a fragment-coordinate mask, semantic bits and source flags, joined
 * with {@link #or}.
 */
record Provenance(int fragMask, int semantics, boolean position,
    boolean otherInput, boolean sampled, boolean uniform,
    boolean constant, boolean metric, boolean matrix,
    boolean perspectiveDivide, boolean nonMonotone, boolean unknown) {
  /**
   * One bit each, so several semantics combine in the semantics mask; withSemantic ORs one in.
   */
  static final int SEM_FAR = 1;
  static final int SEM_INVERSE_PROJECTION = 1 << 1;
  static final int SEM_INVERSE_VIEW = 1 << 2;
  static final int SEM_UNSAFE_ARITHMETIC = 1 << 3;
  static final Provenance NONE = new Provenance(0, 0, false, false, false,
      false, false, false, false, false, false, false);
  /**
   * Sets all four low mask bits (15); screenStochastic rejects any value with bit 2 set, so FRAG
   * alone fails it (15 & 4 = 4) until its mask is narrowed.
   */
  static final Provenance FRAG = new Provenance(15, 0, false, false, false,
      false, false, false, false, false, false, false);
  static final Provenance POSITION = new Provenance(0, 0, true, false, false,
      false, false, false, false, false, false, false);
  static final Provenance OTHER_INPUT =
      new Provenance(0, 0, false, true, false,
      false, false, false, false, false, false, false);
  static final Provenance SAMPLED =
      new Provenance(0, 0, false, false, true,
      false, false, false, false, false, false, false);
  static final Provenance UNIFORM =
      new Provenance(0, 0, false, false, false,
      true, false, false, false, false, false, false);
  static final Provenance CONSTANT =
      new Provenance(0, 0, false, false, false,
      false, true, false, false, false, false, false);
  static final Provenance UNKNOWN =
      new Provenance(0, 0, false, false, false,
      false, false, false, false, false, false, true);

  /**
   * Acts as a set union: commutative, with NONE as identity, so a single unknown or non-monotone
   * input marks the whole result.
   */
  Provenance or(Provenance other) {
    return new Provenance(fragMask | other.fragMask, semantics | other.semantics,
        position || other.position,
        otherInput || other.otherInput,
        sampled || other.sampled,
        uniform || other.uniform,
        constant || other.constant,
        metric || other.metric,
        matrix || other.matrix,
        perspectiveDivide || other.perspectiveDivide,
        nonMonotone || other.nonMonotone,
        unknown || other.unknown);
  }

  Provenance withMetric() {
    return new Provenance(fragMask, semantics, position,
        otherInput, sampled, uniform, constant, true,
        matrix, perspectiveDivide, nonMonotone, unknown);
  }

  Provenance withNonMonotone() {
    return new Provenance(fragMask, semantics, position,
        otherInput, sampled, uniform, constant, metric,
        matrix, perspectiveDivide, true, unknown);
  }

  Provenance withMatrix() {
    return new Provenance(fragMask, semantics, position,
        otherInput, sampled, uniform, constant, metric,
        true, perspectiveDivide, nonMonotone, unknown);
  }

  Provenance withPerspectiveDivide() {
    return new Provenance(fragMask, semantics, position,
        otherInput, sampled, uniform, constant, metric,
        matrix, true, nonMonotone, unknown);
  }

  /**
   * Replaces the mask instead of OR-ing it, so bits can be cleared; FRAG.withFragMask(3) keeps
   * only bits 0 and 1.
   */
  Provenance withFragMask(int mask) {
    return new Provenance(mask, semantics, position,
        otherInput, sampled, uniform,
        constant, metric, matrix,
        perspectiveDivide, nonMonotone, unknown);
  }

  Provenance withFar() {
    return withSemantic(SEM_FAR);
  }

  Provenance withInverseProjection() {
    return withSemantic(SEM_INVERSE_PROJECTION);
  }

  Provenance withInverseView() {
    return withSemantic(SEM_INVERSE_VIEW);
  }

  Provenance withUnsafeArithmetic() {
    return withSemantic(SEM_UNSAFE_ARITHMETIC);
  }

  private Provenance withSemantic(int semantic) {
    return new Provenance(fragMask, semantics | semantic,
        position, otherInput, sampled, uniform,
        constant, metric, matrix,
        perspectiveDivide, nonMonotone, unknown);
  }

  /**
   * Needs mask bit 0 or 1 but not bit 2 plus a non-monotone step; uniform and constant sources may
   * be mixed in. Mask 3 passes, mask 7 fails.
   */
  boolean screenStochastic() {
    return (fragMask & 3) != 0 && nonMonotone && !position
        && !otherInput && !sampled && (fragMask & 4) == 0 && !unknown;
  }

  // Either a far-marked distance from the vertex position, or one reconstructed from the
  // fragment coordinates through a matrix and perspective divide with far, inverse-projection
  // and inverse-view semantics.
  boolean distanceCoverage() {
    // The vertex path allows no fragment bits, so mixing position with fragment coordinates fails
    // it.
    boolean vertexDistance = position && fragMask == 0 && (semantics & SEM_FAR) != 0;
    boolean reconstructedDistance = (fragMask & 7) == 7 && matrix && perspectiveDivide
        && (semantics & SEM_FAR) != 0 && (semantics & SEM_INVERSE_PROJECTION) != 0
        && (semantics & SEM_INVERSE_VIEW) != 0;
    // Both paths must also be metric and free of other inputs, samples, non-monotone steps,
    // unknowns and the unsafe-arithmetic bit.
    return (vertexDistance || reconstructedDistance) && metric
        && !otherInput && !sampled
        && !nonMonotone && !unknown && (semantics & SEM_UNSAFE_ARITHMETIC) == 0;
  }

  /**
   * Matter from a sample or other input, optionally with uniforms or constants, but with no
   * geometric trace such as fragment bits, position, matrix or divide.
   */
  boolean materialAlpha() {
    return (sampled || otherInput) && fragMask == 0 && !position && !metric && !matrix
        && !perspectiveDivide && !nonMonotone && !unknown;
  }

  /** One bound value: its id, environment, and position. */
  record Binding(int id, Env env, int before, int useBlock) {}

  /** Bindings by id. */
  static final class Env {
    /**
     * Built on Map.of(), which is immutable, so this shared instance cannot gain bindings.
     */
    static final Env EMPTY = new Env(Map.of());
    final Map<Integer, Binding> bindings;

    Env(Map<Integer, Binding> bindings) {
      this.bindings = bindings;
    }

    /**
     * Returns null for an unbound id; it searches only this map, not the Envs held by its
     * bindings.
     */
    Binding get(int id) {
      return bindings.get(id);
    }
  }

  /** An id with the environment it is evaluated in. */
  record Visit(int id, Env env) {}
}

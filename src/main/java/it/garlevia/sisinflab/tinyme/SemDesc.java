/*
 * Holds the arrays of pointers that describe one entity, as produced by SemDescBuilder; a null
 * array means nothing of that kind was added.
 */
package it.garlevia.sisinflab.tinyme;

final class SemDesc {
  final long entityPtr;
  final boolean equivalentToExpression;
  final long[] namedEquivalences;
  final long[] toldSubsumers;
  final long[] atomics;
  final long[] negated;
  /**
   * As built by SemDescBuilder, role arrays are flat pairs, role pointer then cardinality, so
   * their length is even.
   */
  final long[] gtRoles;
  final long[] ltRoles;
  final SemDesc[] uvRoles;

  SemDesc(long entityPtr,
          boolean equivalentToExpression,
          long[] namedEquivalences,
          long[] toldSubsumers,
          long[] atomics,
          long[] negated,
          long[] gtRoles,
          long[] ltRoles,
          SemDesc[] uvRoles) {
    this.entityPtr = entityPtr;
    this.equivalentToExpression = equivalentToExpression;
    this.namedEquivalences = namedEquivalences;
    this.toldSubsumers = toldSubsumers;
    this.atomics = atomics;
    this.negated = negated;
    this.gtRoles = gtRoles;
    this.ltRoles = ltRoles;
    this.uvRoles = uvRoles;
  }
}

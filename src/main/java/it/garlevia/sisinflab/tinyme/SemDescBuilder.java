/*
 * Collects pointers for one entity's description, then converts them into a SemDesc. Every
 * collection starts null and is created on its first add, so build passes null for kinds never
 * used. Nested builders for uvRoles are kept as builders and built recursively only when build
 * runs.
 */
package it.garlevia.sisinflab.tinyme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SemDescBuilder {
  private final long entityPtr;
  private boolean equivalentToExpression = false;
  /**
   * Sets drop repeated pointers, and their array order follows hash iteration, not order of
   * adding.
   */
  private Set<Long> namedEquivalences = null;
  private Set<Long> toldSubsumers = null;
  private Set<Long> atomics = null;
  private Set<Long> negated = null;
  /**
   * Lists instead keep duplicates and order, since role and cardinality alternate.
   */
  private List<Long> gtRoles = null;
  private List<Long> ltRoles = null;
  private List<SemDescBuilder> uvRoles = null;

  SemDescBuilder(long entityPtr) {
    this.entityPtr = entityPtr;
  }

  /**
   * Each call creates fresh arrays, so a builder can be built again after more adds.
   */
  SemDesc build() {
    return new SemDesc(entityPtr,
      equivalentToExpression,
      namedEquivalences != null ?
        longCollectionToArray(namedEquivalences) : null,
      toldSubsumers != null ?
        longCollectionToArray(toldSubsumers) : null,
      atomics != null ?
        longCollectionToArray(atomics) : null,
      negated != null ?
        longCollectionToArray(negated) : null,
      gtRoles != null ?
        longCollectionToArray(gtRoles) : null,
      ltRoles != null ?
        longCollectionToArray(ltRoles) : null,
      uvRoles != null ?
        builderListToArray(uvRoles) : null);
  }

  void addEquivalent(long equivalent) {
    if (namedEquivalences == null) {
      namedEquivalences = new HashSet<>();
    }
    namedEquivalences.add(equivalent);
  }

  void addToldSubsumer(long subsumer) {
    if (toldSubsumers == null) {
      toldSubsumers = new HashSet<>();
    }
    toldSubsumers.add(subsumer);
  }

  void markEquivalentToExpression() {
    equivalentToExpression = true;
  }

  void addAtomicConcept(long atomicConcept) {
    if (atomics == null) {
      atomics = new HashSet<>();
    }
    atomics.add(atomicConcept);
  }

  void addNegatedConcept(long negatedConcept) {
    if (negated == null) {
      negated = new HashSet<>();
    }
    negated.add(negatedConcept);
  }

  /**
   * Example: addGtRole(5, 2) then addGtRole(6, 1) leave gtRoles as [5, 2, 6, 1].
   */
  void addGtRole(long atomicRole, long cardinality) {
    if (gtRoles == null) {
      gtRoles = new ArrayList<>();
    }
    gtRoles.add(atomicRole);
    gtRoles.add(cardinality);
  }

  void addLtRole(long atomicRole, long cardinality) {
    if (ltRoles == null) {
      ltRoles = new ArrayList<>();
    }
    ltRoles.add(atomicRole);
    ltRoles.add(cardinality);
  }

  /**
   * The builder itself is stored, so changes made to it before this builder's build still appear
   * in the result.
   */
  void addUvRole(SemDescBuilder uvRole) {
    if (uvRoles == null) {
      uvRoles = new ArrayList<>();
    }
    uvRoles.add(uvRole);
  }

  /**
   * Unboxes each element into a new array of exactly the collection's size.
   */
  private static long[] longCollectionToArray(Collection<Long> collection) {
    int i = 0;
    long[] array = new long[collection.size()];
    for (long element : collection) {
      array[i++] = element;
    }
    return array;
  }

  private static SemDesc[] builderListToArray(List<SemDescBuilder> builders) {
    SemDesc[] array = new SemDesc[builders.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = builders.get(i).build();
    }
    return array;
  }
}

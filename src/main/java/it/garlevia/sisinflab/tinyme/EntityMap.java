/*
 * Assigns long pointers to OWL entities and maps them back. The constructor numbers the ontology's
 * signature densely from zero: classes (owl:Thing and owl:Nothing included), then object
 * properties, then named individuals. These root entities sit in a fixed array, so two bounds tell
 * the kind of a root pointer. Entities first met later, through getPtr or getAllIndividualPtrs on
 * another ontology, get pointers above the root range and live in a hash map until
 * removeIndividualPtr drops them.
 */
package it.garlevia.sisinflab.tinyme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.LongStream;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyID;

final class EntityMap {
  private final Map<OWLEntity, Long> entityPtrMap;
  private final Map<Long, OWLEntity> ptrEntityMap;
  private final OWLEntity[] rootPtrEntityMap;
  private final OWLOntologyID rootOntologyId;
  private final int firstPropertyPtr;
  private final int firstIndividualPtr;
  // Next pointer for non-root entities; pointers of removed entities are never reused
  private long nextPtr;

  EntityMap(OWLOntology ontology) {
    rootOntologyId = ontology.getOntologyID();
    OWLDataFactory factory = ontology.getOWLOntologyManager().getOWLDataFactory();
    OWLClass thing = factory.getOWLThing();
    OWLClass nothing = factory.getOWLNothing();
    Set<OWLClass> classes = ontology.getClassesInSignature();
    try {
      // The signature set may refuse changes; in that case a mutable copy takes over, and
      // owl:Nothing is then added to that copy.
      classes.add(thing);
    } catch (UnsupportedOperationException e) {
      classes = new HashSet<>(classes);
      classes.add(thing);
    }
    classes.add(nothing);
    // Example: three signature classes without Thing or Nothing give five classes, so properties
    // start at pointer 5; two properties put individuals at 7, and four individuals make 11 root
    // pointers, 0 to 10.
    firstPropertyPtr = classes.size();
    Set<OWLObjectProperty> properties = ontology.getObjectPropertiesInSignature();
    firstIndividualPtr = firstPropertyPtr + properties.size();
    Set<OWLNamedIndividual> individuals = ontology.getIndividualsInSignature();
    int numberOfEntities = firstIndividualPtr + individuals.size();
    entityPtrMap = new HashMap<>(numberOfEntities);
    ptrEntityMap = new HashMap<>();
    rootPtrEntityMap = new OWLEntity[numberOfEntities];
    for (OWLClass cls : classes) {
      addRootEntity(cls);
    }
    for (OWLObjectProperty property : properties) {
      addRootEntity(property);
    }
    for (OWLNamedIndividual ind : individuals) {
      addRootEntity(ind);
    }
    // Non-root pointers start right after the last root pointer, so the two ranges never overlap.
    nextPtr = entityPtrMap.size();
  }

  private void addRootEntity(OWLEntity entity) {
    // The pointer is the count of entities mapped so far, giving consecutive pointers in insertion
    // order.
    long ptr = entityPtrMap.size();
    entityPtrMap.put(entity, ptr);
    rootPtrEntityMap[(int) ptr] = entity;
  }

  private long addEntity(OWLEntity entity) {
    long ptr = nextPtr;
    // If the entity is already mapped, its pointer is returned and nextPtr stays unchanged.
    Long existingPtr = entityPtrMap.putIfAbsent(entity, ptr);
    if (existingPtr == null) {
      ptrEntityMap.put(ptr, entity);
      nextPtr++;
    } else {
      ptr = existingPtr;
    }
    return ptr;
  }

  long[] getAllClassPtrs() {
    return LongStream.range(0, firstPropertyPtr).toArray();
  }

  long[] getAllIndividualPtrs(OWLOntology ontology) {
    // The root ontology is matched by ID and answered from the individual range without lookups;
    // any other ontology's individuals go through getPtr, which registers unknown ones.
    if (ontology.getOntologyID().equals(rootOntologyId)) {
      return LongStream.range(firstIndividualPtr, rootPtrEntityMap.length).toArray();
    }
    Set<OWLNamedIndividual> individuals = ontology.getIndividualsInSignature();
    long[] ptrs = new long[individuals.size()];
    int idx = 0;
    for (OWLNamedIndividual individual : individuals) {
      ptrs[idx++] = getPtr(individual);
    }
    return ptrs;
  }

  OWLEntity getEntity(long ptr) {
    // Pointers below the root count index the array directly; larger ones must still be in the map
    // of added entities, or an IllegalArgumentException is thrown.
    if (ptr < rootPtrEntityMap.length) {
      return rootPtrEntityMap[(int) ptr];
    }
    OWLEntity entity = ptrEntityMap.get(ptr);
    if (entity == null) {
      throw new IllegalArgumentException(
        String.format("Invalid entity pointer '%d'.", ptr));
    }
    return entity;
  }

  OWLClass getClass(long ptr) {
    if (ptr >= firstPropertyPtr) {
      throw new IllegalArgumentException(
        String.format("Invalid class pointer '%d'.", ptr));
    }
    return (OWLClass) getEntity(ptr);
  }

  OWLNamedIndividual getIndividual(long ptr) {
    // Only the lower bound is checked, so any non-root pointer passes and the cast decides.
    if (ptr < firstIndividualPtr) {
      throw new IllegalArgumentException(
        String.format("Invalid individual pointer '%d'.", ptr));
    }
    return (OWLNamedIndividual) getEntity(ptr);
  }

  OWLObjectProperty getProperty(long ptr) {
    if (ptr < firstPropertyPtr) {
      throw new IllegalArgumentException(
        String.format("Invalid property pointer '%d'.", ptr));
    }
    return (OWLObjectProperty) getEntity(ptr);
  }

  long getPtr(OWLEntity entity) {
    Long ptr = entityPtrMap.get(entity);
    return ptr != null ? ptr : addEntity(entity);
  }

  List<OWLClass> getClassesAsList(long[] ptrs) {
    // A null array yields an empty immutable list rather than an exception.
    if (ptrs == null) {
      return Collections.emptyList();
    }
    List<OWLClass> classes = new ArrayList<>(ptrs.length);
    for (long ptr : ptrs) {
      classes.add(getClass(ptr));
    }
    return classes;
  }

  Set<OWLClass> getClassesAsSet(long[] ptrs) {
    return new HashSet<>(getClassesAsList(ptrs));
  }

  void removeIndividualPtr(long ptr) {
    // Root pointers are ignored; for a non-root pointer both directions of the mapping are
    // dropped.
    if (ptr >= rootPtrEntityMap.length) {
      OWLEntity entity = ptrEntityMap.remove(ptr);
      entityPtrMap.remove(entity);
    }
  }

  void removeIndividualPtrs(long[] ptrs) {
    for (long ptr : ptrs) {
      removeIndividualPtr(ptr);
    }
  }
}

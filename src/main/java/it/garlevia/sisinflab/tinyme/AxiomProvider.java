/*
 * Translates the asserted axioms of an OWL ontology into SemDesc values keyed by native pointers
 * taken from an EntityMap. A class's description gathers its superclasses, equivalents and named
 * disjoint classes, and an individual's gathers its asserted types. Both routes send every class
 * expression through loadClassExpression, which flattens intersections, keeps only named operands
 * and named properties, and drops constructs it has no case for. The top and bottom pointers are
 * resolved once in the constructor, so the bottom concept can later be recognised by comparing
 * pointers.
 */
package it.garlevia.sisinflab.tinyme;

import java.util.Set;

import org.semanticweb.owlapi.model.ClassExpressionType;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectCardinalityRestriction;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;

final class AxiomProvider {

    /**
     * Positions within vocabularyPtrs, which the constructor fills in exactly this order.
     */
    private static final int VOCABULARY_INDEX_TOP_CONCEPT = 0;
    private static final int VOCABULARY_INDEX_BOTTOM_CONCEPT = 1;

    private final OWLOntology ontology;
    private final EntityMap entityMap;

    private final long[] vocabularyPtrs;

    AxiomProvider(OWLOntology ontology, EntityMap entityMap) {
        this.ontology = ontology;
        this.entityMap = entityMap;

        OWLDataFactory factory = ontology.getOWLOntologyManager().getOWLDataFactory();
        // Element order must match the index constants: owl:Thing at 0, owl:Nothing at 1.
        vocabularyPtrs = new long[]{
                entityMap.getPtr(factory.getOWLThing()),
                entityMap.getPtr(factory.getOWLNothing())
        };
    }

    private long[] getAtomicConceptPtrs() {
        return entityMap.getAllClassPtrs();
    }

    /**
     * Builds the description of a named class keyed by its own pointer; the builder collects the
     * contributions of each axiom kind and build produces the final SemDesc.
     */
    private SemDesc getConceptDescription(long atomicConceptPtr) {
        SemDescBuilder builder = new SemDescBuilder(atomicConceptPtr);
        OWLClass owlClass = entityMap.getClass(atomicConceptPtr);

        // Get superclass axioms
        Set<OWLClassExpression> superClasses = owlClass.getSuperClasses(ontology);
        // Removed so that the concept is never loaded as its own told subsumer.
        superClasses.remove(owlClass);
        for (OWLClassExpression ce : superClasses) {
            // The true flag makes every named superclass, including those inside intersections, a
            // told subsumer as well as an atomic concept.
            loadClassExpression(ce, builder, true);
        }

        // Get equivalent class axioms
        for (OWLClassExpression ce : owlClass.getEquivalentClasses(ontology)) {
            // A named equivalent is recorded twice: as a conjunct of the description and as an
            // equivalent pointer.
            if (ce.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
                // Equivalence with atomic concept: add it and record it as equivalent
                long ptr = entityMap.getPtr((OWLClass) ce);
                builder.addAtomicConcept(ptr);
                builder.addEquivalent(ptr);
            } else {
                // Equivalence with a class expression: load it and mark the concept as defined by it
                loadClassExpression(ce, builder, false);
                builder.markEquivalentToExpression();
            }
        }

        // Get disjoint concepts
        for (OWLClassExpression ce : owlClass.getDisjointClasses(ontology)) {
            // Only named disjoint classes contribute, as negated concepts; complex disjoint
            // expressions are skipped.
            if (ce.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
                long ptr = entityMap.getPtr((OWLClass) ce);
                builder.addNegatedConcept(ptr);
            }
        }

        // If this concept is bottom, explicitly enumerate all asserted named subclasses
        if (atomicConceptPtr == vocabularyPtrs[VOCABULARY_INDEX_BOTTOM_CONCEPT]) {
            for (OWLClassExpression ce : owlClass.getSubClasses(ontology)) {
                if(ce.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
                    builder.addEquivalent(entityMap.getPtr((OWLClass) ce));
                }
            }
        }

        return builder.build();
    }

    private long[] getIndividualPtrs() {
        return entityMap.getAllIndividualPtrs(ontology);
    }

    /**
     * An individual's asserted types are all loaded with the flag false, so individuals never get
     * told subsumers.
     */
    private SemDesc getIndividualDescription(long individualPtr) {
        SemDescBuilder builder = new SemDescBuilder(individualPtr);
        OWLNamedIndividual individual = entityMap.getIndividual(individualPtr);

        for (OWLClassExpression ce : individual.getTypes(ontology)) {
            loadClassExpression(ce, builder, false);
        }

        return builder.build();
    }

    /**
     * Adds the parts of one class expression to the builder; toldSubsumers decides whether named
     * classes also count as told subsumers and is passed through intersections only.
     */
    private void loadClassExpression(OWLClassExpression ce, SemDescBuilder builder, boolean toldSubsumers) {
        ClassExpressionType type = ce.getClassExpressionType();
        switch (type) {
            case OWL_CLASS: {
                long ptr = entityMap.getPtr((OWLClass) ce);
                builder.addAtomicConcept(ptr);
                if (toldSubsumers) {
                    builder.addToldSubsumer(ptr);
                }
                break;
            }
            case OBJECT_COMPLEMENT_OF: {
                OWLClassExpression operand = ((OWLObjectComplementOf) ce).getOperand();
                // Only the complement of a named class is kept; a complement of a complex
                // expression adds nothing.
                if (operand.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
                    builder.addNegatedConcept(entityMap.getPtr((OWLClass) operand));
                }
                break;
            }
            case OBJECT_SOME_VALUES_FROM: {
                OWLObjectPropertyExpression property = ((OWLObjectSomeValuesFrom) ce)
                        .getProperty();
                // Anonymous property expressions, such as inverses, are skipped here and in the
                // other role cases.
                if (!property.isAnonymous()) {
                    // An existential restriction is reduced to at least one R: the filler is
                    // discarded and the cardinality is 1.
                    builder.addGtRole(entityMap.getPtr((OWLEntity) property), 1L);
                }
                break;
            }
            case OBJECT_ALL_VALUES_FROM: {
                OWLObjectAllValuesFrom role = (OWLObjectAllValuesFrom) ce;
                OWLObjectPropertyExpression property = role
                        .getProperty();
                if (!property.isAnonymous()) {
                    long propertyPtr = entityMap.getPtr((OWLEntity) property);
                    // The filler gets its own builder keyed by the property pointer and is loaded
                    // recursively with the flag false, so nothing under the universal becomes a
                    // subsumer of the outer concept.
                    SemDescBuilder fillerBuilder = new SemDescBuilder(propertyPtr);
                    loadClassExpression(role.getFiller(), fillerBuilder, false);
                    builder.addUvRole(fillerBuilder);
                }
                break;
            }
            case OBJECT_INTERSECTION_OF:
                for (OWLClassExpression exp : ((OWLObjectIntersectionOf) ce).getOperands()) {
                    // Nested intersections are flattened into the same builder, keeping the
                    // caller's flag for every operand.
                    loadClassExpression(exp, builder, toldSubsumers);
                }
                break;
            case OBJECT_MAX_CARDINALITY:
            case OBJECT_MIN_CARDINALITY:
            case OBJECT_EXACT_CARDINALITY: {
                OWLObjectCardinalityRestriction role = (OWLObjectCardinalityRestriction) ce;
                OWLObjectPropertyExpression property = role.getProperty();
                if (!property.isAnonymous()) {
                    long rolePtr = entityMap.getPtr((OWLEntity) property);
                    // For example, exactly 2 R gives addGtRole(R, 2) and addLtRole(R, 2), min 3 R
                    // gives only addGtRole(R, 3), and max 1 R gives only addLtRole(R, 1); a
                    // qualifying filler is ignored.
                    long cardinality = role.getCardinality();
                    if (type != ClassExpressionType.OBJECT_MAX_CARDINALITY) {
                        builder.addGtRole(rolePtr, cardinality);
                    }

                    if (type != ClassExpressionType.OBJECT_MIN_CARDINALITY) {
                        builder.addLtRole(rolePtr, cardinality);
                    }
                }
                break;
            }
            // Unions, nominals, value restrictions, data restrictions and any other type add
            // nothing to the description.
            default:
                break;
        }
    }
}

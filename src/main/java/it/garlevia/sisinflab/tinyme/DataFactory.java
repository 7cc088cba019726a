/*
 * Creates the Java wrappers around native TinyME data and converts between them and OWL API
 * entities. Entities are turned into native long pointers through a shared EntityMap, and OWL API
 * results are built with the wrapped OWLDataFactory. Wrappers that own native memory are
 * registered with the NativeMemoryManager when they are created, copied or received from native
 * code; AtomicConcept and CardinalityRole only carry pointers and plain values, so they are never
 * registered. The package-private section at the end turns raw long arrays returned by native code
 * into result objects and lazy streams of entity descriptions.
 */
package it.garlevia.sisinflab.tinyme;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectCardinalityRestriction;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;

/**
 * Wrapper class to create TinyME native objects and interoperate with the OWL API.
 * This class mimics the {@link org.semanticweb.owlapi.model.OWLDataFactory
 * OWLDataFactory} approach to object creation with a couple of differences:
 * <ul>
 *     <li>The only OWL entities implemented are classes, properties and individuals.</li>
 *     <li>Objects may hold a weak reference to the factory used to create them.</li>
 * </ul>
 * For the second point, this means that if a <code>DataFactory</code> is garbage-collected,
 * objects created by it that still need their factory will fail when used.
 */
public final class DataFactory {

    /**
     * Builds every OWL API object that the wrappers return.
     */
    private final OWLDataFactory owlDataFactory;
    /**
     * Receives every wrapper that owns native memory; borrowed descriptions are never handed to
     * it.
     */
    private final NativeMemoryManager memoryManager;
    /**
     * Two-way mapping between OWL entities and native long pointers, shared with every wrapper
     * created here.
     */
    private final EntityMap entityMap;

    OWLDataFactory getOWLDataFactory() {
        return owlDataFactory;
    }

    NativeMemoryManager getMemoryManager(){
        return memoryManager;
    }

    EntityMap getEntityMap() {
        return entityMap;
    }

    DataFactory(OWLDataFactory owlDataFactory, NativeMemoryManager memoryManager, EntityMap entityMap) {
        this.owlDataFactory = owlDataFactory;
        this.memoryManager = memoryManager;
        this.entityMap = entityMap;
    }

    /**
     * Wrapper for {@link OWLDataFactory#getOWLClass(IRI) OWLDataFactory::getOWLClass}
     */
    public OWLClass getOWLClass(IRI iri) {
        return owlDataFactory.getOWLClass(iri);
    }

    /**
     * Wrapper for {@link OWLDataFactory#getOWLObjectProperty(IRI) OWLDataFactory::getOWLObjectProperty}
     */
    public OWLObjectProperty getOWLObjectProperty(IRI iri) {
        return owlDataFactory.getOWLObjectProperty(iri);
    }

    /**
     * Wrapper for {@link OWLDataFactory#getOWLNamedIndividual(IRI) OWLDataFactory::getOWLNamedIndividual}
     */
    public OWLNamedIndividual getOWLNamedIndividual(IRI iri) {
        return owlDataFactory.getOWLNamedIndividual(iri);
    }

    /**
     * Creates a new <code>AtomicConcept</code> based on an OWL class.
     * @param owlClass an <code>OWLClass</code> instance.
     * @return a new <code>AtomicConcept</code> object.
     */
    public AtomicConcept newAtomicConcept(OWLClass owlClass) {
        // Not tracked by the memory manager, because the concept only holds an entity pointer.
        return new AtomicConcept(entityMap.getPtr(owlClass), this);
    }

    /**
     * Creates a new <code>AtomicConcept</code> based on the operand of an OWL object complement.
     * The operand must be a named class.
     * @param complement an <code>OWLObjectComplementOf</code> instance.
     * @return an <code>AtomicConcept</code> object.
     */
    public AtomicConcept newAtomicConcept(OWLObjectComplementOf complement) {
        // The operand is converted with asOWLClass, which is why it must be a named class; the
        // negation itself is dropped, and asOWLObjectComplementOf on the result rebuilds it.
        return newAtomicConcept(complement.getOperand().asOWLClass());
    }

    /**
     * Wrapper for {@link #newAtomicConcept(OWLClass)}.
     * @param iri the IRI for a named class.
     * @return a new <code>AtomicConcept</code> object.
     */
    public AtomicConcept newAtomicConcept(IRI iri) {
        return newAtomicConcept(getOWLClass(iri));
    }

    /**
     * Creates a new <code>CardinalityRole</code> based on an OWL cardinality restriction.
     * Only the property and the cardinality of the restriction are kept.
     * The property expression must be a named object property.
     * @param restriction an <code>OWLObjectCardinalityRestriction</code> instance.
     * @return a new <code>CardinalityRole</code> based on <code>restriction</code>
     */
    public CardinalityRole newCardinalityRole(OWLObjectCardinalityRestriction restriction) {
        // The restriction kind and any filler are not kept, so min, max and exact restrictions
        // with the same property and number give equal data.
        return newCardinalityRole(
                restriction.getProperty().asOWLObjectProperty(),
                restriction.getCardinality());
    }

    /**
     * Creates a new <code>CardinalityRole</code> based on an object property and a whole number.
     * @param property an object property.
     * @param cardinality a long.
     * @return a new <code>CardinalityRole</code>.
     */
    public CardinalityRole newCardinalityRole(OWLObjectProperty property, long cardinality) {
        return new CardinalityRole(entityMap.getPtr(property), cardinality, this);
    }

    /**
     * Wrapper for {@link #newCardinalityRole(OWLObjectProperty, long)}.
     * @param iri the IRI of a property.
     * @param cardinality a long.
     * @return a new <code>CardinalityRole</code>.
     */
    public CardinalityRole newCardinalityRole(IRI iri, long cardinality) {
        return newCardinalityRole(getOWLObjectProperty(iri), cardinality);
    }

    /**
     * Creates a new <code>UniversalRole</code> based on an OWL object universal restriction.
     * The filler is encoded into a new semantic description.
     * @param restriction an <code>OWLObjectAllValuesFrom</code> instance.
     * @return a new <code>UniversalRole</code> based on <code>restriction</code>
     */
    public UniversalRole newUniversalRole(OWLObjectAllValuesFrom restriction) {
        // The filler becomes a new tracked description whose native data is then taken over by the
        // role below.
        return newUniversalRole(
                restriction.getProperty().asOWLObjectProperty(),
                newDescription(restriction.getFiller()));
    }

    /**
     * Creates a new <code>UniversalRole</code> combining a property and a filler.
     * The semantic description passed as a filler isn't cloned; the new role takes over
     * its native data.
     * @param property an object property.
     * @param filler a semantic description.
     * @return a new <code>UniversalRole</code>.
     */
    public UniversalRole newUniversalRole(OWLObjectProperty property, SemanticDescription filler) {
        // After disownSemDescPtr the filler no longer owns its native data, so only the role's
        // tracking governs that memory.
        UniversalRole role = new UniversalRole(entityMap.getPtr(property), filler.disownSemDescPtr(), this, true);
        memoryManager.track(role);
        return role;
    }

    /**
     * Wrapper for {@link #newUniversalRole(OWLObjectProperty, SemanticDescription)}.
     * @param iri the IRI of a property.
     * @param filler a semantic description.
     * @return a new <code>UniversalRole</code>.
     */
    public UniversalRole newUniversalRole(IRI iri, SemanticDescription filler) {
        return newUniversalRole(getOWLObjectProperty(iri), filler);
    }

    /**
     * Creates a new empty <code>SemanticDescription</code>.
     * @return a new <code>SemanticDescription</code>.
     */
    public SemanticDescription newDescription() {
        // Tracked right away, so its native memory is managed even when it is only filled in
        // later.
        SemanticDescription desc = new SemanticDescription(this);
        memoryManager.track(desc);
        return desc;
    }

    /**
     * Creates a new <code>SemanticDescription</code> encoding an OWL class expression.
     * @param expression an <code>OWLClassExpression</code>
     * @return a new <code>SemanticDescription</code>.
     */
    public SemanticDescription newDescription(OWLClassExpression expression) {
        // The description starts empty and is filled by add with the given expression.
        SemanticDescription desc = newDescription();
        desc.add(expression);
        return desc;
    }

    /**
     * Builds a new <code>EntityDescription</code> featuring the ABox or TBox description of a class or individual.
     * @param entity the entity whose description must be returned.
     * @param <T> <code>OWLClass</code> or <code>OWLNamedIndividual</code>
     * @return a new <code>EntityDescription</code>
     */
    public <T extends OWLEntity> EntityDescription<T> newEntityDescription(T entity) {
        // The entity's ABox or TBox description is looked up when the object is built, and the
        // result is tracked like any owned description.
        EntityDescription<T> desc = new EntityDescription<>(entity, this);
        memoryManager.track(desc);
        return desc;
    }

    /**
     * A wrapper for {@link #newEntityDescription(OWLEntity)} that extracts the individual described by the IRI.
     * @param iri the IRI of an individual.
     * @return a new <code>EntityDescription</code> about the individual.
     */
    public EntityDescription<OWLNamedIndividual> newIndividualDescription(IRI iri) {
        return newEntityDescription(getOWLNamedIndividual(iri));
    }

    /**
     * A wrapper for {@link #newEntityDescription(OWLEntity)} that extracts the class described by the IRI.
     * @param iri the IRI of a class.
     * @return a new <code>EntityDescription</code> about the class.
     */
    public EntityDescription<OWLClass> newClassDescription(IRI iri) {
        return newEntityDescription(getOWLClass(iri));
    }

    /**
     * Copies (or "clones") an atomic concept.
     * @param concept the concept to copy
     * @return an identical copy of <code>concept</code>.
     */
    public AtomicConcept copy(AtomicConcept concept) {
        // The copy shares the original's pointer and is untracked, like any AtomicConcept.
        return new AtomicConcept(concept);
    }

    /**
     * Copies (or "clones") a cardinality role.
     * @param role the role to copy
     * @return an identical copy of <code>role</code>.
     */
    public CardinalityRole copy(CardinalityRole role) {
        return new CardinalityRole(role);
    }

    /**
     * Copies (or "clones") a universal role.
     * @param role the role to copy
     * @return an identical copy of <code>role</code>.
     */
    public UniversalRole copy(UniversalRole role) {
        // Unlike atomic concepts and cardinality roles, each universal role copy is tracked on its
        // own.
        UniversalRole copy = new UniversalRole(role);
        memoryManager.track(copy);
        return copy;
    }

    /**
     * Copies (or "clones") a semantic description.
     * @param desc the semantic description to copy
     * @return an identical copy of <code>desc</code>.
     */
    public SemanticDescription copy(SemanticDescription desc) {
        SemanticDescription copy = new SemanticDescription(desc);
        memoryManager.track(copy);
        return copy;
    }

    /**
     * Copies (or "clones") an entity semantic description.
     * @param desc the entity description to copy
     * @return an identical copy of <code>desc</code>.
     */
    public <T extends OWLEntity> EntityDescription<T> copy(EntityDescription<T> desc) {
        EntityDescription<T> copy = new EntityDescription<>(desc);
        memoryManager.track(copy);
        return copy;
    }

    // ---------------------------------
    // INTEROPERABILITY WITH NATIVE CODE
    // ---------------------------------

    Abduction newAbduction(long[] nativeAbduction) {
        // Each native result array is wrapped and tracked; its layout is read by the result class
        // itself.
        Abduction abduction = new Abduction(nativeAbduction, this);
        memoryManager.track(abduction);
        return abduction;
    }

    Bonus newBonus(long[] nativeBonus) {
        Bonus bonus = new Bonus(nativeBonus, this);
        memoryManager.track(bonus);
        return bonus;
    }

    Contraction newContraction(long[] nativeContraction) {
        Contraction contraction = new Contraction(nativeContraction, this);
        memoryManager.track(contraction);
        return contraction;
    }

    Composition newComposition(long[] nativeComposition) {
        Composition composition = new Composition(nativeComposition, this);
        memoryManager.track(composition);
        return composition;
    }

    /**
     * Only owned descriptions are tracked, so a borrowed view of native data is never released
     * through this object.
     */
    SemanticDescription newDescription(long nativeDescription, boolean owned) {
        SemanticDescription d = new SemanticDescription(nativeDescription, this, owned);
        if (owned) memoryManager.track(d);
        return d;
    }

    <T extends OWLEntity> EntityDescription<T> newEntityDescription(T entity, long nativeDescription, boolean owned) {
        EntityDescription<T> d = new EntityDescription<>(entity, nativeDescription, this, owned);
        if (owned) memoryManager.track(d);
        return d;
    }

    Stream<EntityDescription<OWLClass>> newTBox(long[] nativeBox) {
        // The array holds flat pairs of class pointer and description pointer; for example a
        // length of 6 gives 3 entries, and a null or empty array yields an empty stream.
        int boxSize = nativeBox == null ? 0 : nativeBox.length / 2;
        if (boxSize == 0) {
            return Stream.empty();
        }
        // Elements are created lazily as the stream is consumed, so EntityMap lookups happen at
        // that point.
        return IntStream.range(0, boxSize).mapToObj((int i) -> {
            OWLClass cls = entityMap.getClass(nativeBox[i * 2]);
            // Entries are borrowed views (owned is false) of native data and are therefore not
            // tracked.
            return newEntityDescription(cls, nativeBox[i * 2 + 1], false);
        });
    }

    Stream<EntityDescription<OWLNamedIndividual>> newABox(long[] nativeBox) {
        return newABox(nativeBox, 0);
    }

    Stream<EntityDescription<OWLNamedIndividual>> newABox(long[] nativeBox, int startIndex) {
        // Pairs start at startIndex; for example a length of 7 with startIndex 1 gives 3 entries,
        // and entry 2 reads indices 5 and 6.
        int boxSize = nativeBox == null ? 0 : (nativeBox.length - startIndex) / 2;
        if (boxSize == 0) {
            return Stream.empty();
        }
        return IntStream.range(0, boxSize).mapToObj((int i) -> {
            int idx = i * 2 + startIndex;
            OWLNamedIndividual ind = entityMap.getIndividual(nativeBox[idx]);
            return newEntityDescription(ind, nativeBox[idx + 1], false);
        });
    }
}

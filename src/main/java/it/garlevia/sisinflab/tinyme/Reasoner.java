/*
 * Wraps a native reasoning core behind the OWLAPI OWLReasoner interface and adds matchmaking
 * operations such as abduction, bonus, contraction, covering and difference. The constructor
 * allocates the core from the root ontology's axioms. Each query then turns OWLAPI entities into
 * native pointers through the entity map shared with the DataFactory, calls a static native method
 * with corePtr, and wraps the returned pointers or arrays through the same factory. IRI overloads
 * first resolve the IRI to an entity through the DataFactory and then delegate. Native memory is
 * released only by running the Runnable from getDestructor, because dispose does nothing. Only
 * named-class queries of the OWLReasoner interface are answered; the property and individual
 * queries return null.
 */
package it.garlevia.sisinflab.tinyme;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyChange;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.reasoner.BufferingMode;
import org.semanticweb.owlapi.reasoner.ClassExpressionNotInProfileException;
import org.semanticweb.owlapi.reasoner.FreshEntityPolicy;
import org.semanticweb.owlapi.reasoner.IndividualNodeSetPolicy;
import org.semanticweb.owlapi.reasoner.InferenceType;
import org.semanticweb.owlapi.reasoner.Node;
import org.semanticweb.owlapi.reasoner.NodeSet;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.UnsupportedEntailmentTypeException;
import org.semanticweb.owlapi.reasoner.impl.OWLClassNode;
import org.semanticweb.owlapi.reasoner.impl.OWLClassNodeSet;
import org.semanticweb.owlapi.util.Version;

public final class Reasoner implements OWLReasoner {
    static {
        // The native library must be loaded before any native method runs. Doing it in the static
        // initializer means it happens once, when the class is initialized, which is before the
        // constructor can reach nAlloc.
        NativeLibraryLoader.load();
    }
    
    /**
     * Root ontology the core was built from. It is returned by both getOntology and
     * getRootOntology, and its manager is reused by loadOntology.
     */
    private final OWLOntology ontology;
    private final DataFactory dataFactory;
    /**
     * Taken from the DataFactory, so the pointers used here and the entities the factory wraps
     * results with come from one map; every entity-to-pointer and pointer-to-entity translation in
     * this class goes through it.
     */
    private final EntityMap entityMap;
    /**
     * Handle to the native core, passed as the first argument to almost every native call. It is
     * final, so it is set once and never changes.
     */
    private final long corePtr;
    
    /**
     * The AxiomProvider gives the native side access to the ontology's axioms, resolved against
     * the same entity map, while the core is being allocated.
     */
    Reasoner(OWLOntology ontology, DataFactory dataFactory) {
        this.ontology = ontology;
        this.dataFactory = dataFactory;
        
        entityMap = dataFactory.getEntityMap();
        corePtr = nAlloc(new AxiomProvider(ontology, entityMap));
    }
    
    /**
     * The pointer is copied into a local so the returned lambda captures only a long and not this
     * Reasoner, so the Runnable can run after the reasoner object is gone. A zero handle yields a
     * no-op, so nFree is never called with zero.
     */
    Runnable getDestructor() {
        Runnable destructor;
        
        final long ptr = corePtr;
        if (ptr == 0)
            destructor = () -> {};
        else
            destructor = () -> nFree(ptr);
        
        return destructor;
    }
    
    /**
     * Hands a native description to the core. If the caller's description owns its pointer,
     * ownership passes to the core: the flag is cleared first so the description no longer claims
     * the pointer, and the pointer is passed as is. Otherwise a copy is passed, so the caller's
     * description stays valid and separate. The individual's pointer comes from the entity map,
     * and type.value tags it in the core. Returns this for chaining.
     */
    public Reasoner loadIndividual(
        EntityDescription<OWLNamedIndividual> description,
        IndividualType type) {
        long ptr;
        
        if (description.isOwned()) {
            description.setOwned(false);
            ptr = description.getSemDescPtr();
        } else
            ptr = description.copySemDescPtr();
        
        nLoadIndividual(corePtr, entityMap.getPtr(description.getEntity()),
                ptr, type.value);
        
        return this;
    }
    
    /**
     * Reads every individual of another ontology through a fresh AxiomProvider over the shared
     * entity map, and loads all of them with the same type in one native call.
     */
    public Reasoner loadIndividuals(OWLOntology ontology, IndividualType type) {
        nLoadIndividuals(corePtr, new AxiomProvider(ontology, entityMap),
                type.value);
        return this;
    }
    
    /**
     * The path is loaded with the reasoner's own ontology manager. An OWLOntologyCreationException
     * from loading propagates before anything reaches the core.
     */
    public Reasoner loadIndividuals(String ontologyPath, IndividualType type)
        throws OWLOntologyCreationException {
        return loadIndividuals(loadOntology(ontologyPath), type);
    }
    
    public Reasoner tellIndividualType(OWLNamedIndividual individual,
        IndividualType type) {
        // Only the type tag changes. The individual's pointer is looked up in the shared entity
        // map.
        nTellIndividualType(corePtr, entityMap.getPtr(individual), type.value);
        return this;
    }
    
    public Reasoner tellIndividualType(IRI individualIri, IndividualType type) {
        tellIndividualType(dataFactory.getOWLNamedIndividual(individualIri), type);
        return this;
    }
    
    public Reasoner unloadIndividual(OWLNamedIndividual individual) {
        // The pointer is read before either step. The core unloads the individual first, and only
        // then is the pointer dropped from the entity map, so the native call still receives a
        // pointer the map knew.
        long ptr = entityMap.getPtr(individual);
        
        nUnloadIndividual(corePtr, ptr);
        entityMap.removeIndividualPtr(ptr);
        
        return this;
    }
    
    public Reasoner unloadIndividual(IRI individualIri) {
        unloadIndividual(dataFactory.getOWLNamedIndividual(individualIri));
        return this;
    }
    
    public Reasoner unloadIndividuals(OWLOntology ontology) {
        // Makes one native unload per individual in the given ontology's signature, through the
        // overload above.
        ontology.getIndividualsInSignature().forEach(this::unloadIndividual);
        return this;
    }
    
    public Reasoner unloadIndividuals(IndividualType type) {
        // The core returns the pointers of the individuals it removed, so the entity map forgets
        // exactly those and no others.
        long[] pointers = nUnloadIndividuals(corePtr, type.value);
        entityMap.removeIndividualPtrs(pointers);
        return this;
    }
    
    public OWLOntology getOntology() {
        return ontology;
    }
    
    public DataFactory getDataFactory() {
        return dataFactory;
    }
    
    public OWLDataFactory getOWLDataFactory() {
        return dataFactory.getOWLDataFactory();
    }
    
    /**
     * The core returns an array of class pointers, and the factory turns that array into a stream
     * of descriptions.
     */
    public Stream<EntityDescription<OWLClass>> getTBox() {
        return dataFactory.newTBox(nGetTBox(corePtr));
    }
    
    public Stream<EntityDescription<OWLNamedIndividual>> getABox() {
        return dataFactory.newABox(nGetABox(corePtr));
    }
    
    public Stream<EntityDescription<OWLNamedIndividual>> getIndividuals(
        IndividualType type) {
        return dataFactory.newABox(nGetIndividuals(corePtr, type.value));
    }
    
    /**
     * Wraps the core's description pointer for the class. The boolean passed here is false,
     * whereas difference passes true for the description it creates.
     */
    public EntityDescription<OWLClass> getDescription(OWLClass owlClass) {
        long descPtr = nClassGetDesc(corePtr, entityMap.getPtr(owlClass));
        return dataFactory.newEntityDescription(owlClass, descPtr, false);
    }
    
    public EntityDescription<OWLNamedIndividual> getDescription(
        OWLNamedIndividual individual) {
        long descPtr = nIndividualGetDesc(corePtr, entityMap.getPtr(individual));
        return dataFactory.newEntityDescription(individual, descPtr, false);
    }
    
    public EntityDescription<OWLClass> getClassDescription(IRI iri) {
        return getDescription(dataFactory.getOWLClass(iri));
    }
    
    public EntityDescription<OWLNamedIndividual> getIndividualDescription(IRI iri) {
        return getDescription(dataFactory.getOWLNamedIndividual(iri));
    }
    
    public Reasoner classify() {
        nClassify(corePtr);
        return this;
    }
    
    public boolean isCoherent() {
        return nIsCoherent(corePtr);
    }
    
    /**
     * Both normalize and fold work in place on the native description and return the same object
     * that was passed in, not a new one.
     */
    public SemanticDescription normalize(SemanticDescription description) {
        nDescNormalize(corePtr, description.getSemDescPtr());
        return description;
    }
    
    public SemanticDescription fold(SemanticDescription description) {
        nDescFold(corePtr, description.getSemDescPtr());
        return description;
    }
    
    /**
     * The native call takes the superclass first. For example, isSubClass(A, B) becomes
     * nClassSubsumes(core, ptr(B), ptr(A)), so swapping the arguments here would invert the test.
     */
    public boolean isSubClass(OWLClass subClass, OWLClass superClass) {
        return nClassSubsumes(corePtr,
                entityMap.getPtr(superClass), entityMap.getPtr(subClass));
    }
    
    public boolean isSubClass(IRI subClassIri, IRI superClassIri) {
        return isSubClass(dataFactory.getOWLClass(subClassIri),
                dataFactory.getOWLClass(superClassIri));
    }
    
    public List<OWLClass> getDirectSubClasses(OWLClass owlClass) {
        // direct is true, so only the immediate children in the hierarchy are returned, not all
        // descendants.
        long[] nativeClasses = nGetSubClasses(corePtr,
            entityMap.getPtr(owlClass), true);
        return entityMap.getClassesAsList(nativeClasses);
    }
    
    public List<OWLClass> getDirectSuperClasses(OWLClass owlClass) {
        long[] nativeClasses = nGetSuperClasses(corePtr,
            entityMap.getPtr(owlClass), true);
        return entityMap.getClassesAsList(nativeClasses);
    }
    
    public boolean isConsistent(OWLNamedIndividual individual) {
        return nIndividualIsConsistent(corePtr, entityMap.getPtr(individual));
    }
    
    public boolean isConsistent(IRI individualIri) {
        return isConsistent(dataFactory.getOWLNamedIndividual(individualIri));
    }
    
    public boolean isSubsumed(
        OWLNamedIndividual subsumed, OWLNamedIndividual subsumer) {
        // As with classes, the subsumer's pointer goes first and the subsumed one second.
        return nIndividualSubsumes(corePtr,
                entityMap.getPtr(subsumer), entityMap.getPtr(subsumed));
    }
    
    public boolean isSubsumed(IRI subsumedIri, IRI subsumerIri) {
        return isSubsumed(dataFactory.getOWLNamedIndividual(subsumedIri),
                dataFactory.getOWLNamedIndividual(subsumerIri));
    }
    
    public boolean isSubsumed(
        SemanticDescription subsumed, SemanticDescription subsumer) {
        // The subsumer's description pointer is passed first, matching the order of nDescSubsumes.
        return nDescSubsumes(corePtr,
            subsumer.getSemDescPtr(), subsumed.getSemDescPtr());
    }
    
    public boolean isInstance(
        OWLNamedIndividual individual, OWLClass owlClass) {
        return nIndividualIsInstance(corePtr,
            entityMap.getPtr(individual), entityMap.getPtr(owlClass));
    }
    
    public boolean isCompatible(
        OWLNamedIndividual resource, OWLNamedIndividual request) {
        // Unlike the subsumption checks, the order is kept as resource, request.
        return nIndividualIsCompatible(corePtr,
                entityMap.getPtr(resource), entityMap.getPtr(request));
    }
    
    public boolean isCompatible(IRI resourceIri, IRI requestIri) {
        return isCompatible(dataFactory.getOWLNamedIndividual(resourceIri),
                dataFactory.getOWLNamedIndividual(requestIri));
    }
    
    public boolean isCompatible(
        SemanticDescription resource, SemanticDescription request) {
        return nDescIsCompatible(corePtr,
            resource.getSemDescPtr(), request.getSemDescPtr());
    }
    
    public Abduction abduction(
        OWLNamedIndividual resource, OWLNamedIndividual request) {
        long[] nativeAbduction = nIndividualAbduction(corePtr,
                entityMap.getPtr(resource), entityMap.getPtr(request));
        return dataFactory.newAbduction(nativeAbduction);
    }
    
    public Abduction abduction(IRI resourceIri, IRI requestIri) {
        return abduction(dataFactory.getOWLNamedIndividual(resourceIri),
                dataFactory.getOWLNamedIndividual(requestIri));
    }
    
    public Abduction abduction(
        SemanticDescription resource, SemanticDescription request) {
        // This is the only pairwise description operation here that does not pass corePtr. The
        // abduction is computed from the two description pointers alone.
        long[] nativeAbduction = nDescAbduction(
            resource.getSemDescPtr(), request.getSemDescPtr());
        return dataFactory.newAbduction(nativeAbduction);
    }
    
    public Bonus bonus(OWLNamedIndividual resource, OWLNamedIndividual request) {
        long[] nativeBonus = nIndividualBonus(corePtr,
                entityMap.getPtr(resource), entityMap.getPtr(request));
        return dataFactory.newBonus(nativeBonus);
    }
    
    public Bonus bonus(IRI resourceIri, IRI requestIri) {
        return bonus(dataFactory.getOWLNamedIndividual(resourceIri),
                dataFactory.getOWLNamedIndividual(requestIri));
    }
    
    public Bonus bonus(
        SemanticDescription resource, SemanticDescription request) {
        long[] nativeBonus = nDescBonus(corePtr,
            resource.getSemDescPtr(), request.getSemDescPtr());
        return dataFactory.newBonus(nativeBonus);
    }
    
    public Contraction contraction(
        OWLNamedIndividual resource, OWLNamedIndividual request) {
        long[] nativeContraction = nIndividualContraction(corePtr,
                entityMap.getPtr(resource), entityMap.getPtr(request));
        return dataFactory.newContraction(nativeContraction);
    }
    
    public Contraction contraction(IRI resourceIri, IRI requestIri) {
        return contraction(dataFactory.getOWLNamedIndividual(resourceIri),
                dataFactory.getOWLNamedIndividual(requestIri));
    }
    
    public Contraction contraction(
        SemanticDescription resource, SemanticDescription request) {
        long[] nativeContraction = nDescContraction(corePtr,
            resource.getSemDescPtr(), request.getSemDescPtr());
        return dataFactory.newContraction(nativeContraction);
    }
    
    public Composition covering(OWLNamedIndividual request) {
        // Only the request's pointer and the core handle are passed. The resulting pointer array
        // is wrapped into a Composition by the factory.
        long[] nativeComposition = nIndividualCovering(corePtr,
            entityMap.getPtr(request));
        return dataFactory.newComposition(nativeComposition);
    }
    
    public Composition covering(IRI requestIri) {
        return covering(dataFactory.getOWLNamedIndividual(requestIri));
    }
    
    public Composition covering(SemanticDescription request) {
        long[] nativeComposition = nDescCovering(corePtr,
            request.getSemDescPtr());
        return dataFactory.newComposition(nativeComposition);
    }
    
    public boolean isSatisfiable(SemanticDescription description) {
        return nDescIsSatisfiable(corePtr, description.getSemDescPtr());
    }
    
    public SemanticDescription difference(
        OWLNamedIndividual lhs, OWLNamedIndividual rhs) {
        // The native call returns a pointer to a newly produced description, and it is wrapped
        // with the flag set to true.
        long nativeDifference = nIndividualDifference(corePtr,
            entityMap.getPtr(lhs), entityMap.getPtr(rhs));
        return dataFactory.newDescription(nativeDifference, true);
    }
    
    public SemanticDescription difference(IRI lhsIri, IRI rhsIri) {
        return difference(dataFactory.getOWLNamedIndividual(lhsIri),
                dataFactory.getOWLNamedIndividual(rhsIri));
    }
    
    public SemanticDescription difference(
        SemanticDescription lhs, SemanticDescription rhs) {
        long nativeDifference = nDescDifference(corePtr,
            lhs.getSemDescPtr(), rhs.getSemDescPtr());
        return dataFactory.newDescription(nativeDifference, true);
    }
    
    public double maxPenalty(OWLNamedIndividual individual) {
        return nIndividualMaxPenalty(corePtr, entityMap.getPtr(individual));
    }
    
    public double maxPenalty(IRI individualIri) {
        return maxPenalty(dataFactory.getOWLNamedIndividual(individualIri));
    }
    
    public double maxPenalty(SemanticDescription description) {
        // Like nDescAbduction, this is computed from the description pointer alone, without the
        // core.
        return nDescMaxPenalty(description.getSemDescPtr());
    }
    
    // OWLReasoner methods
    
    public String getReasonerInfo() {
        return ReasonerMetadata.getInfo();
    }
    
    @Override
    public String getReasonerName() {
        return ReasonerMetadata.getName();
    }
    
    @Override
    public Version getReasonerVersion() {
        return ReasonerMetadata.getOWLReasonerVersion();
    }
    
    @Override
    public BufferingMode getBufferingMode() {
        // The reasoner declares itself non-buffering, so flush does nothing. The three
        // pending-change getters below return null rather than empty collections, so callers must
        // check for null.
        return BufferingMode.NON_BUFFERING;
    }
    
    @Override
    public void flush() {}
    
    @Override
    public List<OWLOntologyChange> getPendingChanges() {
        return null;
    }
    
    @Override
    public Set<OWLAxiom> getPendingAxiomAdditions() {
        return null;
    }
    
    @Override
    public Set<OWLAxiom> getPendingAxiomRemovals() {
        return null;
    }
    
    @Override
    public OWLOntology getRootOntology() {
        return ontology;
    }
    
    @Override
    public void interrupt() {}
    
    @Override
    public void precomputeInferences(InferenceType... inferenceTypes) {
        // Only CLASS_HIERARCHY has an effect; every other requested type is ignored. If
        // CLASS_HIERARCHY appears twice in the arguments, classify runs twice.
        for (InferenceType type : inferenceTypes)
            if (type == InferenceType.CLASS_HIERARCHY)
                classify();
    }
    
    @Override
    public boolean isPrecomputed(InferenceType inferenceType) {
        // Any type other than CLASS_HIERARCHY reports false. CLASS_HIERARCHY reports whatever the
        // core says about its classified state.
        return inferenceType == InferenceType.CLASS_HIERARCHY
                && nIsClassified(corePtr);
    }
    
    @Override
    public Set<InferenceType> getPrecomputableInferenceTypes() {
        return Collections.singleton(InferenceType.CLASS_HIERARCHY);
    }
    
    @Override
    public boolean isConsistent() {
        // OWLAPI consistency is answered by the core's coherence check.
        return isCoherent();
    }
    
    @Override
    public boolean isSatisfiable(OWLClassExpression classExpression)
        throws ClassExpressionNotInProfileException {
        // Anonymous expressions are rejected first, so asOWLClass below only ever receives a named
        // class.
        throwIfUnsupported(classExpression);
        return nClassIsSatisfiable(corePtr,
            entityMap.getPtr(classExpression.asOWLClass()));
    }
    
    @Override
    public Node<OWLClass> getUnsatisfiableClasses() {
        // Unsatisfiable classes are the classes equivalent to owl:Nothing, which makes this the
        // same node as getBottomClassNode.
        return getEquivalentClasses(getOWLDataFactory().getOWLNothing());
    }
    
    @Override
    public boolean isEntailed(OWLAxiom axiom)
        throws UnsupportedEntailmentTypeException {
        // Dispatches on the axiom type to the private overloads. Every type other than SubClassOf
        // and EquivalentClasses throws UnsupportedEntailmentTypeException.
        AxiomType<?> axiomType = axiom.getAxiomType();
        
        if (axiomType == AxiomType.SUBCLASS_OF)
            return isEntailed((OWLSubClassOfAxiom)axiom);
        else if (axiomType == AxiomType.EQUIVALENT_CLASSES)
            return isEntailed((OWLEquivalentClassesAxiom)axiom);
        
        throw new UnsupportedEntailmentTypeException(axiom);
    }
    
    @Override
    public boolean isEntailed(Set<? extends OWLAxiom> axioms)
        throws UnsupportedEntailmentTypeException {
        // Stops at the first axiom that is not entailed, so an unsupported axiom later in the set
        // throws only if every earlier axiom was entailed. An empty set returns true.
        for (OWLAxiom axiom : axioms)
            if (!isEntailed(axiom))
                return false;
        return true;
    }
    
    @Override
    public boolean isEntailmentCheckingSupported(AxiomType<?> axiomType) {
        // Mirrors the two axiom types that isEntailed dispatches on.
        return axiomType == AxiomType.SUBCLASS_OF
                || axiomType == AxiomType.EQUIVALENT_CLASSES;
    }
    
    @Override
    public Node<OWLClass> getTopClassNode() {
        return getEquivalentClasses(getOWLDataFactory().getOWLThing());
    }
    
    @Override
    public Node<OWLClass> getBottomClassNode() {
        return getEquivalentClasses(getOWLDataFactory().getOWLNothing());
    }
    
    @Override
    public NodeSet<OWLClass> getSubClasses(
        OWLClassExpression classExpression, boolean direct)
        throws ClassExpressionNotInProfileException {
        throwIfUnsupported(classExpression);
        
        // Each class pointer returned by the core is expanded in nativeClassesToNodeSet into that
        // class's full equivalence node.
        long[] classes = nGetSubClasses(corePtr,
            entityMap.getPtr(classExpression.asOWLClass()), direct);
        return nativeClassesToNodeSet(classes);
    }
    
    @Override
    public NodeSet<OWLClass> getSuperClasses(
        OWLClassExpression classExpression, boolean direct)
        throws ClassExpressionNotInProfileException {
        throwIfUnsupported(classExpression);
        
        long[] classes = nGetSuperClasses(corePtr,
            entityMap.getPtr(classExpression.asOWLClass()), direct);
        return nativeClassesToNodeSet(classes);
    }
    
    @Override
    public Node<OWLClass> getEquivalentClasses(
        OWLClassExpression classExpression)
        throws ClassExpressionNotInProfileException {
        throwIfUnsupported(classExpression);
        
        return nativeClassesToNode(nEquivalentClasses(corePtr,
            entityMap.getPtr(classExpression.asOWLClass())));
    }
    
    @Override
    public NodeSet<OWLClass> getDisjointClasses(
        OWLClassExpression classExpression)
        throws ClassExpressionNotInProfileException {
        throwIfUnsupported(classExpression);
        
        // Disjointness is read from the class's own description, not from the hierarchy. Each
        // negated atomic concept in it becomes a one-class node, and collecting into a Set removes
        // equal nodes.
        SemanticDescription desc = getDescription(classExpression.asOWLClass());
        Set<Node<OWLClass>> classes = desc.getNegatedConcepts()
                .map(Reasoner::atomicConceptToNode)
                .collect(Collectors.toSet());
        return new OWLClassNodeSet(classes);
    }
    
    /**
     * This method and every property and individual query after it, up to getDifferentIndividuals,
     * return null. Callers must handle null for these.
     */
    @Override
    public Node<OWLObjectPropertyExpression> getTopObjectPropertyNode() {
        return null;
    }
    
    @Override
    public Node<OWLObjectPropertyExpression> getBottomObjectPropertyNode() {
        return null;
    }
    
    @Override
    public NodeSet<OWLObjectPropertyExpression> getSubObjectProperties(
        OWLObjectPropertyExpression pe, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLObjectPropertyExpression> getSuperObjectProperties(
        OWLObjectPropertyExpression pe, boolean direct) {
        return null;
    }
    
    @Override
    public Node<OWLObjectPropertyExpression> getEquivalentObjectProperties(
        OWLObjectPropertyExpression pe) {
        return null;
    }
    
    @Override
    public NodeSet<OWLObjectPropertyExpression> getDisjointObjectProperties(
        OWLObjectPropertyExpression pe) {
        return null;
    }
    
    @Override
    public Node<OWLObjectPropertyExpression> getInverseObjectProperties(
        OWLObjectPropertyExpression pe) {
        return null;
    }
    
    @Override
    public NodeSet<OWLClass> getObjectPropertyDomains(
        OWLObjectPropertyExpression pe, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLClass> getObjectPropertyRanges(
        OWLObjectPropertyExpression pe, boolean direct) {
        return null;
    }
    
    @Override
    public Node<OWLDataProperty> getTopDataPropertyNode() {
        return null;
    }
    
    @Override
    public Node<OWLDataProperty> getBottomDataPropertyNode() {
        return null;
    }
    
    @Override
    public NodeSet<OWLDataProperty> getSubDataProperties(
        OWLDataProperty pe, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLDataProperty> getSuperDataProperties(
        OWLDataProperty pe, boolean direct) {
        return null;
    }
    
    @Override
    public Node<OWLDataProperty> getEquivalentDataProperties(
        OWLDataProperty pe) {
        return null;
    }
    
    @Override
    public NodeSet<OWLDataProperty> getDisjointDataProperties(
        OWLDataPropertyExpression pe) {
        return null;
    }
    
    @Override
    public NodeSet<OWLClass> getDataPropertyDomains(
        OWLDataProperty pe, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLClass> getTypes(OWLNamedIndividual ind, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLNamedIndividual> getInstances(
        OWLClassExpression ce, boolean direct) {
        return null;
    }
    
    @Override
    public NodeSet<OWLNamedIndividual> getObjectPropertyValues(
        OWLNamedIndividual ind, OWLObjectPropertyExpression pe) {
        return null;
    }
    
    @Override
    public Set<OWLLiteral> getDataPropertyValues(
        OWLNamedIndividual ind, OWLDataProperty pe) {
        return null;
    }
    
    @Override
    public Node<OWLNamedIndividual> getSameIndividuals(
        OWLNamedIndividual ind) {
        return null;
    }
    
    @Override
    public NodeSet<OWLNamedIndividual> getDifferentIndividuals(
        OWLNamedIndividual ind) {
        return null;
    }
    
    @Override
    public long getTimeOut() {
        // Zero is reported as the timeout.
        return 0;
    }
    
    @Override
    public FreshEntityPolicy getFreshEntityPolicy() {
        // Both policy getters return null.
        return null;
    }
    
    @Override
    public IndividualNodeSetPolicy getIndividualNodeSetPolicy() {
        return null;
    }
    
    @Override
    public void dispose() {}
    
    // Helper methods
    
    OWLOntology loadOntology(String ontologyPath)
        throws OWLOntologyCreationException {
        // Loading through the root ontology's manager places the new ontology in the same manager
        // as the one the reasoner was built from.
        OWLOntologyManager manager = ontology.getOWLOntologyManager();
        return manager.loadOntologyFromOntologyDocument(new File(ontologyPath));
    }
    
    private static void throwIfUnsupported(OWLClassExpression classExpression)
        throws ClassExpressionNotInProfileException {
        // Any anonymous expression is reported as outside the profile, with null as the profile
        // argument; named classes pass through.
        if (classExpression.isAnonymous())
            throw new ClassExpressionNotInProfileException(classExpression, null);
    }
    
    private static Node<OWLClass> atomicConceptToNode(AtomicConcept concept) {
        // Wraps one atomic concept's class in a single-member node, as used by getDisjointClasses.
        return new OWLClassNode(concept.getOWLClass());
    }
    
    private boolean isEntailed(OWLSubClassOfAxiom subClassOfAxiom)
        throws UnsupportedEntailmentTypeException {
        // Both sides must be named classes. If either is anonymous the method throws rather than
        // returning false, and the named case reduces to isSubClass.
        if (subClassOfAxiom.getSubClass().isAnonymous()
                || subClassOfAxiom.getSuperClass().isAnonymous())
            throw new UnsupportedEntailmentTypeException(subClassOfAxiom);
        return isSubClass(
            subClassOfAxiom.getSubClass().asOWLClass(),
            subClassOfAxiom.getSuperClass().asOWLClass());
    }
    
    private boolean isEntailed(OWLEquivalentClassesAxiom equivAxiom)
        throws UnsupportedEntailmentTypeException {
        Set<OWLClass> eqClasses = equivAxiom.getNamedClasses();
        // getNamedClasses holds only the named members, so any anonymous member makes the two
        // sizes differ and the axiom is rejected. For example, A ≡ B ≡ (r some C) has 2 named
        // classes against 3 expressions, so it throws.
        if (eqClasses.size() != equivAxiom.getClassExpressions().size())
            throw new UnsupportedEntailmentTypeException(equivAxiom);
        // One equivalence node is enough, because all members must share a node. For A ≡ B ≡ C, if
        // the node fetched for the class taken here is {A, B, C} the result is true, and if it is
        // {A, B} the result is false.
        OWLClass anyClass = eqClasses.iterator().next();
        return getEquivalentClasses(anyClass).getEntities().containsAll(eqClasses);
    }
    
    private Node<OWLClass> nativeClassesToNode(long[] nativeClasses) {
        // All returned classes are collected into one node, so the core's array is treated as a
        // single equivalence class.
        return new OWLClassNode(entityMap.getClassesAsSet(nativeClasses));
    }
    
    private NodeSet<OWLClass> nativeClassesToNodeSet(long[] nativeClasses) {
        OWLClassNodeSet nodeSet = new OWLClassNodeSet();
        
        // A null array from the core yields an empty node set. Each pointer costs one extra native
        // equivalence lookup.
        if (nativeClasses != null) {
            for (long classPtr : nativeClasses)
                nodeSet.addNode(getEquivalentClasses(entityMap.getClass(classPtr)));
        }
        
        return nodeSet;
    }
    
    // Native methods
    
    static native long nAlloc(AxiomProvider axiomProvider);
    /**
     * Frees the whole core; it is invoked only from the Runnable built in getDestructor.
     */
    static native void nFree(long corePtr);
    /**
     * In all native declarations the individualType parameter receives IndividualType.value, and
     * every pointer argument comes from the entity map or from a SemanticDescription.
     */
    static native void nLoadIndividual(long corePtr, long individualPtr,
            long descPtr, long individualType);
    static native void nLoadIndividuals(long corePtr,
            AxiomProvider axiomProvider, long individualType);
    static native void nTellIndividualType(long corePtr,
            long individualPtr, long individualType);
    static native void nUnloadIndividual(long corePtr,
            long individualPtr);
    static native long[] nUnloadIndividuals(long corePtr,
            long individualType);
    static native long[] nGetTBox(long corePtr);
    static native long[] nGetABox(long corePtr);
    static native long[] nGetIndividuals(long corePtr,
            long individualType);
    static native long nClassGetDesc(long corePtr, long classPtr);
    static native long nIndividualGetDesc(long corePtr,
            long individualPtr);
    static native void nClassify(long corePtr);
    static native boolean nIsClassified(long corePtr);
    static native boolean nIsCoherent(long corePtr);
    static native void nDescNormalize(long corePtr, long descPtr);
    static native void nDescFold(long corePtr, long descPtr);
    static native boolean nDescIsSatisfiable(long corePtr, long descPtr);
    /**
     * The subsumer comes before the subsumed. The Java wrappers swap their own argument order to
     * match this.
     */
    static native boolean nDescSubsumes(long corePtr,
            long subsumerPtr, long subsumedPtr);
    static native boolean nClassIsSatisfiable(long corePtr,
            long classPtr);
    static native boolean nClassSubsumes(long corePtr,
            long superClassPtr, long subClassPtr);
    static native long[] nGetSubClasses(long corePtr,
            long classPtr, boolean direct);
    static native long[] nGetSuperClasses(long corePtr,
            long classPtr, boolean direct);
    static native long[] nEquivalentClasses(long corePtr,
            long classPtr);
    static native boolean nIndividualIsConsistent(long corePtr,
            long individualPtr);
    static native boolean nIndividualSubsumes(long corePtr,
            long subsumerPtr, long subsumedPtr);
    static native boolean nIndividualIsInstance(long corePtr,
            long individualPtr, long classPtr);
    static native boolean nIndividualIsCompatible(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nIndividualAbduction(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nIndividualBonus(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nIndividualContraction(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nIndividualCovering(long corePtr,
            long rightPtr);
    static native long nIndividualDifference(long corePtr,
            long lhsPtr, long rhsPtr);
    static native double nIndividualMaxPenalty(long corePtr,
            long individualPtr);
    static native boolean nDescIsCompatible(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nDescAbduction(long leftPtr, long rightPtr);
    /**
     * Unlike nDescAbduction, bonus, contraction, covering and difference on descriptions all
     * receive the core handle.
     */
    static native long[] nDescBonus(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nDescContraction(long corePtr,
            long leftPtr, long rightPtr);
    static native long[] nDescCovering(long corePtr, long rightPtr);
    static native long nDescDifference(long corePtr,
            long lhsPtr, long rhsPtr);
    static native double nDescMaxPenalty(long descPtr);
}

package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.ClassExpressionType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

/**
 * Collection of atomic concepts (i.e. {@link AtomicConcept}), and universal roles (i.e. {@link UniversalRole})
 * that describes the content of a resource or a service request.
 * <p>
 * Java view of a native semantic description made of atomic concepts, negated concepts, at-least
 * roles, at-most roles and universal roles. Every mutator first requires that this object owns its
 * native pointer.
 * <p>
 * For performance benefits, the {@link SemanticDescription} backing instances are allocated in native memory,
 * and will not be automatically garbage collected like the rest of Java objects. Owned memory is instead
 * freed by the native destructor of the instance once it's no longer needed.
 * <p>
 * When creating instances of {@link SemanticDescription}, use the {@link DataFactory} object as a factory.
 *
 * @see AtomicConcept
 * @see UniversalRole
 * @see DataFactory
 */
public class SemanticDescription extends NativeObject {
    static {
        // Loads the native library in the static initializer, so it is present before any native
        // method below can run.
        NativeLibraryLoader.load();
    }

    static native long nAlloc();
    static native void nFree(long ptr);
    static native long nCopy(long ptr);

    static native long[] nGetAtomics(long ptr);
    static native long[] nGetNegated(long ptr);
    static native long[] nGetGtRoles(long ptr);
    static native long[] nGetLtRoles(long ptr);
    static native long[] nGetUvRoles(long ptr);

    static native void nAddAtomic(long ptr, long entityPtr);
    static native void nAddNegated(long ptr, long entityPtr);
    static native void nAddGtRole(long ptr, long propertyPtr, long cardinality);
    static native void nAddLtRole(long ptr, long propertyPtr, long cardinality);
    static native void nAddUvRole(long ptr, long propertyPtr, long fillerPtr);
    static native void nIntersect(long ptr, long semanticDescription);

    // Lifecycle
    /**
     * Raw native handle. It becomes 0 after disownSemDescPtr, so later native calls on this
     * instance receive 0.
     */
    private long semDescPtr;
    /**
     * Has two roles: it decides whether the destructor frees the pointer, and it is the guard
     * checked by every mutator.
     * When false, mutators throw and the destructor frees nothing; the native memory then belongs
     * to someone else. The destructor shares this flag and reads it when it runs, so memory given
     * up after tracking, by disownSemDescPtr or setOwned(false), is not freed here.
     */
    private final AtomicBoolean owned;

    private EntityMap getEntityMap() {
        return getFactory().getEntityMap();
    }

    /**
     * Wrap a native SemanticDescription pointer. Pass owned = false for memory that another
     * object frees, such as a universal role filler.
     *
     * @param semDescPtr A native semantic description pointer
     * @param factory The DataFactory that created the semantic description.
     * @param owned Should be true if the pointer was allocated by the caller. If true, then the SemanticDescription will
     *              free the pointer during native cleanup.
     */
    SemanticDescription(long semDescPtr, DataFactory factory, boolean owned) {
        super(factory);
        this.semDescPtr = semDescPtr;
        this.owned = new AtomicBoolean(owned);
    }

    /**
     * Allocate a new, empty SemanticDescription with a freshly allocated native peer.
     *
     * @param factory The DataFactory that created the semantic description.
     */
    SemanticDescription(DataFactory factory) {
        this(nAlloc(), factory, true);
    }

    /**
     * Copy an existing SemanticDescription and allocate a new native object for the copy.
     *
     * @param other The SemanticDescription to copy.
     */
    SemanticDescription(SemanticDescription other) {
        // The copy is always owned, even when the source is a borrowed, unowned wrapper. This
        // makes the copy mutable and responsible for freeing its own native peer.
        super(other.getFactory());
        this.semDescPtr = other.copySemDescPtr();
        this.owned = new AtomicBoolean(true);
    }

    /**
     * The returned Runnable captures the pointer value at call time, not the field, and the
     * ownership flag. It never references this object, which lets it run after the object is
     * unreachable.
     */
    @Override
    Runnable getDestructor() {
        Runnable destructor;

        // Checked when the destructor is built. An unowned or zero pointer gets a no-op, so a
        // borrowed native peer is never freed by this wrapper.
        final long ptr = semDescPtr;
        final AtomicBoolean stillOwned = owned;
        if (owned.get() && ptr != 0) {
            destructor = () -> {
                if (stillOwned.get()) nFree(ptr);
            };
        } else {
            destructor = () -> {
            };
        }

        return destructor;
    }

    /**
     * Throw an IllegalStateException if the SemanticDescription is modified when it is not owned.
     */
    void throwIfNotOwned() {
        // An unowned wrapper points at native data held by something else, such as a universal
        // role's filler. Mutating it would change that other object's data.
        if (!owned.get()) throw new IllegalStateException("Attempted to mutate an unowned SemanticDescription.");
    }

    /**
     * Checks if the current {@link SemanticDescription} owns the underlying memory.
     * Calling mutation operations on a non-owned {@code SemanticDescription} (e.g. {@link #addAtomicConcept})
     * will result in an {@link IllegalStateException}.
     *
     * @return a boolean indicating if the current resource owns the underlying memory.
     */
    public boolean isOwned() {
        return owned.get();
    }

    /**
     * Toggles the ownership of the current {@code SemanticDescription}.
     * If the ownership is disabled, the underlying memory will not be freed by its destructor.
     *
     * This will affect the invocation of nFree at garbage
     * collection time. If the SemanticDescription is set to owned,
     * then it is assumed that the JVM is responsible for freeing the native
     * heap associated with the SemanticDescription.
     *
     * @param owned whether the current {@code SemanticDescription} should own the underlying memory.
     */
    public void setOwned(boolean owned) {
        this.owned.set(owned);
    }

    /**
     * @return the native semantic description pointer.
     */
    long getSemDescPtr() {
        return semDescPtr;
    }

    /**
     * Copy a new semantic description and return the native pointer.
     *
     * @return a duplicate of the internal semDescPtr.
     */
    long copySemDescPtr() {
        return nCopy(semDescPtr);
    }

    /**
     * Give up ownership of the internal semDescPtr. Afterwards the caller is responsible for
     * freeing the returned pointer, and this instance holds 0.
     *
     * @return the internal semDescPtr.
     */
    long disownSemDescPtr() {
        // The assert only runs when assertions are enabled. Afterwards this object holds pointer 0
        // and is unowned, so its mutators throw.
        assert owned.get() : "Attempted to disown unowned SemanticDescription";
        final long ptr = semDescPtr;
        owned.set(false);
        semDescPtr = 0;
        return ptr;
    }

    // Component getters
    /**
     * Returns a stream of the atomic concepts contained in the current {@link SemanticDescription}.
     *
     * @return a stream of atomic concepts.
     * @see AtomicConcept
     */
    public Stream<AtomicConcept> getAtomicConcepts() {
        final var factory = getFactory();
        final var atomics = nGetAtomics(semDescPtr);

        // The native side returns null when there are no components of this kind, which becomes an
        // empty stream.
        if (atomics == null) {
            return Stream.empty();
        }

        return Arrays.stream(atomics).mapToObj(
                i -> new AtomicConcept(i, factory)
        );
    }

    /**
     * Returns a stream of the negated atomic concepts contained in the current {@link SemanticDescription}.
     *
     * @return a stream of negated atomic concepts.
     * @see AtomicConcept
     */
    public Stream<AtomicConcept> getNegatedConcepts() {
        final var factory = getFactory();
        final var negated = nGetNegated(semDescPtr);

        if (negated == null) {
            return Stream.empty();
        }

        return Arrays.stream(negated).mapToObj(
                i -> new AtomicConcept(i, factory)
        );
    }

    // Native role arrays hold (propertyPtr, value) pairs side by side
    /**
     * Returns a stream of the greater-than-roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of greater-than-roles.
     * @see CardinalityRole
     */
    public Stream<CardinalityRole> getGreaterThanRoles() {
        final var factory = getFactory();
        final var roles = nGetGtRoles(semDescPtr);

        if (roles == null) {
            return Stream.empty();
        }

        // Pairs are read side by side. A length-4 array gives roles (roles[0], roles[1]) and
        // (roles[2], roles[3]). Integer division drops an odd trailing element.
        return IntStream.range(0, roles.length/2).mapToObj(
                i -> new CardinalityRole(roles[2*i], roles[2 * i + 1], factory)
        );
    }

    /**
     * Returns a stream of the less-than-roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of less-than-roles.
     * @see CardinalityRole
     */
    public Stream<CardinalityRole> getLessThanRoles() {
        final var factory = getFactory();
        final var roles = nGetLtRoles(semDescPtr);

        if (roles == null) {
            return Stream.empty();
        }

        return IntStream.range(0, roles.length/2).mapToObj(
                i -> new CardinalityRole(roles[2*i], roles[2 * i + 1], factory)
        );
    }

    /**
     * Returns a stream of the universal roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of universal roles.
     * @see UniversalRole
     */
    public Stream<UniversalRole> getUniversalRoles() {
        final var factory = getFactory();
        final var roles = nGetUvRoles(semDescPtr);

        if (roles == null) {
            return Stream.empty();
        }

        // The second value of each pair is a filler description pointer. It is wrapped with
        // owned=false so the returned role never frees a filler that stays inside this
        // description, and it holds this description, so the filler lives as long as the role.
        return IntStream.range(0, roles.length/2).mapToObj(
                i -> new UniversalRole(roles[2*i], roles[2 * i + 1], factory, false).borrowedFrom(this)
        );
    }

    // Adding from OWL expressions
    public void add(OWLClassExpression exp){
        // Only the listed expression kinds are stored. Any other kind falls to the default branch
        // and is ignored without error.
        switch(exp.getClassExpressionType()) {
            case OWL_CLASS:
                add((OWLClass) exp);
                break;
            case OBJECT_COMPLEMENT_OF:
                add((OWLObjectComplementOf) exp);
                break;
            case OBJECT_INTERSECTION_OF:
                add((OWLObjectIntersectionOf) exp);
                break;
            case OBJECT_SOME_VALUES_FROM:
                add((OWLObjectSomeValuesFrom) exp);
                break;
            case OBJECT_ALL_VALUES_FROM:
                add((OWLObjectAllValuesFrom) exp);
                break;
            case OBJECT_MIN_CARDINALITY:
                add((OWLObjectMinCardinality) exp);
                break;
            case OBJECT_MAX_CARDINALITY:
                add((OWLObjectMaxCardinality) exp);
                break;
            case OBJECT_EXACT_CARDINALITY:
                add((OWLObjectExactCardinality) exp);
                break;
            default: break;
        }
    }

    public void add(OWLObjectIntersectionOf exp) {
        // Nested intersections are flattened: each operand is added into this same description.
        for (final var operand : exp.getOperands()) {
            add(operand);
        }
    }

    public void add(OWLClass exp) {
        addAtomicConcept(exp);
    }

    public void add(OWLObjectComplementOf exp) {
        final var operand = exp.getOperand();
        // Only the complement of a named class can be stored. The complement of a compound
        // expression is dropped.
        if (operand.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
            addNegatedConcept((OWLClass) operand);
        }
    }

    public void add(OWLObjectMaxCardinality exp) {
        final var property = exp.getProperty();
        // Anonymous properties, such as inverses, have no entity pointer and are skipped. The same
        // applies in the other role cases below.
        if (!property.isAnonymous())
            addLessThanRole((OWLObjectProperty) property, exp.getCardinality());
    }

    public void add(OWLObjectMinCardinality exp) {
        final var property = exp.getProperty();
        if (!property.isAnonymous())
            addGreaterThanRole((OWLObjectProperty) property, exp.getCardinality());
    }

    public void add(OWLObjectExactCardinality exp) {
        final var property = exp.getProperty();
        // Exact cardinality n is stored as two bounds. For example, exactly 2 becomes at-least 2
        // plus at-most 2.
        if (!property.isAnonymous()) {
            final var cardinality = exp.getCardinality();
            addGreaterThanRole((OWLObjectProperty) property, cardinality);
            addLessThanRole((OWLObjectProperty) property, cardinality);
        }
    }

    public void add(OWLObjectSomeValuesFrom exp) {
        final var property = exp.getProperty();
        // An existential is kept as at-least 1 on the property. Its filler is not recorded.
        if (!property.isAnonymous())
            addGreaterThanRole((OWLObjectProperty) property, 1);
    }

    public void add(OWLObjectAllValuesFrom exp) {
        final var property = exp.getProperty();
        // The filler expression is turned into a separate description through the factory before
        // being attached.
        if (!property.isAnonymous())
            addUniversalRole((OWLObjectProperty) property, getFactory().newDescription(exp.getFiller()));
    }

    // Add components
    /**
     * Adds an atomic concept to the current {@code SemanticDescription}.
     *
     * @param concept the atomic concept to be added.
     * @see AtomicConcept
     */
    public void addAtomicConcept(AtomicConcept concept) {
        addAtomicConcept(concept.getOWLClass());
    }

    /**
     * Adds an atomic concept to the current {@code SemanticDescription}.
     *
     * @param owlClass the atomic concept to be added.
     */
    public void addAtomicConcept(OWLClass owlClass) {
        throwIfNotOwned();
        // The entity map translates the OWL class into the native pointer that the native side
        // expects.
        nAddAtomic(semDescPtr, getEntityMap().getPtr(owlClass));

    }

    /**
     * Adds an atomic concept to the current {@code SemanticDescription}.
     *
     * @param iri the IRI of the atomic concept to be added.
     */
    public void addAtomicConcept(IRI iri) {
        addAtomicConcept(getFactory().getOWLClass(iri));
    }

    /**
     * Adds the atomic concepts contained in a collection to the current {@code SemanticDescription}.
     *
     * @param concepts the collection of atomic concepts to be added.
     * @see AtomicConcept
     */
    public void addAtomicConcepts(Iterable<AtomicConcept> concepts) {
        for (final var concept : concepts) {
            addAtomicConcept(concept);
        }
    }

    /**
     * Adds a negated atomic concept to the current {@code SemanticDescription}.
     *
     * @param concept the negated atomic concept to be added.
     * @see AtomicConcept
     */
    public void addNegatedConcept(AtomicConcept concept) {
        addNegatedConcept(concept.getOWLClass());
    }

    /**
     * Adds a negated atomic concept to the current {@code SemanticDescription}.
     *
     * @param owlClass the negated atomic concept to be added.
     */
    public void addNegatedConcept(OWLClass owlClass) {
        throwIfNotOwned();
        nAddNegated(semDescPtr, getEntityMap().getPtr(owlClass));
    }

    /**
     * Adds a negated atomic concept to the current {@code SemanticDescription}.
     *
     * @param iri the IRI of the negated atomic concept to be added.
     */
    public void addNegatedConcept(IRI iri) {
        addNegatedConcept(getFactory().getOWLClass(iri));
    }

    /**
     * Adds the negated atomic concepts contained in a collection to the current {@code SemanticDescription}.
     *
     * @param concepts the collection of negated atomic concepts to be added.
     * @see AtomicConcept
     */
    public void addNegatedConcepts(Iterable<AtomicConcept> concepts) {
        for (final var concept : concepts) {
            addNegatedConcept(concept);
        }
    }

    /**
     * Adds a greater-than-role to the current {@code SemanticDescription}.
     *
     * @param role the greater-than-role to be added.
     * @see CardinalityRole
     */
    public void addGreaterThanRole(CardinalityRole role) {
        addGreaterThanRole(role.getObjectProperty(), role.getCardinality());
    }

    /**
     * Adds a greater-than-role to the current {@code SemanticDescription}.
     *
     * @param property    the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addGreaterThanRole(OWLObjectProperty property, long cardinality) {
        throwIfNotOwned();
        nAddGtRole(semDescPtr, getEntityMap().getPtr(property), cardinality);
    }

    /**
     * Adds a greater-than-role to the current {@code SemanticDescription}.
     *
     * @param iri the IRI of the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addGreaterThanRole(IRI iri, long cardinality) {
        addGreaterThanRole(getFactory().getOWLObjectProperty(iri), cardinality);
    }

    /**
     * Adds the greater-than-roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of greater-than-roles to be added.
     * @see CardinalityRole
     */
    public void addGreaterThanRoles(Iterable<CardinalityRole> roles) {
        for (final var role : roles) {
            addGreaterThanRole(role);
        }
    }

    /**
     * Adds a less-than-role to the current {@code SemanticDescription}.
     *
     * @param role the less-than-role to be added.
     * @see CardinalityRole
     */
    public void addLessThanRole(CardinalityRole role) {
        addLessThanRole(role.getObjectProperty(), role.getCardinality());
    }

    /**
     * Adds a less-than-role to the current {@code SemanticDescription}.
     *
     * @param property    the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addLessThanRole(OWLObjectProperty property, long cardinality) {
        throwIfNotOwned();
        nAddLtRole(semDescPtr, getEntityMap().getPtr(property), cardinality);
    }

    /**
     * Adds a less-than-role to the current {@code SemanticDescription}.
     *
     * @param iri the IRI of the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addLessThanRole(IRI iri, long cardinality) {
        addLessThanRole(getFactory().getOWLObjectProperty(iri), cardinality);
    }

    /**
     * Adds the less-than-roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of less-than-roles to be added.
     * @see CardinalityRole
     */
    public void addLessThanRoles(Iterable<CardinalityRole> roles) {
        for (final var role : roles) {
            addLessThanRole(role);
        }
    }

    /**
     * Adds a universal role to the current {@link SemanticDescription}.
     *
     * @param role the universal role to be added.
     * @see UniversalRole
     */
    public void addUniversalRole(UniversalRole role) {
        throwIfNotOwned();
        final long propertyPtr = getEntityMap().getPtr(role.getProperty());
        nAddUvRole(semDescPtr, propertyPtr, role.getFillerPtr());
    }

    /**
     * Adds a universal role to the current {@link SemanticDescription}.
     *
     * @param property the object property of the entity.
     * @param filler   the semantic description filler of the universal role.
     * @see UniversalRole
     */
    public void addUniversalRole(OWLObjectProperty property, SemanticDescription filler) {
        throwIfNotOwned();
        // Only this description's ownership is checked. The filler is passed by its raw pointer,
        // and its own ownership flag is left unchanged.
        nAddUvRole(semDescPtr, getEntityMap().getPtr(property), filler.semDescPtr);
    }

    /**
     * Adds a universal role to the current {@link SemanticDescription}.
     *
     * @param iri the IRI of the role property.
     * @param filler      the semantic description filler of the universal role.
     * @see UniversalRole
     */
    public void addUniversalRole(IRI iri, SemanticDescription filler) {
        addUniversalRole(getFactory().getOWLObjectProperty(iri), filler);
    }

    /**
     * Adds the universal roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of universal roles to be added.
     * @see UniversalRole
     */
    public void addUniversalRoles(Iterable<UniversalRole> roles) {
        for (final var role : roles) {
            addUniversalRole(role);
        }
    }

    // Algebra
    /**
     * Computes the intersection of the current {@code SemanticDescription}
     * with the one passed as parameter.
     *
     * @param other the {@code SemanticDescription} to be intersected.
     */
    public void intersect(SemanticDescription other) {
        throwIfNotOwned();
        // Only this description must be owned. The other description is read by pointer and its
        // ownership is not checked.
        nIntersect(semDescPtr, other.semDescPtr);
    }

    // Conversion
    public OWLObjectIntersectionOf asOWLObjectIntersectionOf(){
        // A set collapses equal operands. An empty description yields an intersection with no
        // operands.
        Set<OWLClassExpression> operands = new HashSet<>();
        getAtomicConcepts().forEach(c -> operands.add(c.asOWLClass()));
        getNegatedConcepts().forEach(c -> operands.add(c.asOWLObjectComplementOf()));
        getGreaterThanRoles().forEach(r -> operands.add(r.asOWLObjectMinCardinality()));
        getLessThanRoles().forEach(r -> operands.add(r.asOWLObjectMaxCardinality()));
        getUniversalRoles().forEach(u -> operands.add(u.asOWLObjectAllValuesFrom()));
        return getFactory().getOWLDataFactory().getOWLObjectIntersectionOf(operands);
    }

    @Override
    public String toString() {
        return StringUtils.stringForSemanticDescription(this);
    }
}

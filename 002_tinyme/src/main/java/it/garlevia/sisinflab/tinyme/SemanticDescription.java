package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Collection of atomic concepts (i.e. {@link AtomicConcept}), and universal roles (i.e. {@link UniversalRole})
 * that describes the content of a resource or a service request.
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
public class SemanticDescription {

    static {
        // Loaded once when the class initializes, so every native method below is bound before any
        // instance can call it.
        NativeLibraryLoader.load();
    }

    /**
     * Raw native handle. It becomes 0 after disownSemDescPtr, so later native calls on this
     * instance receive 0.
     */
    private long semDescPtr;
    /**
     * When false, mutators throw and getDestructor frees nothing; the native memory then belongs
     * to someone else.
     */
    private boolean owned;
    /**
     * Weak so a description does not keep its factory alive; every lookup fails with
     * NullPointerException once the factory is collected.
     */
    private final WeakReference<DataFactory> factoryRef;

    private DataFactory getFactory() {
        // Throws NullPointerException rather than returning null when the factory has already been
        // collected.
        return Objects.requireNonNull(factoryRef.get());
    }

    private EntityMap getEntityMap() {
        return getFactory().getEntityMap();
    }

    /**
     * Wraps an existing handle. Pass owned = false for memory that another object frees, such as a
     * universal role filler.
     */
    SemanticDescription(long semDescPtr, DataFactory factory, boolean owned) {
        this.semDescPtr = semDescPtr;
        this.factoryRef = new WeakReference<>(factory);
        this.owned = owned;
    }

    SemanticDescription(DataFactory factory) {
        // Allocates a fresh native description that this instance owns and must free.
        this(nAlloc(), factory, true);
    }

    SemanticDescription(SemanticDescription other) {
        // Deep-copies the native memory so the copy is owned and freed independently, even when
        // the source is unowned.
        this.semDescPtr = other.copySemDescPtr();
        this.factoryRef = other.factoryRef;
        this.owned = true;
    }

    /**
     * The returned Runnable captures the pointer value at call time, not the field. It never
     * references this object, which lets it run after the object is unreachable.
     */
    Runnable getDestructor() {
        final Runnable destructor;

        // A zero pointer (after disowning) or unowned memory yields a no-op, so the same memory is
        // never freed twice.
        if (owned && semDescPtr != 0) {
            destructor = () -> nFree(semDescPtr);
        } else {
            destructor = () -> { };
        }

        return destructor;
    }

    void throwIfNotOwned() {
        if (!owned) {
            throw new IllegalStateException("Attempted to mutate an unowned SemanticDescription.");
        }
    }

    /**
     * Checks if the current {@link SemanticDescription} owns the underlying memory.
     * Calling mutation operations on a non-owned {@code SemanticDescription} (e.g. {@link #addAtomicConcept})
     * will result in an {@link IllegalStateException}.
     *
     * @return a boolean indicating if the current resource owns the underlying memory.
     */
    public boolean isOwned() {
        // Ownership governs both mutation and freeing; see throwIfNotOwned and getDestructor.
        return owned;
    }

    /**
     * Toggles the ownership of the current {@code SemanticDescription}.
     * If the ownership is disabled, the underlying memory will not be freed by its destructor.
     *
     * @param owned whether the current {@code SemanticDescription} should own the underlying memory.
     */
    public void setOwned(boolean owned) {
        // Changes only future getDestructor results; a destructor obtained earlier keeps the
        // ownership it captured.
        this.owned = owned;
    }

    long getSemDescPtr() {
        return semDescPtr;
    }

    long copySemDescPtr() {
        return nCopy(semDescPtr);
    }

    /**
     * Transfers the native memory out of this instance. Afterwards the caller is responsible for
     * freeing the returned pointer, and this instance holds 0.
     */
    long disownSemDescPtr() {
        assert owned : "Attempted to disown unowned SemanticDescription";

        long ptr = this.semDescPtr;

        // Cleared before returning so this instance can neither mutate nor free memory that now
        // belongs elsewhere.
        this.owned = false;
        this.semDescPtr = 0;

        return ptr;
    }

    /**
     * Returns a stream of the atomic concepts contained in the current {@link SemanticDescription}.
     *
     * @return a stream of atomic concepts.
     * @see AtomicConcept
     */
    public Stream<AtomicConcept> getAtomicConcepts() {
        final EntityMap map = getEntityMap();
        // A null result from native code means there are no entries and is turned into an empty
        // stream.
        final long[] result = nGetAtomics(semDescPtr);

        if (result == null) {
            return Stream.empty();
        }

        // Each long is an entity pointer resolved through the factory's EntityMap.
        return Arrays.stream(result).mapToObj(l -> new AtomicConcept(map.getClass(l)));
    }

    /**
     * Returns a stream of the negated atomic concepts contained in the current {@link SemanticDescription}.
     *
     * @return a stream of negated atomic concepts.
     * @see AtomicConcept
     */
    public Stream<AtomicConcept> getNegatedConcepts() {
        final EntityMap map = getEntityMap();
        final long[] result = nGetNegated(semDescPtr);

        if (result == null) {
            return Stream.empty();
        }

        return Arrays.stream(result).mapToObj(l -> new AtomicConcept(map.getClass(l)));
    }

    /**
     * Returns a stream of the greater-than-roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of greater-than-roles.
     * @see CardinalityRole
     */
    public Stream<CardinalityRole> getGreaterThanRoles() {
        final EntityMap map = getEntityMap();
        final long[] result = nGetGtRoles(semDescPtr);

        if (result == null) {
            return Stream.empty();
        }

        // The native array is flat pairs [propertyPtr, cardinality, ...]. For example, {p1, 2, p2,
        // 5} gives two roles with cardinalities 2 and 5. An odd trailing element would be ignored.
        return IntStream.range(0, result.length / 2).mapToObj(i ->
                new CardinalityRole(map.getProperty(result[2 * i]), result[2 * i + 1]));
    }

    /**
     * Returns a stream of the less-than-roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of less-than-roles.
     * @see CardinalityRole
     */
    public Stream<CardinalityRole> getLessThanRoles() {
        final EntityMap map = getEntityMap();
        final long[] result = nGetLtRoles(semDescPtr);

        if (result == null) {
            return Stream.empty();
        }

        return IntStream.range(0, result.length / 2).mapToObj(i ->
                new CardinalityRole(map.getProperty(result[2 * i]), result[2 * i + 1]));
    }

    /**
     * Returns a stream of the universal roles contained in the current {@link SemanticDescription}.
     *
     * @return a stream of universal roles.
     * @see UniversalRole
     */
    public Stream<UniversalRole> getUniversalRoles() {
        final DataFactory factory = getFactory();
        final long[] result = nGetUvRoles(semDescPtr);

        if (result == null) {
            return Stream.empty();
        }

        // Pairs are [propertyPtr, fillerPtr]. The roles are created unowned because the filler
        // memory stays inside this description, so their destructors never free it.
        return IntStream.range(0, result.length / 2).mapToObj(i ->
                new UniversalRole(result[2 * i], result[2 * i + 1], factory, false));
    }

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
        // Entities are passed to native code as EntityMap pointers, not as OWL objects.
        nAddAtomic(semDescPtr, getEntityMap().getPtr(owlClass));
    }

    /**
     * Adds an atomic concept to the current {@code SemanticDescription}.
     *
     * @param classIRI the IRI of the atomic concept to be added.
     */
    public void addAtomicConcept(IRI classIRI) {
        addAtomicConcept(getFactory().getOWLClass(classIRI));
    }

    /**
     * Adds the atomic concepts contained in a collection to the current {@code SemanticDescription}.
     *
     * @param concepts the collection of atomic concepts to be added.
     * @see AtomicConcept
     */
    public void addAtomicConcepts(Iterable<AtomicConcept> concepts) {
        concepts.forEach(this::addAtomicConcept);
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
     * @param classIRI the IRI of the negated atomic concept to be added.
     */
    public void addNegatedConcept(IRI classIRI) {
        addNegatedConcept(getFactory().getOWLClass(classIRI));
    }

    /**
     * Adds the negated atomic concepts contained in a collection to the current {@code SemanticDescription}.
     *
     * @param concepts the collection of negated atomic concepts to be added.
     * @see AtomicConcept
     */
    public void addNegatedConcepts(Iterable<AtomicConcept> concepts) {
        concepts.forEach(this::addNegatedConcept);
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
     * @param propertyIRI the IRI of the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addGreaterThanRole(IRI propertyIRI, long cardinality) {
        addGreaterThanRole(getFactory().getOWLObjectProperty(propertyIRI), cardinality);
    }

    /**
     * Adds the greater-than-roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of greater-than-roles to be added.
     * @see CardinalityRole
     */
    public void addGreaterThanRoles(Iterable<CardinalityRole> roles) {
        roles.forEach(this::addGreaterThanRole);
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
     * @param propertyIRI the IRI of the object property of the entity.
     * @param cardinality the required cardinality for the property.
     */
    public void addLessThanRole(IRI propertyIRI, long cardinality) {
        addLessThanRole(getFactory().getOWLObjectProperty(propertyIRI), cardinality);
    }

    /**
     * Adds the less-than-roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of less-than-roles to be added.
     * @see CardinalityRole
     */
    public void addLessThanRoles(Iterable<CardinalityRole> roles) {
        roles.forEach(this::addLessThanRole);
    }

    /**
     * Adds a universal role to the current {@link SemanticDescription}.
     *
     * @param role the universal role to be added.
     * @see UniversalRole
     */
    public void addUniversalRole(UniversalRole role) {
        // Ownership is checked before the property is resolved, so an unowned description throws
        // even when the role is valid.
        throwIfNotOwned();

        long propertyPtr = getEntityMap().getPtr(role.getProperty());

        // Only the filler's pointer is passed; this description does not take over the role's
        // ownership of the filler.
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
        // Passes the filler's current pointer, which is 0 if the filler was disowned.
        nAddUvRole(semDescPtr, getEntityMap().getPtr(property), filler.semDescPtr);
    }

    /**
     * Adds a universal role to the current {@link SemanticDescription}.
     *
     * @param propertyIRI the IRI of the role property.
     * @param filler      the semantic description filler of the universal role.
     * @see UniversalRole
     */
    public void addUniversalRole(IRI propertyIRI, SemanticDescription filler) {
        addUniversalRole(getFactory().getOWLObjectProperty(propertyIRI), filler);
    }

    /**
     * Adds the universal roles contained in a collection to the current {@code SemanticDescription}.
     *
     * @param roles the collection of universal roles to be added.
     * @see UniversalRole
     */
    public void addUniversalRoles(Iterable<UniversalRole> roles) {
        roles.forEach(this::addUniversalRole);
    }

    /**
     * Computes the intersection of the current {@code SemanticDescription}
     * with the one passed as parameter.
     *
     * @param other the {@code SemanticDescription} to be intersected.
     */
    public void intersect(SemanticDescription other) {
        throwIfNotOwned();
        // Only this description is modified; other can be unowned because it is only read here.
        nIntersect(this.semDescPtr, other.semDescPtr);
    }

    @Override
    public String toString() {
        // Reads everything through the native getters, so it requires the factory to still be
        // alive.
        return StringUtils.stringForSemanticDescription(this);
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

    static native void nIntersect(long ptr, long otherPtr);
}

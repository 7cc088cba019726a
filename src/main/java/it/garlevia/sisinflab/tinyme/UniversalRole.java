package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Object property associated to a semantic description formed by atomic concepts
 * and roles (encoded in the filler, i.e. {@link SemanticDescription}).
 * Pairs a native object-property pointer with a native filler description pointer.
 * <p>
 * For performance benefits, the {@link SemanticDescription} backing instances are allocated in native memory,
 * and will not be automatically garbage collected like the rest of Java objects. An owned filler is instead
 * freed by the native destructor of the role once it's no longer needed.
 * <p>
 * When creating instances of {@link UniversalRole}, use the {@link DataFactory} object as a factory.
 *
 * @see SemanticDescription
 * @see DataFactory
 */
public final class UniversalRole extends NativeObject {
    /**
     * Pointers are fixed for the role's lifetime; only fillerPtr may be owned and freed.
     */
    private final long propertyPtr;
    private final long fillerPtr;
    /**
     * Applies to the filler only. The property pointer is never freed by this class.
     */
    private final boolean owned;

    /**
     * Create a new UniversalRole from a native peer.
     *
     * @param propertyPtr The native ObjectProperty pointer object.
     * @param fillerPtr The native semantic description pointer for the filler.
     * @param factory The DataFactory that created the role
     * @param owned true if this role is responsible for freeing the filler pointer.
     */
    UniversalRole(long propertyPtr, long fillerPtr, DataFactory factory, boolean owned) {
        super(factory);
        this.propertyPtr = propertyPtr;
        this.fillerPtr = fillerPtr;
        this.owned = owned;
    }

    /**
     * Copy an existing UniversalRole, duplicating its native filler.
     *
     * @param other The UniversalRole to copy.
     */
    UniversalRole(UniversalRole other) {
        super(other.getFactory());
        this.propertyPtr = other.propertyPtr;
        // The copy gets its own native filler, so it can free it independently of the source role.
        this.fillerPtr = SemanticDescription.nCopy(other.fillerPtr);
        this.owned = true;
    }

    @Override
    Runnable getDestructor() {
        Runnable destructor;
        final long ptr = fillerPtr;
        if (owned && ptr != 0) {
            destructor = () -> SemanticDescription.nFree(ptr);
        } else {
            destructor = () -> {};
        }
        return destructor;
    }

    /**
     * @return the filler pointer
     */
    long getFillerPtr() {
        return fillerPtr;
    }
    /**
     * Returns the role property.
     *
     * @return the {@link OWLObjectProperty} of the role property.
     */
    public OWLObjectProperty getProperty() {
        return getFactory().getEntityMap().getProperty(propertyPtr);
    }

    /**
     * Returns the role filler, as an unowned SemanticDescription.
     *
     * @return the {@link SemanticDescription} of the role filler.
     * @see SemanticDescription
     */
    public SemanticDescription getFiller() {
        // The wrapper is unowned, so attempts to mutate the returned filler throw. It also never
        // frees the pointer held here, and it holds this role, so the filler lives as long.
        return getFactory().newDescription(fillerPtr, false).borrowedFrom(this);
    }

    // Conversion
    public OWLObjectAllValuesFrom asOWLObjectAllValuesFrom() {
        return getFactory().getOWLDataFactory()
                .getOWLObjectAllValuesFrom(getProperty(), getFiller().asOWLObjectIntersectionOf());
    }

    /**
     * Return a String representation of this UniversalRole.
     */
    @Override
    public String toString() {
        return StringUtils.stringForUniversalRole(this);
    }
}

package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Object property associated to a semantic description formed by atomic concepts
 * and roles (encoded in the filler, i.e. {@link SemanticDescription}).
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
public final class UniversalRole {

    /**
     * Pointers are fixed for the role's lifetime; only fillerPtr may be owned and freed.
     */
    private final long propertyPtr;
    private final long fillerPtr;
    private final boolean owned;

    private final WeakReference<DataFactory> factoryRef;

    private DataFactory getFactory() {
        return Objects.requireNonNull(factoryRef.get());
    }

    UniversalRole(long propertyPtr, long fillerPtr, DataFactory factory, boolean owned) {
        this.propertyPtr = propertyPtr;
        this.fillerPtr = fillerPtr;
        this.factoryRef = new WeakReference<>(factory);
        this.owned = owned;
    }

    UniversalRole(UniversalRole role) {
        this.propertyPtr = role.propertyPtr;
        // Deep-copies the filler so the new role owns its own copy and frees it independently of
        // the source role.
        this.fillerPtr = SemanticDescription.nCopy(role.fillerPtr);
        this.factoryRef = role.factoryRef;
        this.owned = true;
    }

    Runnable getDestructor() {
        final Runnable destructor;

        // Unowned roles, such as those read from a description, never free a filler that the
        // description still holds.
        if (owned && fillerPtr != 0) {
            destructor = () -> SemanticDescription.nFree(fillerPtr);
        } else {
            destructor = () -> { };
        }

        return destructor;
    }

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
     * Returns the role filler.
     *
     * @return the {@link SemanticDescription} of the role filler.
     * @see SemanticDescription
     */
    public SemanticDescription getFiller() {
        // Returned unowned, so the filler cannot be mutated through it and it is never freed by
        // the returned object.
        return getFactory().newDescription(fillerPtr, false);
    }

    @Override
    public String toString() {
        return StringUtils.stringForUniversalRole(this);
    }
}

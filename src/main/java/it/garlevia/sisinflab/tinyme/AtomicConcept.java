/*
 * Wraps a native concept pointer and converts it back into OWL API objects. The pointer is
 * resolved to an OWLClass through the creating DataFactory's EntityMap on every call, and the
 * complement is built with that factory's OWLDataFactory. Nothing is cached, so every conversion
 * needs the factory to still be reachable.
 */
package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;

/**
 * Realization of an atomic concept A. It can be converted either into the OWL class
 * <code>A</code> or into its complement <code>not A</code>.
 */
public final class AtomicConcept extends NativeObject {
    /**
     * Native pointer for the named class; it is resolved through the EntityMap on each use.
     */
    private final long conceptPtr;

    AtomicConcept(long conceptPtr, DataFactory factory) {
        super(factory);
        this.conceptPtr = conceptPtr;
    }

    AtomicConcept(AtomicConcept other) {
        super(other.getFactory());
        // The copy shares the same concept pointer and factory, so nothing native is duplicated.
        conceptPtr = other.conceptPtr;
    }

    /**
     * Returns the OWL class this atomic concept is based on.
     *
     * @return the OWL class at the base of this atomic concept.
     */
    public OWLClass getOWLClass() {
        return getFactory().getEntityMap().getClass(conceptPtr);
    }

    /**
     * Converts this atomic concept into its base OWL class.
     *
     * @return the OWL class at the base of this atomic concept.
     * @see #getOWLClass()
     */
    public OWLClass asOWLClass() {
        return getOWLClass();
    }

    /**
     * Converts this atomic concept into an OWL object complement.
     *
     * @return the object complement of the base class.
     */
    public OWLObjectComplementOf asOWLObjectComplementOf() {
        // A new complement expression is requested from the OWL API on each call.
        return getFactory().getOWLDataFactory().getOWLObjectComplementOf(getOWLClass());
    }

    @Override
    public String toString() {
        return StringUtils.stringForAtomicConcept(this);
    }
}

package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.util.stream.Stream;

import org.semanticweb.owlapi.model.OWLNamedIndividual;

/**
 * Result of a covering: the resources chosen to cover a request, and the part of the request that
 * they leave uncovered.
 */
public final class Composition extends NativeObject {
    /**
     * [uncoveredRequest, individual1, description1, individual2, description2, ...]. Only the
     * uncovered request belongs to this object; the resource descriptions are borrowed from the core.
     */
    private final long[] nativeComposition;

    /**
     * Wrap a native composition.
     *
     * @param nativeComposition The native result.
     * @param factory The DataFactory that created the result.
     */
    Composition(long[] nativeComposition, DataFactory factory) {
        super(factory);
        this.nativeComposition = nativeComposition;
    }

    @Override
    Runnable getDestructor() {
        Runnable destructor;
        final long uncovered = nativeComposition[0];
        if (uncovered != 0) {
            destructor = () -> SemanticDescription.nFree(uncovered);
        } else {
            destructor = () -> {};
        }
        return destructor;
    }

    /**
     * @return the uncovered part of the request as an unowned SemanticDescription.
     */
    public SemanticDescription getUncoveredRequest() {
        return getFactory().newDescription(nativeComposition[0], false).borrowedFrom(this);
    }

    /**
     * @return the resources of the cover, each with its description.
     */
    public Stream<EntityDescription<OWLNamedIndividual>> getCoverResources() {
        return getFactory().newABox(nativeComposition, 1);
    }

    @Override
    public String toString() {
        return StringUtils.stringForComposition(this);
    }
}

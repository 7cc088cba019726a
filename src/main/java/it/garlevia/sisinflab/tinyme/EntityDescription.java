package it.garlevia.sisinflab.tinyme;

import org.semanticweb.owlapi.model.OWLEntity;

/**
 * Semantic description of an entity: a class of the TBox or an individual of the ABox.
 *
 * @param <T> <code>OWLClass</code> or <code>OWLNamedIndividual</code>
 * @see SemanticDescription
 * @see DataFactory
 */
public final class EntityDescription<T extends OWLEntity> extends SemanticDescription {
    private final T entity;

    /**
     * Create a new, empty description of an entity.
     *
     * @param entity The described entity.
     * @param factory The DataFactory that created the description.
     */
    EntityDescription(T entity, DataFactory factory) {
        super(factory);
        this.entity = entity;
    }

    /**
     * Copy an existing EntityDescription, duplicating its native description.
     *
     * @param other The EntityDescription to copy.
     */
    EntityDescription(EntityDescription<T> other) {
        super(other);
        this.entity = other.entity;
    }

    /**
     * Wrap a native description of an entity.
     *
     * @param entity The described entity.
     * @param nativeDescription A native semantic description pointer.
     * @param factory The DataFactory that created the description.
     * @param owned true if this description is responsible for freeing the native pointer.
     */
    EntityDescription(T entity, long nativeDescription, DataFactory factory, boolean owned) {
        super(nativeDescription, factory, owned);
        this.entity = entity;
    }

    /**
     * @return the described entity.
     */
    public T getEntity() {
        return entity;
    }
}

/*
 * Holds a native property pointer together with a cardinality value and converts the pair into any
 * of the three OWL cardinality restrictions. The property is resolved through the creating
 * DataFactory's EntityMap on each call, and each conversion builds a new restriction with that
 * factory's OWLDataFactory. The value object does not record whether it means at least, at most or
 * exactly; the caller picks the reading by choosing the conversion method.
 */
package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Realization of a simple cardinality role of the form <i>nR</i>, where n is a natural number and R is a role name.
 *
 * <p> It can be converted into an <code>OWLObjectMinCardinality</code> representing
 * <code>&ge; n R</code>, an <code>OWLObjectMaxCardinality</code> representing <code>&le; n R</code>
 * or an <code>OWLObjectExactCardinality</code> representing <code>= n R</code>.
 */
public final class CardinalityRole extends NativeObject {

    private final long propertyPtr;
    /**
     * Stored as a long, but narrowed to int whenever an OWL restriction is built.
     */
    private final long cardinality;

    CardinalityRole(long propertyPtr, long cardinality, DataFactory factory) {
        super(factory);
        this.propertyPtr = propertyPtr;
        this.cardinality = cardinality;
    }

    /**
     * The copy reuses the same property pointer and cardinality; no native data is duplicated.
     */
    CardinalityRole(CardinalityRole other) {
        super(other.getFactory());
        propertyPtr = other.propertyPtr;
        cardinality = other.cardinality;
    }

    /**
     * Returns the object property for this role.
     * @return the object property as an <code>OWLObjectProperty</code>.
     */
    public OWLObjectProperty getObjectProperty() {
        // Looked up on every call, so it requires the factory to still be reachable.
        return getFactory().getEntityMap().getProperty(propertyPtr);
    }

    /**
     * Returns the cardinality constraint.
     * @return the cardinality constraint as a <code>long</code>.
     */
    public long getCardinality() {
        return cardinality;
    }

    /**
     * Converts this role into an OWL maximum object cardinality restriction.
     * @return the corresponding <code>OWLObjectMaxCardinality</code>.
     */
    public OWLObjectMaxCardinality asOWLObjectMaxCardinality() {
        // The OWL API factory methods take an int cardinality, hence the cast here and in the two
        // methods below.
        return getFactory().getOWLDataFactory().getOWLObjectMaxCardinality((int) cardinality, getObjectProperty());
    }

    /**
     * Converts this role into an OWL minimum object cardinality restriction.
     * @return the corresponding <code>OWLObjectMinCardinality</code>.
     */
    public OWLObjectMinCardinality asOWLObjectMinCardinality() {
        return getFactory().getOWLDataFactory().getOWLObjectMinCardinality((int) cardinality, getObjectProperty());
    }

    /**
     * Converts this role into an OWL exact object cardinality restriction.
     * @return the corresponding <code>OWLObjectExactCardinality</code>.
     */
    public OWLObjectExactCardinality asOWLObjectExactCardinality() {
        return getFactory().getOWLDataFactory().getOWLObjectExactCardinality((int) cardinality, getObjectProperty());
    }

    @Override
    public String toString() {
        return StringUtils.stringForCardinalityRole(this);
    }
}

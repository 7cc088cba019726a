/*
 * Gives every wrapper a weak back-reference to its DataFactory, so the wrapper does not keep the
 * factory alive.
 */
package it.garlevia.sisinflab.tinyme;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Base class for objects requiring a back-reference to the <code>DataFactory</code> they were created with.
 */
public class NativeObject {

    private final WeakReference<DataFactory> factoryRef;
    /**
     * The object that frees the native memory this one only reads, such as the description that
     * holds a universal role's filler. Holding it keeps that memory alive as long as this view.
     */
    private Object owner;

    DataFactory getFactory() {
        // Throws NullPointerException once the factory has been garbage-collected.
        return Objects.requireNonNull(factoryRef.get());
    }

    NativeObject(DataFactory factory) {
        factoryRef = new WeakReference<>(factory);
    }

    /**
     * Marks this object as a view of native memory freed by owner.
     */
    @SuppressWarnings("unchecked")
    <T extends NativeObject> T borrowedFrom(Object owner) {
        this.owner = owner;
        return (T) this;
    }

    /**
     * Returns the action that frees the native memory held by this object. It does nothing here:
     * AtomicConcept and CardinalityRole hold no native memory and are never tracked.
     */
    Runnable getDestructor() {
        return () -> {};
    }
}

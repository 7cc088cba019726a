package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

/**
 * Result of a concept abduction: the hypothesis, that is what the resource should also have to
 * meet the request, and its penalty.
 */
public final class Abduction extends NativeObject {
    private final long hypothesisPtr;
    private final double penalty;

    /**
     * Wrap a native abduction.
     *
     * @param nativeAbduction The native result: [hypothesis, penalty], the penalty as raw double bits.
     * @param factory The DataFactory that created the result.
     */
    Abduction(long[] nativeAbduction, DataFactory factory) {
        super(factory);
        this.hypothesisPtr = nativeAbduction[0];
        this.penalty = Double.longBitsToDouble(nativeAbduction[1]);
    }

    @Override
    Runnable getDestructor() {
        Runnable destructor;
        final long ptr = hypothesisPtr;
        if (ptr != 0) {
            destructor = () -> SemanticDescription.nFree(ptr);
        } else {
            destructor = () -> {};
        }
        return destructor;
    }

    /**
     * @return the hypothesis as an unowned SemanticDescription.
     */
    public SemanticDescription getHypothesis() {
        return getFactory().newDescription(hypothesisPtr, false).borrowedFrom(this);
    }

    /**
     * @return the penalty of the hypothesis.
     */
    public double getPenalty() {
        return penalty;
    }

    @Override
    public String toString() {
        return StringUtils.stringForAbduction(this);
    }
}

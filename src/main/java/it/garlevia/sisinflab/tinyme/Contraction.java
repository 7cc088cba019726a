package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

/**
 * Result of a concept contraction: the part of the request to give up, the part to keep, that is
 * compatible with the resource, and the penalty of giving up.
 */
public final class Contraction extends NativeObject {
    private final long giveUpPtr;
    private final long keepPtr;
    private final double penalty;

    /**
     * Wrap a native contraction.
     *
     * @param nativeContraction The native result: [giveUp, keep, penalty], the penalty as raw double bits.
     * @param factory The DataFactory that created the result.
     */
    Contraction(long[] nativeContraction, DataFactory factory) {
        super(factory);
        this.giveUpPtr = nativeContraction[0];
        this.keepPtr = nativeContraction[1];
        this.penalty = Double.longBitsToDouble(nativeContraction[2]);
    }

    @Override
    Runnable getDestructor() {
        Runnable destructor;
        final long giveUp = giveUpPtr;
        final long keep = keepPtr;
        if (giveUp != 0 || keep != 0) {
            destructor = () -> {
                SemanticDescription.nFree(giveUp);
                SemanticDescription.nFree(keep);
            };
        } else {
            destructor = () -> {};
        }
        return destructor;
    }

    /**
     * @return the part to give up as an unowned SemanticDescription.
     */
    public SemanticDescription getGiveUp() {
        return getFactory().newDescription(giveUpPtr, false).borrowedFrom(this);
    }

    /**
     * @return the part to keep as an unowned SemanticDescription.
     */
    public SemanticDescription getKeep() {
        return getFactory().newDescription(keepPtr, false).borrowedFrom(this);
    }

    /**
     * @return the penalty of the part given up.
     */
    public double getPenalty() {
        return penalty;
    }

    @Override
    public String toString() {
        return StringUtils.stringForContraction(this);
    }
}

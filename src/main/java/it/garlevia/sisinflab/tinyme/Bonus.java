package it.garlevia.sisinflab.tinyme;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

/**
 * Result of a bonus inference: the surplus, that is what the resource offers beyond the request,
 * and its incentive.
 */
public final class Bonus extends NativeObject {
    private final long surplusPtr;
    private final double incentive;

    /**
     * Wrap a native bonus.
     *
     * @param nativeBonus The native result: [surplus, incentive], the incentive as raw double bits.
     * @param factory The DataFactory that created the result.
     */
    Bonus(long[] nativeBonus, DataFactory factory) {
        super(factory);
        this.surplusPtr = nativeBonus[0];
        this.incentive = Double.longBitsToDouble(nativeBonus[1]);
    }

    @Override
    Runnable getDestructor() {
        Runnable destructor;
        final long ptr = surplusPtr;
        if (ptr != 0) {
            destructor = () -> SemanticDescription.nFree(ptr);
        } else {
            destructor = () -> {};
        }
        return destructor;
    }

    /**
     * @return the surplus as an unowned SemanticDescription.
     */
    public SemanticDescription getSurplus() {
        return getFactory().newDescription(surplusPtr, false).borrowedFrom(this);
    }

    /**
     * @return the incentive of the surplus.
     */
    public double getIncentive() {
        return incentive;
    }

    @Override
    public String toString() {
        return StringUtils.stringForBonus(this);
    }
}

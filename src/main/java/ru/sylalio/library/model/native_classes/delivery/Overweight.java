package ru.sylalio.library.model.native_classes.delivery;

/**
 * A weight band in grams (from, to) and the extra delivery charge for a cart inside it.
 */
public class Overweight {

    private double from;
    private double to;
    private double extra;

    public double getFrom() {
        return from;
    }

    public double getTo() {
        return to;
    }

    public double getExtra() {
        return extra;
    }

    /**
     * A band takes weights over its lower bound up to and including its upper bound, so a weight
     * on a boundary shared by two bands falls in the lower one.
     */
    public boolean contains(double weight) {
        return from < weight && weight <= to;
    }
}

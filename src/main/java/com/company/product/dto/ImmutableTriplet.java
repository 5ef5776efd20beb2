/*
 * Holds three values fixed at construction. Equality and hash code use all three values in order
 * and allow nulls, so a triplet can serve as a map or set key whenever its values can.
 */
package com.company.product.dto;

import java.util.Objects;

/**
 * A triplet whose values are set once, in the constructor.
 */
public class ImmutableTriplet<A, B, C> implements Triplet<A, B, C> {

    private final A one;
    private final B two;
    private final C three;

    public ImmutableTriplet(A one, B two, C three) {
        this.one = one;
        this.two = two;
        this.three = three;
    }

    @Override
    public A getOne() {
        return one;
    }

    @Override
    public B getTwo() {
        return two;
    }

    @Override
    public C getThree() {
        return three;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only another ImmutableTriplet can be equal, even when a different Triplet implementation
        // holds the same three values.
        if (!(o instanceof ImmutableTriplet)) {
            return false;
        }
        ImmutableTriplet<?, ?, ?> other = (ImmutableTriplet<?, ?, ?>) o;
        return Objects.equals(one, other.one) && Objects.equals(two, other.two) && Objects.equals(three, other.three);
    }

    @Override
    public int hashCode() {
        // Hashes the three values in order, so (a, b, c) and (c, b, a) usually differ.
        return Objects.hash(one, two, three);
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ", " + three + ")";
    }
}

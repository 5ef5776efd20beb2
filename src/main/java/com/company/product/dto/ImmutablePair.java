/*
 * Holds two values fixed at construction. Equality and hash code use both values and allow nulls,
 * so a pair can serve as a map key whenever its values can.
 */
package com.company.product.dto;

import java.util.Objects;

/**
 * A pair whose values are set once, in the constructor.
 */
public class ImmutablePair<A, B> implements Pair<A, B> {

    private final A one;
    private final B two;

    public ImmutablePair(A one, B two) {
        this.one = one;
        this.two = two;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only another ImmutablePair can be equal, so a different Pair implementation holding the
        // same values is not.
        if (!(o instanceof ImmutablePair)) {
            return false;
        }
        ImmutablePair<?, ?> other = (ImmutablePair<?, ?>) o;
        return Objects.equals(one, other.one) && Objects.equals(two, other.two);
    }

    @Override
    public int hashCode() {
        return Objects.hash(one, two);
    }

    @Override
    public String toString() {
        // Prints the values in order, for example "(1, x)", and nulls as "null".
        return "(" + one + ", " + two + ")";
    }
}

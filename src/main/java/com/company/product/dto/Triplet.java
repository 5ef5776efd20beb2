/*
 * A read-only view of three ordered values, implemented here by ImmutableTriplet.
 */
package com.company.product.dto;

/**
 * Three values held together.
 */
public interface Triplet<A, B, C> {

    A getOne();

    B getTwo();

    C getThree();
}

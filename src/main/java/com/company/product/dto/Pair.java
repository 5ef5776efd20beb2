/*
 * A read-only view of two ordered values, implemented here by ImmutablePair.
 */
package com.company.product.dto;

/**
 * Two values held together.
 */
public interface Pair<A, B> {

    A getOne();

    B getTwo();
}

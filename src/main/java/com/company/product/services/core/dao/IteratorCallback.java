/*
 * Takes one item per call, so a lambda can handle a query's items one by one.
 */
package com.company.product.services.core.dao;

/**
 * Gets each item of a query in turn.
 */
@FunctionalInterface
public interface IteratorCallback<T> {

    void process(T item);
}

/*
 * A plain callback whose body can throw only unchecked exceptions.
 */
package com.company.product.services.core.closure;

/**
 * A callback with no argument, no result and no checked exception.
 */
@FunctionalInterface
public interface ExecuteClosure3 {

    void execute();
}

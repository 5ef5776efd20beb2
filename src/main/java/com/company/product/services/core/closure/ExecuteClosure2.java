package com.company.product.services.core.closure;

/**
 * A piece of work on one argument that returns a value; the caller decides the value's type.
 */
public interface ExecuteClosure2<P> {

    <T> T execute(P param);
}

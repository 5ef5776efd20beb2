package com.company.product.services.core.closure;

/**
 * A piece of work that returns a value; the caller decides the value's type.
 */
public interface ExecuteAndReturnClosure {

    <T> T execute() throws Exception;
}

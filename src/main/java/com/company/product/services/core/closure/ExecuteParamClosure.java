/*
 * A consumer of one argument whose body may throw checked exceptions.
 */
package com.company.product.services.core.closure;

/**
 * A piece of work on one argument, with no result.
 */
@FunctionalInterface
public interface ExecuteParamClosure<P> {

    void execute(P param) throws Exception;
}

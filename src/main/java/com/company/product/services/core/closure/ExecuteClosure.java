/*
 * Work with no result that may throw checked exceptions; GenericResolver runs it.
 */
package com.company.product.services.core.closure;

/**
 * A piece of work with no result.
 */
public interface ExecuteClosure {

    void execute() throws Exception;
}

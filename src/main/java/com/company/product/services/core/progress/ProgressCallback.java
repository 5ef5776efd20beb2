/*
 * Functional interface whose lambdas can return a value yet still serve as a ProgressWriter;
 * writeProgress calls report and drops the result.
 */
package com.company.product.services.core.progress;

/**
 * A progress writer whose work gives a result, which the listener does not use.
 */
@FunctionalInterface
public interface ProgressCallback extends ProgressWriter {

    Object report(int progress);

    @Override
    default void writeProgress(int progress) {
        report(progress);
    }
}

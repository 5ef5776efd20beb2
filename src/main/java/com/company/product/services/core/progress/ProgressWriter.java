/*
 * Receives each progress value that a listener reports; implementations decide where that value
 * goes.
 */
package com.company.product.services.core.progress;

/**
 * Gets the progress that a listener reports.
 */
@FunctionalInterface
public interface ProgressWriter {

    void writeProgress(int progress);
}

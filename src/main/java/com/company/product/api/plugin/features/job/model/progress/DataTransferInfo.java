/*
 * Exposes two running totals of a run. Implementers that can stop early override
 * isIncompleteSavepoint, which otherwise reports false.
 */
package com.company.product.api.plugin.features.job.model.progress;

/**
 * A report that carries the amount of data the run has transferred so far, as sent and before
 * compression.
 */
public interface DataTransferInfo {

    long getTotalCopied();

    long getTotalCopiedUncompressed();

    /**
     * True when the run stopped before its savepoint was complete.
     */
    default boolean isIncompleteSavepoint() {
        return false;
    }
}

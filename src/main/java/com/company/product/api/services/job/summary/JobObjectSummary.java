/*
 * Exposes a job object as a pair of MappedItem values, one for each side.
 */
package com.company.product.api.services.job.summary;

/**
 * The source and the target of a job object.
 */
public interface JobObjectSummary {

    MappedItem getSource();

    MappedItem getTarget();
}

package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

/**
 * Marks the job object action that copies the object's data; its activity describes the object's
 * events, and the data copy figures of the step are saved after it.
 */
public interface DataCopyAction {
}

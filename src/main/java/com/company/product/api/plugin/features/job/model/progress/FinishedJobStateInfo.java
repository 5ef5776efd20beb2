package com.company.product.api.plugin.features.job.model.progress;

/**
 * The last report of a job run; its state is final.
 */
public interface FinishedJobStateInfo extends JobStateInfo {
}

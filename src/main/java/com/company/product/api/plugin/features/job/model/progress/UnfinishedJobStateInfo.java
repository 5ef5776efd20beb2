/*
 * Adds progress to running-job reports; for example, 2500 means 25 percent done.
 */
package com.company.product.api.plugin.features.job.model.progress;

/**
 * A report sent while the job is still running. The progress is in hundredths of a percent, so
 * 10000 means done.
 */
public interface UnfinishedJobStateInfo extends JobStateInfo {

    Integer getProgress();
}

/*
 * The base of progress reports; it exposes only the job's current state.
 */
package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

/**
 * A state report of a running plugin job.
 */
public interface JobStateInfo {

    Job.JobState getState();
}

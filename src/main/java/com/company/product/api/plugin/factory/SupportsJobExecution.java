/*
 * One method gives the program the job service of a plugin that runs jobs.
 */
package com.company.product.api.plugin.factory;

import com.company.product.api.plugin.features.job.JobService;

/**
 * A plugin that runs jobs hands out its job service through this interface.
 */
public interface SupportsJobExecution {

    JobService getJobService();
}

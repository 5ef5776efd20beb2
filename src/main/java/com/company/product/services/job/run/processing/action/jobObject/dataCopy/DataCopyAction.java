package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

/**
 * The job object action that copies the object's data: it runs in the main run and closes its
 * plugin call in the post run. Its activity describes the object's events, and the data copy
 * figures of the step are saved after it.
 */
public interface DataCopyAction extends SupportsMainJoRun, SupportsPostJoRun {
}

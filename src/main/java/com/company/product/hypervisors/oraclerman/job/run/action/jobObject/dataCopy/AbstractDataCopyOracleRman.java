/*
 * Measures how long an RMAN data copy took and stores it on the job execution step. Subclasses
 * call saveDataCopyDuration with the step and the time they recorded before starting RMAN.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Base of the Oracle RMAN data copies. The copy runs RMAN on the database host itself, so it
 * takes nothing from the generic data copy beyond what AbstractDataCopy gives.
 */
public abstract class AbstractDataCopyOracleRman extends AbstractDataCopy {

    /**
     * Writes the time from the start until now as the step's data copy duration: no plugin job
     * reports it, since RMAN copies the data. A failure is only logged, so it never changes the
     * outcome of the copy.
     */
    protected void saveDataCopyDuration(JobExecutionStep step, DateTime startTime) {
        try {
            // The duration is clamped at zero. For example, a start of 10:00:05 with now at
            // 10:00:03 stores 0 rather than -2000 ms.
            long durationMs = Math.max(0L, DatetimeUtils.getCurrentDatetime().getMillis() - startTime.getMillis());
            gr.write(() -> {
                // The step is reattached inside the write, so the duration is set on an instance
                // bound to that write.
                JobExecutionStep localStep = gr.reattach(step);
                localStep.setDuration(durationMs);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}

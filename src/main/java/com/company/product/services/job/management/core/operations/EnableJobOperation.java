/*
 * Runs the state change in one write unit of the resolver and reports it only after that unit has
 * finished. Inside, the lambda reattaches the job and returns early when the state already
 * matches. Otherwise it sets the flag, the reason and the enabled-since time, then saves. The
 * saved job comes out through a one-element array, which is how the code after the write knows
 * whether anything changed.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.JobDisabledEvent;
import com.company.product.services.job.management.core.events.JobEnabledEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Enables or disables a job. A disabled job keeps the reason (the user, the product, a disabled
 * tenant) so that the job can be enabled again for the same reason; an enabled job has none and
 * records since when it is enabled. A change is announced, which makes the scheduler add or drop
 * the job's runs; setting the state a job already has changes nothing.
 */
@Component
public class EnableJobOperation extends AbstractJobManagementOperation {

    public void run(Job job, boolean doEnable, Job.DISABLE_REASON reason) throws JobServiceException {
        try {
            // A lambda can't assign a local variable, so the array carries the result out; it
            // stays null when nothing changed.
            final Job[] changed = new Job[1];
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                // A null enabled state never equals the boolean, so a job with no stored state is
                // always written.
                if (Boolean.valueOf(doEnable).equals(localJob.getEnabledState())) {
                    return;
                }
                localJob.setEnabled(doEnable);
                if (doEnable) {
                    localJob.setDisableReason(Job.DISABLE_REASON.NONE);
                    // Taken in the job's own time zone, not the server's.
                    localJob.setEnabledSince(localJob.getCurrentTimeInJobTz());
                } else {
                    localJob.setDisableReason(reason);
                }
                gr.save(localJob);
                changed[0] = localJob;
            });

            // No log line and no event when the state was already set, so a repeated call never
            // tells the scheduler twice.
            if (changed[0] == null) {
                return;
            }
            alerter.l7info(Options.prefixedBy(changed[0]), doEnable ? "services.job.enabled" : "services.job.disabled", reason);
            if (doEnable) {
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobEnabledEvent(changed[0]));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobDisabledEvent(changed[0]));
            }
        } catch (Throwable t) {
            // Every failure, including one inside the write, reaches the caller as
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }
}

/*
 * Fixes the key prefix for a failed pre action and inherits all else from
 * AbstractJobActionFailureEvent. The annotation declares it persistent, with info, warning and
 * error severities allowed.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when the pre action of a job failed, so the job did not run.
 */
@EventObject(
        uuid = "6590E5B19BF6553CBB9FF29D4342296D",
        id = "joex111",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobPreActionFailedAlarm extends AbstractJobActionFailureEvent {

    // Gives the keys "notification.joex111.title" and "notification.joex111.text"; the arguments
    // pass through unchanged.
    public JobPreActionFailedAlarm(Job job, String actionName, String reason, String systemErr) {
        super("notification.joex111", job, actionName, reason, systemErr);
    }
}

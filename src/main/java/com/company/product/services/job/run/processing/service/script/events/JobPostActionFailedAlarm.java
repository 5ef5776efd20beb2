/*
 * Fixes the key prefix for a failed post action and inherits all else from
 * AbstractJobActionFailureEvent. The annotation declares it persistent, with info, warning and
 * error severities allowed.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when the post action of a job failed.
 */
@EventObject(
        uuid = "A729508787795ADFB8F1E3790CA097A2",
        id = "joex113",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobPostActionFailedAlarm extends AbstractJobActionFailureEvent {

    // Gives the keys "notification.joex113.title" and "notification.joex113.text"; a null job is
    // allowed and simply leaves the event without job info.
    public JobPostActionFailedAlarm(Job job, String actionName, String reason, String systemErr) {
        super("notification.joex113", job, actionName, reason, systemErr);
    }
}

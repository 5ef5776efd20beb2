/*
 * An event class that only fixes the message key prefix for a failed action whose failure was
 * skipped. Everything else comes from AbstractJobActionFailureEvent; the annotation declares the
 * event persistent and allows info, warning and error severity.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when a pre or post action of a job failed and the failure was ignored as the job options ask.
 */
@EventObject(
        uuid = "D8F91E295E9B5325B7D93D90D3E88CBD",
        id = "joex115",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobActionFailureSkippedAlarm extends AbstractJobActionFailureEvent {

    // The prefix gives the keys "notification.joex115.title" and "notification.joex115.text"; the
    // arguments pass through unchanged.
    public JobActionFailureSkippedAlarm(Job job, String actionName, String reason, String systemErr) {
        super("notification.joex115", job, actionName, reason, systemErr);
    }
}

/*
 * Builds the event for a job action that failed. The title names the action, the description names
 * the action and the reason, and when a retry is planned the description also gives the wait in
 * minutes.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "job.action.failed". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "2129526FED5F5C8E9D1C6B81E6A521ED",
        id = "job.action.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobActionFailedEvent extends AbstractJobEvent {

    public JobActionFailedEvent(Job job, String actionName, String reason) {
        // Without a job, the event carries no job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("event.job.action.failed.title", actionName);
        // The reason goes through the base event's getReason before it is shown.
        setL7Description("event.job.action.failed.text1", actionName, getReason(reason));
    }

    public JobActionFailedEvent(Job job, String actionName, String reason, boolean willRetry, long retryInterval) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("event.job.action.failed.title", actionName);
        // text2 adds the wait. retryInterval is in milliseconds, and integer division gives whole
        // minutes, so 150000 gives 2 and 30000 gives 0.
        if (willRetry) {
            setL7Description("event.job.action.failed.text2", actionName, getReason(reason), retryInterval / 60000);
        } else {
            // Without a retry, this uses the same text as the shorter constructor.
            setL7Description("event.job.action.failed.text1", actionName, getReason(reason));
        }
    }
}

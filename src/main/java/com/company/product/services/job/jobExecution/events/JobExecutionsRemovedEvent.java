/*
 * Event reporting that a batch of job executions was removed; it keeps the id list for callers and
 * renders it into the localized description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(uuid = "2C905082336017630133601763400001", id = "je.removed", isTransient = false, supportedSeverities =
    {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class JobExecutionsRemovedEvent extends AbstractEvent {

    private List<Long> jobExecutionIdList;

    public JobExecutionsRemovedEvent(List<Long> jobExecutionIdList) {
        // The list reference is kept as passed, so the getter returns the caller's own instance.
        this.jobExecutionIdList = jobExecutionIdList;
        setL7Title("event.je.removed.title");
        // String.valueOf prints the list as, for example, "[12, 15]", and gives "null" instead of
        // throwing when the list is null.
        setL7Description("event.je.removed.text", String.valueOf(jobExecutionIdList));
    }

    public List<Long> getJobExecutionIdList() {
        return jobExecutionIdList;
    }

}

/*
 * Builds a non-transient, unique job event reporting that the target's last savepoint is missing.
 * It links the event to the job by id and sets the title and description keys. It has no L or R
 * parameters, because it identifies no inventory object.
 */
package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when the last recovery point of the target can't be found, so the next run is a first (full) run.
 */
@EventObject(
    uuid = "E582DEE3A5169066B8576A534E650174",
    id = "ict.last.savepoint.not.found",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class LastSavepointNotFoundFirstRunAlarm extends AbstractJobEvent {

    public LastSavepointNotFoundFirstRunAlarm(Job job, String targetName, String detail) {
        super();
        setJobInfo(EventJobInfo.create(job.getId()));
        // The title takes the job name and the target name. The description takes the target name
        // and the detail, so the detail appears only in the description.
        setL7Title("notification.ict.last.savepoint.not.found.title", job.getName(), targetName);
        setL7Description("notification.ict.last.savepoint.not.found.text", targetName, detail);
    }
}

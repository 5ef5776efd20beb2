/*
 * Event for a job leaving a group. It stores nothing itself and renders the job name and the group
 * name into the description, with a title that takes no arguments.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job was moved out of a group.
 */
@EventObject(uuid = "7A2E066A9140839663A9475737827CE7",
        id = "job.moved.from.group",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMovedFromGroupEvent extends AbstractJobEvent {

    public JobMovedFromGroupEvent(Job job, Group group) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.from.group.title");
        // A null group is allowed: the description then shows the common.na text from Lang instead
        // of a group name. The job itself must not be null.
        setL7Description("event.job.moved.from.group.text", job.getName(), group == null ? Lang.get("common.na") : group.getName());
    }
}

/*
 * Event for a job entering a group, the counterpart of the moved-from event. It only fills the job
 * id, a fixed title, and a description with the job and group names.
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
 * A job was moved into a group.
 */
@EventObject(uuid = "A37423C4E419130CC91FCBBC7A557B0F",
        id = "job.moved.to.group",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMovedToGroupEvent extends AbstractJobEvent {

    public JobMovedToGroupEvent(Job job, Group group) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.to.group.title");
        // With no group, Lang.get("common.na") fills the group slot, so the event is still built
        // rather than failing on null.
        setL7Description("event.job.moved.to.group.text", job.getName(), group == null ? Lang.get("common.na") : group.getName());
    }
}

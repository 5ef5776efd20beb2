/*
 * Builds a persistent job event, allowed at warning or error severity, about a target given only
 * by name and vid; unlike the item-based events, it needs no descriptor or inventory object.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the VMware plugin about the target of a job object, named by its name and vid; the
 * event links to the job and to the target.
 */
@EventObject(
        uuid = "2E02CE6D925F416780A3D39480DEDC3F",
        id = "error33",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError33 extends AbstractJobEvent {

    public EventError33(Job job, String targetName, String targetVid) {
        // The target name is the only argument, for both the title and the description.
        setL7Title("notification.error33.title", targetName);
        setL7Description("notification.error33.text", targetName);
        setJobInfo(EventJobInfo.create(job.getId()));
        // With a null vid the event carries no related object; the title and text still name the
        // target.
        if (targetVid != null) {
            setRelatedVids(targetVid);
        }
    }
}

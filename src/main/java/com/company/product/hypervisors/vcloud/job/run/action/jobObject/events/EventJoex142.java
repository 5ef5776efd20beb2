/*
 * Builds the persisted job event joex142 from a job, a source object and a display name. The name
 * is supplied by the caller rather than read from an inventory item, so title and description show
 * exactly that string. The related vid comes from the source object.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Job event "joex142": the target of a recovery from tape exists already, so the object is not recovered.
 */
@EventObject(
        uuid = "A455AB3E395D4F8A89456D4C547AF555",
        id = "joex142",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex142 extends AbstractJobEvent {

    public EventJoex142(Job job, SourceObject sourceObject, String name) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The condition reduces to the source vid itself, or null when the source object is
        // absent; a null vid and the null branch give the same value.
        setRelatedVids(sourceObject == null || sourceObject.getSourceVid() == null ? null : sourceObject.getSourceVid());
        setL7Title("notification.joex142.title", name);
        // The same name fills both title and description, and a null name is passed on as is.
        setL7Description("notification.joex142.text", name);
    }
}

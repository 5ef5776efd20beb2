/*
 * Builds the event raised when the job could not take its lock, with the lock reasons listed in
 * the description.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Job event "job.cannot.lock". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "B241D42B0A975DB3B0EB2FECFB247E1A",
        id = "job.cannot.lock",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobCannotLockEvent extends AbstractJobEvent {

    public JobCannotLockEvent(Job job, Collection<LockingConstants.LOCK_REASON> lockReasons) {
        // A null job leaves the event without job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("event.job.cannot.lock.title");
        // Reasons are joined with a comma and a space, so two reasons appear as "A, B";
        // StringUtils.join returns null for a null collection.
        setL7Description("event.job.cannot.lock.text", StringUtils.join(lockReasons, ", "));
    }
}

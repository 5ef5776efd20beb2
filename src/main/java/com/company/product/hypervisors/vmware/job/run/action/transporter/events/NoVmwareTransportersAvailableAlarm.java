/*
 * Builds a non-transient job event, raised as warning or error, whose title names the job and
 * whose description names the site recovery action.
 */
package com.company.product.hypervisors.vmware.job.run.action.transporter.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * No transporter that can reach the VMware hosts of a job is known at all.
 */
@EventObject(
        uuid = "1D8C6529660B4CC2B11B46422BCADC40",
        id = "vmware.no.transporters.available",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoVmwareTransportersAvailableAlarm extends AbstractJobEvent {

    // Both arguments may be null. Without a job, no job info is set and the title gets a null
    // name. Without an action, the description gets an empty string instead.
    public NoVmwareTransportersAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.vmware.no.transporters.title", job == null ? null : job.getName());
        setL7Description("notification.vmware.no.transporters.text", siteRecoveryAction == null ? "" : siteRecoveryAction.getName());
    }
}

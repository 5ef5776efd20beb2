/*
 * A persistent job-level event raised when none of the job's transporters is in any relevant
 * Nutanix cluster. Unlike the per-cluster alarm, it names only the job and carries no related
 * vids.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * No transporter of the job runs in a Nutanix cluster of its sources or targets, so none can
 * reach the cluster's disks.
 */
@EventObject(
        uuid = "DB3E31E80C7647138D4725BE7C7E25D8",
        id = "nutanix.transporter.none.in.clusters",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransporterInNutanixClustersAlarm extends AbstractJobEvent {

    public NoTransporterInNutanixClustersAlarm(Job job) {
        // A null job is accepted: no job info is set, and the title and description get a null
        // name.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The title and the description both take the job name as their only parameter.
        setL7Title("nutanix.event.transporter.none.in.clusters.title", job == null ? null : job.getName());
        setL7Description("nutanix.event.transporter.none.in.clusters.text", job == null ? null : job.getName());
    }
}

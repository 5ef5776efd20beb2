/*
 * Builds a persisted job event about one VM of a job, and keeps the job's id and name in fields
 * with getters alongside the job info. The VM name fills both the title and the description. When
 * it is null, the localized common.na text is used instead.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "51204A20FEBF11EDBE560242AC210005",
    id = "error.rtrf11",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtrf11 extends AbstractJobEvent {

    // Copy of job.getId(), the same id that is passed to EventJobInfo.create above.
    private Long jobId;
    private String jobName;

    public EventRtrf11(Job job, String vmName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.jobId = job.getId();
        this.jobName = job.getName();
        // Example: with vmName null, Lang.get("common.na") is looked up and passed instead. An
        // empty string is not null, so it passes through unchanged.
        setL7Title("vmware.event.real.time.replication.rtrf11.title", vmName != null ? vmName : Lang.get("common.na"));
        setL7Description("vmware.event.real.time.replication.rtrf11.text", vmName != null ? vmName : Lang.get("common.na"));
    }

    public Long getJobId() {
        return this.jobId;
    }

    public String getJobName() {
        return this.jobName;
    }
}

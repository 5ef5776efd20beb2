/*
 * Builds a persisted job event that carries a version string in its description, while the title
 * key takes no arguments. The job's id feeds the job info. The id and the job name are also kept
 * in fields for the getters.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "52204A20FEBF11EDBE560482AC220055",
    id = "error.rtrf25",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtrf25 extends AbstractJobEvent {

    private Long jobId;
    private String jobName;

    // version is passed on without any check, so a null value reaches the description as null.
    public EventRtrf25(Job job, String version) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.jobId = job.getId();
        // The name is copied at construction, so getJobName keeps returning it even if the job is
        // renamed later.
        this.jobName = job.getName();
        setL7Title("vmware.event.real.time.replication.rtrf25.title");
        setL7Description("vmware.event.real.time.replication.rtrf25.text", version);
    }

    public Long getJobId() {
        return this.jobId;
    }

    public String getJobName() {
        return this.jobName;
    }
}

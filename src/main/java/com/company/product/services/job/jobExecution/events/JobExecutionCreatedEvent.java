/*
 * Persistent event recorded when a job run is created, exposing the run's id, scheduling flag, run
 * count and its run, backup and full-backup modes through Lombok getters. The constructor links
 * the event to both the job and execution ids, copies the settings, then sets localisation keys
 * for a title and for a description built from the job name and the job type name that the
 * descriptor renders.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * A run of a job was created. The job info carries the execution id as well as the job id.
 */
@Getter
@EventObject(uuid = "A07D6CB7A0425D6A2ED24899CDF75833",
        id = "je.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionCreatedEvent extends AbstractJobEvent {

    private final Long jobExecutionId;
    private final boolean scheduled;
    private final Integer runCount;
    private final JobExecution.RUN_TYPE runType;
    private final JobExecution.BACKUP_TYPE backupType;
    private final JobExecution.FULL_BACKUP_MODE fullBackupMode;

    // The parameters come in a different order from the fields, with jobExecutionId and descriptor
    // last, so check positions when adding an argument.
    public JobExecutionCreatedEvent(boolean scheduled, Integer runCount, Job job, JobExecution.RUN_TYPE runType, JobExecution.BACKUP_TYPE backupType,
            JobExecution.FULL_BACKUP_MODE fullBackupMode, Long jobExecutionId, JobTypeDescriptor descriptor) {
        // job and descriptor must be non-null, since their methods are called here and below.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.scheduled = scheduled;
        this.runCount = runCount;
        this.runType = runType;
        this.backupType = backupType;
        this.fullBackupMode = fullBackupMode;
        setL7Title("event.je.created.title");
        setL7Description("event.je.created.text", job.getName(), descriptor.getJobTypeName(false));
    }
}

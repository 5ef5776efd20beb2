/*
 * A job event that is not marked transient and supports info, warning and error severities.
 * createBackupFromStorageSnapshotInfo raises it as an alarm when the storage snapshot is
 * unsupported and the job options fail on errors, just before the JobRunnerException is thrown.
 * Its title takes the storage name; its description takes the storage name and the reason passed
 * through the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error296". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "1E424A5EBDF75036A5B9157881178CC4",
        id = "error296",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError296 extends AbstractJobEvent {

    public EventError296(Job job, String storageName, String reason) {
        // A null job is accepted: no job info is attached, but the title and description are still
        // set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error296.title", storageName);
        setL7Description("notification.error296.text", storageName, getReason(reason));
    }
}

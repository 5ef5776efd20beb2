/*
 * A job event that is not marked transient and supports info, warning and error severities.
 * createBackupFromStorageSnapshotInfo raises it as an alarm when the storage snapshot is
 * unsupported and the job goes on without it. Its title takes the storage name; its description
 * takes the storage name and the reason passed through the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error297". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "CE05423DC031513C8CBE4FFAA7346DDB",
        id = "error297",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError297 extends AbstractJobEvent {

    public EventError297(Job job, String storageName, String reason) {
        // With a null job, no job info is attached, but both texts are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error297.title", storageName);
        setL7Description("notification.error297.text", storageName, getReason(reason));
    }
}

/*
 * Builds the persistent error148 job event. It links the event to the job and to the database's
 * inventory vid. The localized title and description are filled from the database name, the
 * descriptor's source object and the reason.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error148: the RMAN backup of the database failed, for the reason RMAN gave.
 */
@EventObject(
        uuid = "82E1B6A72E9E4073B9416E6CDC7B57BE",
        id = "error148",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError148 extends AbstractJobEvent {

    public EventError148(Job job, OracleRmanDatabase database, JobTypeDescriptor descriptor, String reason) {
        // A null job leaves the event without job info instead of failing. The database and
        // descriptor are null-tolerant in the same way: each passes null on.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(database == null ? null : InventoryTypeService.toVid(database));
        setL7Title("notification.error148.title", database == null ? null : database.getName());
        // The description arguments, in order, are the database name, the source object from the
        // descriptor (asked for with false), then the reason text.
        setL7Description("notification.error148.text", database == null ? null : database.getName(), descriptor == null ? null : descriptor.getSourceObject(false), reason);
    }
}

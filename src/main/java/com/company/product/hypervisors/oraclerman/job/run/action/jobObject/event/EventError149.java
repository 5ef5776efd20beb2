/*
 * Builds the persistent error149 job event from the job, the database and RMAN's reason. Unlike
 * error148, it takes no job type descriptor and does not allow INFO severity.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error149: the archived logs of the database could not be backed up, for the reason RMAN gave; the backup of the database itself went on.
 */
@EventObject(
        uuid = "30F8F99011484204BFB6D4A4E0CFEC6A",
        id = "error149",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError149 extends AbstractJobEvent {

    public EventError149(Job job, OracleRmanDatabase database, String reason) {
        // Without a job, no job info is set. A null database likewise gives a null vid and null
        // name arguments instead of an exception.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(database == null ? null : InventoryTypeService.toVid(database));
        setL7Title("notification.error149.title", database == null ? null : database.getName());
        // The description carries two arguments: the database name first, then the reason.
        setL7Description("notification.error149.text", database == null ? null : database.getName(), reason);
    }
}

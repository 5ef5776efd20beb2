/*
 * Declares the event with id "error.rtr22", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor ties the event to a job when one is given,
 * links it to one inventory item, and builds both texts from that item's name; the description
 * also shows a condition value as text.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error.rtr22". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "EF209023A4755E6DA95A71DEC16CDA80",
        id = "error.rtr22",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr22 extends AbstractJobEvent {

    public EventRtr22(Job job, Identifiable item, Object condition) {
        // Job info is set only when a job is passed; a null job leaves it unset and does not stop
        // construction.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The item may be null, in which case the related vid is null and toVid is not called.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("vmware.event.real.time.replication.rtr22.title", item == null ? null : item.getName());
        // String.valueOf turns any condition into text, so a null condition becomes the four
        // characters "null" in the description rather than a null argument.
        setL7Description("vmware.event.real.time.replication.rtr22.text", item == null ? null : item.getName(), String.valueOf(condition));
    }
}

/*
 * Declares the event with id "error.rtr21", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor ties the event to a job when one is given,
 * links it to a transporter host, and names that host in the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "error.rtr21". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "A2830FCD18CF5155872D46AEEF99F29A",
        id = "error.rtr21",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr21 extends AbstractJobEvent {

    public EventRtr21(Job job, String name, TransporterHost transporter) {
        // Job info is attached only for a non-null job; with a null job it is simply not set here,
        // and the event is still built.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // A null transporter yields a null related vid instead of a call to toVid, so the event
        // can be made before a host is known.
        setRelatedVids(transporter == null ? null : InventoryTypeService.toVid(transporter));
        setL7Title("vmware.event.real.time.replication.rtr21.title", name);
        // The title carries only the name. The description adds the transporter's name as a second
        // argument, or null when there is no transporter.
        setL7Description("vmware.event.real.time.replication.rtr21.text", name, transporter == null ? null : transporter.getName());
    }
}
